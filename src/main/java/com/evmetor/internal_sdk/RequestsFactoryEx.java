/*
 * Declares the extended request factory contract. It inherits every RequestsFactory method and
 * adds builders for internal services: metadata lookup, content upload, the news feed, followers,
 * document cloning and recommendations. Each method returns a Request typed by its result, and
 * RequestFactoryExImpl implements it in this package.
 */
package com.evmetor.internal_sdk;

import android.net.Uri;

import com.evmetor.model.DocumentSuggestion;
import com.evmetor.sdk.Request;
import com.evmetor.sdk.RequestsFactory;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.model.File;
import com.evmetor.sdk.model.Profile;

import com.evmetor.ui.news_feed.model.Comment;
import com.evmetor.ui.news_feed.model.CommentWithSocialProfile;
import com.evmetor.ui.news_feed.model.Follow;
import com.evmetor.ui.news_feed.model.NewsItem;

import java.io.InputStream;
import java.util.List;

public interface RequestsFactoryEx extends RequestsFactory {

    /**
     * Queries list of supported Developer API's academic status' enumeration.
     *
     * @return A request producing list of academic status names
     */
    Request<List<String>> newGetAcademicStatuses();

    /**
     * Queries list of Developer API's application features' names
     *
     * @return A request producing list of application feature names
     */
    Request<List<String>> newGetApplicationFeaturesRequest();

    /**
     * Takes raw document content as a stream and yields one Document, unlike the identifier
     * lookups below, which take a string.
     */
    Request<Document> newGetDataExtractionRequest(InputStream pdf);

    /**
     * The four metadata lookups each take one external identifier as a plain string and yield one
     * Document.
     */
    Request<Document> newGetMetadataExtIdArxiv(String arxiv);

    Request<Document> newGetMetadataExtIdDoi(String doi);

    Request<Document> newGetMetadataExtIdIsbn(String isbn);

    Request<Document> newGetMetadataExtIdPmid(String pmid);

    /**
     * Sends content from a stream and yields a String rather than a model File.
     */
    Request<String> newPostFileContentBinaryRequest(String contentTicket, InputStream fileContent);

    Request<File> newPostFileWithContentTicketRequest(String contentType, String fileName, String documentId);

    /**
     * The photo metadata travels as a JSON string beside the binary stream, and the result is a
     * list of photos rather than a single one.
     */
    Request<List<Profile.Photo>> newPostMePhotoRequest(String photoInfoJsonString, InputStream content);

    // News feed: news items, likes, shares, user posts, comments, sharers and likers.

    Request<List<NewsItem>> newGetNewsItems(String profileId);

    /**
     * Overload of the profile-id form that starts from a Uri instead and returns the same list
     * type.
     */
    Request<List<NewsItem>> newGetNewsItems(Uri next);

    Request<NewsItem> newGetNewsItem(String newsItemId);

    Request<Void> newPostLike(String newsItemId);

    Request<Void> newDeleteLike(String newsItemId);

    Request<Void> newPostShare(String newsItemId);

    Request<Void> newPostShareDocumentRequest(String documentId, String doi, String scopus);

    Request<Void> newDeleteUserPostRequest(String newsItemId);

    Request<Void> newDeleteGroupUserPostRequest(String newsItemId);

    Request<Void> newPostUserPostRequest(String text, List<String> documentIds);

    Request<Comment> newPostCommentRequest(String profileId, String newsItemId, String text);

    Request<Void> newDeleteCommentRequest(String commentId);

    Request<Comment> newPatchCommentRequest(String commentId, String text, List<Profile> taggedUsers);

    Request<List<CommentWithSocialProfile>> newGetCommentsRequest(String newsItemId);

    Request<List<Profile>> newGetSharersRequest(String newsItemId);

    Request<List<Profile>> newGetLikersRequest(String newsItemId);

    /**
     * Adds an int limit to the likers query; the one-argument form leaves the limit out.
     */
    Request<List<Profile>> newGetLikersRequest(String newsItemId, int limit);

    // Followers.

    Request<List<Follow>> newGetFollowersRequest(String followerProfileId, String followedProfileId);

    Request<Follow> newPostFollowerRequest(String followedProfileId);

    Request<Void> newDeleteFollowersRequest(String followId);

    // Cloning a catalogue or group document into the user's library.

    Request<Document> newPostCloneDocumentToLibraryRequest(String userIdToCloneTo, String documentIdToClone);

    /**
     * Source document id first, target second, unlike newPostCloneDocumentToLibraryRequest, which
     * puts the target user first.
     */
    Request<Void> newPostCloneDocumentFilesToLibraryRequest(String documentIdToClone, String documentIdToCloneTo);

    // Recommendations and the feedback on them.

    Request<List<DocumentSuggestion>> newGetRecommendationsBasedOnLibraryArticlesRequest();

    /**
     * trace and userAction are plain strings and position and carousel plain ints, so the compiler
     * cannot catch two same-typed values given in the wrong order.
     */
    Request<Void> newPostRecommendationsActionFeedbackRequest(String trace, int position, String userAction, int carousel);
}

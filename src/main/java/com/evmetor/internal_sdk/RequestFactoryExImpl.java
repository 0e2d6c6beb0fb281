/*
 * Implements RequestsFactoryEx by combining a public RequestsFactory with internal endpoint
 * request classes. The constructor takes the wrapped factory, an AuthTokenManager and
 * ClientCredentials and keeps them in public final fields. These fields are the only state, and
 * every call shares them. Calls take one of two paths: standard SDK operations go straight to the
 * wrapped factory, while internal operations construct a new endpoint request on each call, using
 * the shared token manager and credentials. Internal operations cover metadata lookup, content
 * upload, news feed, followers, cloning and recommendations. No method changes state, so once the
 * object is built the calls need no particular order.
 */
package com.evmetor.internal_sdk;

import android.net.Uri;

import com.evmetor.internal_sdk.request.endpoint.AcademicStatusesEndpoint;
import com.evmetor.internal_sdk.request.endpoint.ApplicationFeaturesEndpoint;
import com.evmetor.internal_sdk.request.endpoint.DataExtractionEndpoint;
import com.evmetor.internal_sdk.request.endpoint.DocumentsActionsEndpoint;
import com.evmetor.internal_sdk.request.endpoint.FileContentEndpoint;
import com.evmetor.internal_sdk.request.endpoint.FollowersEndpoint;
import com.evmetor.internal_sdk.request.endpoint.MetadataExtIdEndpoint;
import com.evmetor.internal_sdk.request.endpoint.NewsItemsEndpoint;
import com.evmetor.internal_sdk.request.endpoint.PhotosEndpoint;
import com.evmetor.internal_sdk.request.endpoint.PostFileWithContentTicketRequest;
import com.evmetor.internal_sdk.request.endpoint.RecommendationsEndpoint;
import com.evmetor.model.DocumentSuggestion;
import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.Request;
import com.evmetor.sdk.RequestsFactory;
import com.evmetor.sdk.model.Annotation;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.model.Folder;
import com.evmetor.sdk.model.Group;
import com.evmetor.sdk.model.Profile;
import com.evmetor.sdk.model.ReadPosition;
import com.evmetor.sdk.model.UserRole;
import com.evmetor.sdk.request.endpoint.AnnotationsEndpoint;
import com.evmetor.sdk.request.endpoint.DocumentEndpoint;
import com.evmetor.sdk.request.endpoint.FilesEndpoint;
import com.evmetor.sdk.request.endpoint.FoldersEndpoint;
import com.evmetor.sdk.request.endpoint.GroupsEndpoint;
import com.evmetor.ui.news_feed.model.Comment;
import com.evmetor.ui.news_feed.model.CommentWithSocialProfile;
import com.evmetor.ui.news_feed.model.Follow;
import com.evmetor.ui.news_feed.model.NewsItem;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Adds internal endpoints to the public request factory. Every RequestsFactory method forwards
 * unchanged to the wrapped requestsFactory, so its behaviour, argument handling and errors come
 * from that factory. Only the methods that build classes from
 * com.evmetor.internal_sdk.request.endpoint use authTokenManager and clientCredentials directly.
 */
public class RequestFactoryExImpl implements RequestsFactoryEx {
    /**
     * Receives each call that the wrapped SDK already supports. The constructor does not check it,
     * so a null here goes unnoticed until a forwarding method is called and throws
     * NullPointerException.
     */
    public final RequestsFactory requestsFactory;
    /**
     * Passed unchanged into each internal endpoint request built below, so they all share one
     * token manager instance; the forwarding methods never read it.
     */
    public final AuthTokenManager authTokenManager;
    /**
     * Passed beside authTokenManager to every internal endpoint request; being public and final,
     * it can be read by callers but not replaced.
     */
    public final ClientCredentials clientCredentials;

    /**
     * Stores the three collaborators as given, with no copying or null checks. They cannot change
     * afterwards, so using a different factory or different credentials means building another
     * instance.
     */
    public RequestFactoryExImpl(RequestsFactory requestsFactory,
                         AuthTokenManager authTokenManager,
                         ClientCredentials clientCredentials) {
        this.requestsFactory = requestsFactory;
        this.authTokenManager = authTokenManager;
        this.clientCredentials = clientCredentials;
    }

    /**
     * Delete requests forward their ids as given; no check is made here for empty or null ids, so
     * such input reaches the wrapped factory unchanged.
     */
    @Override
    public Request<Void> newDeleteAnnotationRequest(String annotationId) {
        return requestsFactory.newDeleteAnnotationRequest(annotationId);
    }

    @Override
    public Request<Void> newDeleteDocumentFromFolderRequest(String folderId, String documentId) {
        return requestsFactory.newDeleteDocumentFromFolderRequest(folderId, documentId);
    }

    @Override
    public Request<Void> newDeleteDocumentRequest(String documentId) {
        return requestsFactory.newDeleteDocumentRequest(documentId);
    }

    @Override
    public Request<Void> newDeleteFileRequest(String fileId) {
        return requestsFactory.newDeleteFileRequest(fileId);
    }

    @Override
    public Request<Void> newDeleteFolderRequest(String folderId) {
        return requestsFactory.newDeleteFolderRequest(folderId);
    }

    @Override
    public Request<Void> newDeleteProfileRequest(String profileId) {
        return requestsFactory.newDeleteProfileRequest(profileId);
    }

    @Override
    public Request<Void> newDeleteTrashedDocumentRequest(String documentId) {
        return requestsFactory.newDeleteTrashedDocumentRequest(documentId);
    }

    /**
     * Needs no arguments: the request is formed only from the shared token manager and
     * credentials, so two calls give two separate request objects with the same settings.
     */
    @Override
    public Request<List<String>> newGetAcademicStatuses() {
        return new AcademicStatusesEndpoint.GetAcademicStatusesRequest(authTokenManager, clientCredentials);
    }

    @Override
    public Request<Annotation> newGetAnnotationRequest(String annotationId) {
        return requestsFactory.newGetAnnotationRequest(annotationId);
    }

    @Override
    public Request<List<Annotation>> newGetAnnotationsRequest(AnnotationsEndpoint.AnnotationRequestParameters parameters) {
        return requestsFactory.newGetAnnotationsRequest(parameters);
    }

    /**
     * Same shape as newGetAcademicStatuses: an argument-free internal request built from the
     * shared token manager and credentials.
     */
    @Override
    public Request<List<String>> newGetApplicationFeaturesRequest() {
        return new ApplicationFeaturesEndpoint.GetApplicationFeaturesRequest(authTokenManager, clientCredentials);
    }

    /**
     * Both newGetCatalogDocument overloads forward. This one passes an identifier type and a
     * value, while the one further down passes the type alone.
     */
    @Override
    public Request<List<Document>> newGetCatalogDocument(String identifierType, String identifierValue) {
        return requestsFactory.newGetCatalogDocument(identifierType, identifierValue);
    }

    /**
     * The stream is handed to the request without being read, wrapped or closed here; the
     * interface names this parameter pdf.
     */
    @Override
    public Request<Document> newGetDataExtractionRequest(InputStream document) {
        return new DataExtractionEndpoint.PostDataExtractionRequest(document, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Map<String, String>> newGetDocumentIdentifierTypesRequest() {
        return requestsFactory.newGetDocumentIdentifierTypesRequest();
    }

    @Override
    public Request<Document> newGetDocumentRequest(String documentId, DocumentEndpoint.DocumentRequestParameters.View view) {
        return requestsFactory.newGetDocumentRequest(documentId, view);
    }

    @Override
    public Request<Map<String, String>> newGetDocumentTypesRequest() {
        return requestsFactory.newGetDocumentTypesRequest();
    }

    @Override
    public Request<List<Document>> newGetDocumentsRequest(DocumentEndpoint.DocumentRequestParameters parameters) {
        return requestsFactory.newGetDocumentsRequest(parameters);
    }

    /**
     * Returns the wrapped factory's concrete GetFileBinaryRequest type rather than plain Request,
     * so callers keep its extra members; the target File is passed on untouched.
     */
    @Override
    public FilesEndpoint.GetFileBinaryRequest newGetFileBinaryRequest(String fileId, File file) {
        return requestsFactory.newGetFileBinaryRequest(fileId, file);
    }

    /**
     * The model File is written fully qualified because java.io.File is imported for
     * newGetFileBinaryRequest, and the short name would resolve to that class.
     */
    @Override
    public Request<List<com.evmetor.sdk.model.File>> newGetFilesRequest(FilesEndpoint.FileRequestParameters parameters) {
        return requestsFactory.newGetFilesRequest(parameters);
    }

    /**
     * The parameters come first and the folder id second, the reverse of
     * newDeleteDocumentFromFolderRequest, where the folder id leads.
     */
    @Override
    public Request<List<String>> newGetFolderDocumentsRequest(FoldersEndpoint.FolderRequestParameters parameters, String folderId) {
        return requestsFactory.newGetFolderDocumentsRequest(parameters, folderId);
    }

    @Override
    public Request<Folder> newGetFolderRequest(String folderId) {
        return requestsFactory.newGetFolderRequest(folderId);
    }

    @Override
    public Request<List<Folder>> newGetFoldersRequest(FoldersEndpoint.FolderRequestParameters parameters) {
        return requestsFactory.newGetFoldersRequest(parameters);
    }

    /**
     * As with folder documents, the parameters come before the group id.
     */
    @Override
    public Request<List<UserRole>> newGetGroupMembersRequest(GroupsEndpoint.GroupRequestParameters parameters, String groupId) {
        return requestsFactory.newGetGroupMembersRequest(parameters, groupId);
    }

    @Override
    public Request<Group> newGetGroupRequest(String groupId) {
        return requestsFactory.newGetGroupRequest(groupId);
    }

    @Override
    public Request<List<Group>> newGetGroupsRequest(GroupsEndpoint.GroupRequestParameters parameters) {
        return requestsFactory.newGetGroupsRequest(parameters);
    }

    /**
     * Each of the four external-identifier lookups builds its own MetadataExtIdEndpoint request
     * class. The identifier string is passed through without trimming or format checks, so
     * malformed input is left to the request.
     */
    @Override
    public Request<Document> newGetMetadataExtIdArxiv(String arxiv) {
        return new MetadataExtIdEndpoint.GetMetadataExtIdArxiv(arxiv, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Document> newGetMetadataExtIdDoi(String doi) {
        return new MetadataExtIdEndpoint.GetMetadataExtIdDoi(doi, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Document> newGetMetadataExtIdIsbn(String isbn) {
        return new MetadataExtIdEndpoint.GetMetadataExtIdIsbn(isbn, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Document> newGetMetadataExtIdPmid(String pmid) {
        return new MetadataExtIdEndpoint.GetMetadataExtIdPmid(pmid, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Profile> newGetMyProfileRequest() {
        return requestsFactory.newGetMyProfileRequest();
    }

    @Override
    public Request<Profile> newGetProfileRequest(String profileId) {
        return requestsFactory.newGetProfileRequest(profileId);
    }

    /**
     * profileId, documentId and limit all pass through unchanged. Nothing here bounds limit, so
     * zero or negative values reach the wrapped factory as given.
     */
    @Override
    public Request<List<ReadPosition>> newGetRecentlyReadRequest(String profileId, String documentId, int limit) {
        return requestsFactory.newGetRecentlyReadRequest(profileId, documentId, limit);
    }

    @Override
    public Request<List<String>> newGetSubjectAreasRequest() {
        return requestsFactory.newGetSubjectAreasRequest();
    }

    @Override
    public Request<List<Document>> newGetTrashedDocumentsRequest(DocumentEndpoint.DocumentRequestParameters parameters) {
        return requestsFactory.newGetTrashedDocumentsRequest(parameters);
    }

    @Override
    public Request<List<String>> newGetUserRolesRequest() {
        return requestsFactory.newGetUserRolesRequest();
    }

    @Override
    public Request<Annotation> newPatchAnnotationRequest(String annotationId, Annotation annotation) {
        return requestsFactory.newPatchAnnotationRequest(annotationId, annotation);
    }

    /**
     * The modifiedSince date is forwarded with the document; whatever condition it places on the
     * patch is handled by the wrapped factory.
     */
    @Override
    public Request<Document> newPatchDocumentRequest(String documentId, Date modifiedSince, Document document) {
        return requestsFactory.newPatchDocumentRequest(documentId, modifiedSince, document);
    }

    @Override
    public Request<Folder> newPatchFolderRequest(String folderId, Folder updatedFolder) {
        return requestsFactory.newPatchFolderRequest(folderId, updatedFolder);
    }

    @Override
    public Request<Profile> newPatchMeProfileRequest(Profile profile) {
        return requestsFactory.newPatchMeProfileRequest(profile);
    }

    @Override
    public Request<Annotation> newPostAnnotationRequest(Annotation annotation) {
        return requestsFactory.newPostAnnotationRequest(annotation);
    }

    @Override
    public Request<Document> newPostDocumentRequest(Document document) {
        return requestsFactory.newPostDocumentRequest(document);
    }

    @Override
    public Request<Void> newPostDocumentToFolderRequest(String folderId, String documentId) {
        return requestsFactory.newPostDocumentToFolderRequest(folderId, documentId);
    }

    @Override
    public Request<String> newPostFileContentBinaryRequest(String contentTicket, InputStream fileContent) {
        return new FileContentEndpoint.PostFileContentBinaryRequest(fileContent, authTokenManager, clientCredentials);
    }

    /**
     * Uploading a file together with its bytes stays with the wrapped factory, whereas attaching
     * one by content ticket, in the next method, uses an internal endpoint.
     */
    @Override
    public Request<com.evmetor.sdk.model.File> newPostFileWithBinaryRequest(String contentType, String fileName, InputStream fileContent, String documentId) {
        return requestsFactory.newPostFileWithBinaryRequest(contentType, fileName, fileContent, documentId);
    }

    /**
     * The three strings go to the request constructor in the order they arrive, followed by the
     * shared token manager and credentials.
     */
    @Override
    public Request<com.evmetor.sdk.model.File> newPostFileWithContentTicketRequest(String contentTicket, String contentType, String documentId) {
        return new PostFileWithContentTicketRequest(contentTicket, contentType, documentId, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Folder> newPostFolderRequest(Folder folder) {
        return requestsFactory.newPostFolderRequest(folder);
    }

    /**
     * The photo description arrives as a JSON string and is passed through unparsed, together with
     * the content stream, which this method neither reads nor closes.
     */
    @Override
    public Request<List<Profile.Photo>> newPostMePhotoRequest(String photoInfoJsonString, InputStream content) {
        return new PhotosEndpoint.PostMePhotoRequest(photoInfoJsonString, content, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Profile> newPostProfileRequest(Profile profile, String profileId) {
        // Takes the profile first and its id second, the reverse of the id-first order in
        // newPatchFolderRequest and newPatchAnnotationRequest.
        return requestsFactory.newPostProfileRequest(profile, profileId);
    }

    @Override
    public Request<ReadPosition> newPostRecentlyReadRequest(ReadPosition readPosition) {
        return requestsFactory.newPostRecentlyReadRequest(readPosition);
    }

    @Override
    public Request<Void> newRestoreTrashedDocumentRequest(String documentId) {
        return requestsFactory.newRestoreTrashedDocumentRequest(documentId);
    }

    @Override
    public Request<Void> newTrashDocumentRequest(String documentId) {
        return requestsFactory.newTrashDocumentRequest(documentId);
    }

    /**
     * Each Uri overload from here on takes a Uri in place of request parameters and forwards it
     * untouched; a null Uri is not intercepted here.
     */
    @Override
    public Request<List<Annotation>> newGetAnnotationsRequest(Uri sdkNextPageUri) {
        return requestsFactory.newGetAnnotationsRequest(sdkNextPageUri);
    }

    /**
     * The single-argument catalogue overload leaves out the identifier value and forwards only the
     * type.
     */
    @Override
    public Request<List<Document>> newGetCatalogDocument(String identifierType) {
        return requestsFactory.newGetCatalogDocument(identifierType);
    }

    @Override
    public Request<List<Document>> newGetDocumentsRequest(Uri sdkNextPageUri) {
        return requestsFactory.newGetDocumentsRequest(sdkNextPageUri);
    }

    @Override
    public Request<List<com.evmetor.sdk.model.File>> newGetFilesRequest(Uri sdkNextPageUri) {
        return requestsFactory.newGetFilesRequest(sdkNextPageUri);
    }

    @Override
    public Request<List<String>> newGetFolderDocumentsRequest(Uri sdkNextPageUri) {
        return requestsFactory.newGetFolderDocumentsRequest(sdkNextPageUri);
    }

    @Override
    public Request<List<Folder>> newGetFoldersRequest(Uri sdkNextPageUri) {
        return requestsFactory.newGetFoldersRequest(sdkNextPageUri);
    }

    @Override
    public Request<List<UserRole>> newGetGroupMembersRequest(Uri sdkNextPageUri) {
        return requestsFactory.newGetGroupMembersRequest(sdkNextPageUri);
    }

    @Override
    public Request<List<Group>> newGetGroupsRequest(Uri sdkNextPageUri) {
        return requestsFactory.newGetGroupsRequest(sdkNextPageUri);
    }

    @Override
    public Request<List<Document>> newGetTrashedDocumentsRequest(Uri sdkNextPageUri) {
        return requestsFactory.newGetTrashedDocumentsRequest(sdkNextPageUri);
    }

    // News feed, followers, cloning and recommendations: built here from the internal endpoints,
    // like newGetAcademicStatuses.

    @Override
    public Request<List<NewsItem>> newGetNewsItems(String profileId) {
        // Built from a profile id. The overload below builds the same request class from a Uri, so
        // both paths share one result type.
        return new NewsItemsEndpoint.GetNewsItemsRequest(profileId, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<NewsItem>> newGetNewsItems(Uri next) {
        return new NewsItemsEndpoint.GetNewsItemsRequest(next, authTokenManager, clientCredentials);
    }

    @Override
    public Request<NewsItem> newGetNewsItem(String newsItemId) {
        return new NewsItemsEndpoint.GetNewsItemRequest(newsItemId, authTokenManager, clientCredentials);
    }

    /**
     * Liking and unliking use separate request classes, PostLikeRequest and DeleteLikeRequest,
     * both keyed only by the news item id.
     */
    @Override
    public Request<Void> newPostLike(String newsItemId) {
        return new NewsItemsEndpoint.PostLikeRequest(newsItemId, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Void> newDeleteLike(String newsItemId) {
        return new NewsItemsEndpoint.DeleteLikeRequest(newsItemId, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Void> newPostShare(String newsItemId) {
        return new NewsItemsEndpoint.PostShareRequest(newsItemId, authTokenManager, clientCredentials);
    }

    /**
     * documentId, doi and scopus are three strings passed in that order; because all three share
     * one type, the compiler would not catch a swap.
     */
    @Override
    public Request<Void> newPostShareDocumentRequest(String documentId, String doi, String scopus) {
        return new NewsItemsEndpoint.PostShareDocumentRequest(documentId, doi, scopus, authTokenManager, clientCredentials);
    }

    /**
     * User posts have two delete paths, this one and newDeleteGroupUserPostRequest below; each
     * builds a different request class from a news item id.
     */
    @Override
    public Request<Void> newDeleteUserPostRequest(String newsItemId) {
        return new NewsItemsEndpoint.DeleteUserPostRequest(newsItemId, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Void> newDeleteGroupUserPostRequest(String newsItemId) {
        return new NewsItemsEndpoint.DeleteGroupUserPostRequest(newsItemId, authTokenManager, clientCredentials);
    }

    /**
     * The documentIds list reference goes to the request with the text; this method neither copies
     * it nor checks it for null or emptiness.
     */
    @Override
    public Request<Void> newPostUserPostRequest(String text, List<String> documentIds) {
        return new NewsItemsEndpoint.PostUserPostRequest(text, documentIds, authTokenManager, clientCredentials);
    }

    /**
     * Posting a comment needs the profile id as well as the news item id. Both are strings, so
     * keeping the profile id first matters.
     */
    @Override
    public Request<Comment> newPostCommentRequest(String profileId, String newsItemId, String text) {
        return new NewsItemsEndpoint.PostCommentRequest(profileId, newsItemId, text, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Void> newDeleteCommentRequest(String commentId) {
        return new NewsItemsEndpoint.DeleteCommentRequest(commentId, authTokenManager, clientCredentials);
    }

    /**
     * Editing sends the new text and a list of tagged profiles, whereas deleting, above, needs
     * only the comment id.
     */
    @Override
    public Request<Comment> newPatchCommentRequest(String commentId, String text, List<Profile> taggedUsers) {
        return new NewsItemsEndpoint.PatchCommentRequest(commentId, text, taggedUsers, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<CommentWithSocialProfile>> newGetCommentsRequest(String newsItemId) {
        return new NewsItemsEndpoint.GetCommentsRequest(newsItemId, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<Profile>> newGetSharersRequest(String newsItemId) {
        return new NewsItemsEndpoint.GetSharersRequest(newsItemId, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<Profile>> newGetLikersRequest(String newsItemId) {
        return new NewsItemsEndpoint.GetLikersRequest(newsItemId, authTokenManager, clientCredentials);
    }

    /**
     * This overload adds an int limit to the likers request; the one-argument form above omits it,
     * leaving any default to the request class.
     */
    @Override
    public Request<List<Profile>> newGetLikersRequest(String newsItemId, int limit) {
        return new NewsItemsEndpoint.GetLikersRequest(newsItemId, limit, authTokenManager, clientCredentials);
    }

    /**
     * The follower id comes first and the followed id second. Both are strings, so swapping them
     * compiles without error, and the order must be kept by hand.
     */
    @Override
    public Request<List<Follow>> newGetFollowersRequest(String followerProfileId, String followedProfileId) {
        return new FollowersEndpoint.GetFollowersRequest(followerProfileId, followedProfileId, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Follow> newPostFollowerRequest(String followedProfileId) {
        // Takes only the followed profile id; no follower id is passed in.
        return new FollowersEndpoint.PostFollowerRequest(followedProfileId, authTokenManager, clientCredentials);
    }

    /**
     * Removal goes by followId rather than by either of the profile ids used in
     * newGetFollowersRequest.
     */
    @Override
    public Request<Void> newDeleteFollowersRequest(String followId) {
        return new FollowersEndpoint.DeleteFollowRequest(followId, authTokenManager, clientCredentials);
    }

    /**
     * Argument order differs between the two clone methods: here the target user comes first and
     * the document second, while newPostCloneDocumentFilesToLibraryRequest below puts the source
     * document before the target.
     */
    @Override
    public Request<Document> newPostCloneDocumentToLibraryRequest(String userIdToCloneTo, String documentIdToClone) {
        return new DocumentsActionsEndpoint.PostCloneDocumentToLibraryRequest(userIdToCloneTo, documentIdToClone, authTokenManager, clientCredentials);
    }

    /**
     * Source document id first, target document id second; both are strings, so a swap would
     * compile unnoticed.
     */
    @Override
    public Request<Void> newPostCloneDocumentFilesToLibraryRequest(String documentIdToClone, String documentIdToCloneTo) {
        return new DocumentsActionsEndpoint.PostCloneDocumentFilesToLibraryRequest(documentIdToClone, documentIdToCloneTo, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<DocumentSuggestion>> newGetRecommendationsBasedOnLibraryArticlesRequest() {
        // Needs no arguments beyond the token manager and credentials this factory already holds.
        return new RecommendationsEndpoint.GetRecommendationsBasedOnLibraryArticlesRequest(authTokenManager, clientCredentials);
    }

    /**
     * All four values go to the request in the order received; position and carousel are both
     * ints, so the compiler would not catch them exchanged.
     */
    @Override
    public Request<Void> newPostRecommendationsActionFeedbackRequest(String trace, int position, String userAction, int carousel) {
        return new RecommendationsEndpoint.PostRecommendationsActionFeedbackRequest(trace, position, userAction, carousel, authTokenManager, clientCredentials);
    }
}

/*
 * Builds the authorized HTTP requests for a news feed API and turns their JSON responses into feed
 * model objects. The feed requests list or fetch items, like and share them, and post or delete
 * user posts; the comment requests read, add, edit and delete comments. Each nested request class
 * fixes its URI, its Accept header and its body media type in the constructor and overrides, and
 * gives its authorized base class a request body through getBody and a result through
 * manageResponse. Every response reader buffers the whole stream into one string and hands it to a
 * JsonParser entry point, which works down recursively through the source, content, profile and
 * document parsers. The only shared state is the static current profile id: it is set when a feed
 * request is built from a profile id and read each time a profile is parsed, to set that profile's
 * is-me flag.
 */
package com.evmetor.internal_sdk.request.endpoint;

import android.net.Uri;
import android.text.TextUtils;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.model.Institution;
import com.evmetor.sdk.model.Person;
import com.evmetor.sdk.model.Profile;
import com.evmetor.sdk.request.DeleteAuthorizedRequest;
import com.evmetor.sdk.request.GetAuthorizedRequest;
import com.evmetor.sdk.request.PatchAuthorizedRequest;
import com.evmetor.sdk.request.PostAuthorizedRequest;
import com.evmetor.sdk.util.DateUtils;
import com.evmetor.ui.news_feed.model.Comment;
import com.evmetor.ui.news_feed.model.CommentWithSocialProfile;
import com.evmetor.ui.news_feed.model.Content;
import com.evmetor.ui.news_feed.model.ContentDocumentRecommendation;
import com.evmetor.ui.news_feed.model.ContentEducationUpdate;
import com.evmetor.ui.news_feed.model.ContentEmploymentUpdate;
import com.evmetor.ui.news_feed.model.ContentGroupDocAdded;
import com.evmetor.ui.news_feed.model.ContentGroupStatusPosted;
import com.evmetor.ui.news_feed.model.ContentNewFollower;
import com.evmetor.ui.news_feed.model.ContentNewPub;
import com.evmetor.ui.news_feed.model.ContentNewStatus;
import com.evmetor.ui.news_feed.model.ContentPostedCataloguePub;
import com.evmetor.ui.news_feed.model.ContentPostedPub;
import com.evmetor.ui.news_feed.model.ContentRss;
import com.evmetor.ui.news_feed.model.ContentUnsupported;
import com.evmetor.ui.news_feed.model.ExpandedComment;
import com.evmetor.ui.news_feed.model.Group;
import com.evmetor.ui.news_feed.model.Like;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.Post;
import com.evmetor.ui.news_feed.model.RecommendedDocument;
import com.evmetor.ui.news_feed.model.Share;
import com.evmetor.ui.news_feed.model.Source;
import com.evmetor.ui.news_feed.model.SourceProfile;
import com.evmetor.ui.news_feed.model.SourceRss;
import com.evmetor.ui.news_feed.model.SourceUnsupported;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsItemsEndpoint {
    
    /**
     * Base URLs are public, static and not final. Each request reads them when its constructor
     * runs, so a change here only affects requests built after the change.
     */
    public static String NEWS_ITEMS_BASE_URL = "https://api.evmetor.com/news_items";;
    public static String USER_POSTS_BASE_URL = "https://api.evmetor.com/user_posts";
    public static String GROUP_USER_POSTS_BASE_URL = "https://api.evmetor.com/group_user_posts";
    public static String COMMENTS_BASE_URL = "https://api.evmetor.com/comments";

    // Profile id of the last requested feed; used to mark parsed profiles as "me"
    private static String currentProfileId;
    
    /**
     * Fetches one page of the feed as a list, parsed item by item by JsonParser.newsItemsFromJson.
     */
    public static class GetNewsItemsRequest extends GetAuthorizedRequest<List<NewsItem>> {

        /**
         * The delegating this(...) call must come first, so the shared profile id is stored only
         * after the URI is built. Every request built this way overwrites it, so the profile of
         * the most recently built feed request decides is-me for all later parsing, including
         * comments, likers and sharers.
         */
        public GetNewsItemsRequest(String profileId, AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            this(JsonParser.buildProfileUri(profileId), tokenManager, clientCredentials);
            currentProfileId = profileId;
        }

        /**
         * Building from a ready-made URI leaves the shared profile id as it was, so is-me flags
         * keep following whichever profile was set before.
         */
        public GetNewsItemsRequest(Uri uri, AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            super(uri, tokenManager, clientCredentials);
        }

        @Override
        protected List<NewsItem> manageResponse(InputStream in) throws IOException,  ParseException, JSONException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();
            // The body is read line by line and each line gets a newline back. JSON ignores
            // whitespace between tokens, so the rebuilt string parses the same as the raw body.
            for (String line = null; (line = reader.readLine()) != null; ) {
                builder.append(line).append("\n");
            }
            // Any item that lacks a required field makes this throw, and the whole list fails
            // rather than just that item.
            return JsonParser.newsItemsFromJson(builder.toString());
        }

        @Override
        protected void appendHeaders(Map<String,String> headers) {
            headers.put("Accept", "application/vnd.evmetor-news-item-list+json");
        }
    }

    public static class GetNewsItemRequest extends GetAuthorizedRequest<NewsItem> {

        /**
         * The URI comes from a static helper because it has to exist before the super constructor
         * runs, when no instance is available yet.
         */
        public GetNewsItemRequest(String newsItemId, AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            super(buildUri(newsItemId), tokenManager, clientCredentials);
        }

        /**
         * appendEncodedPath puts the id into the path as given, without percent-encoding it.
         */
        private static Uri buildUri(String newsItemId) {
            return Uri.parse(NEWS_ITEMS_BASE_URL).buildUpon()
                    .appendEncodedPath("v2")
                    .appendEncodedPath(newsItemId)
                    .build();
        }

        @Override
        protected NewsItem manageResponse(InputStream in) throws IOException, ParseException, JSONException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();
            for (String line = null; (line = reader.readLine()) != null; ) {
                builder.append(line).append("\n");
            }
            return JsonParser.newsItemFromJsonObject(new JSONObject(builder.toString()));
        }

        @Override
        protected void appendHeaders(Map<String,String> headers) {
            headers.put("Accept", "application/vnd.evmetor-news-item+json");
        }
    }

    /**
     * Adds a like to an item by posting to that item's likers collection. Here appendPath
     * percent-encodes the id.
     */
    public static class PostLikeRequest extends PostAuthorizedRequest<Void> {

        public PostLikeRequest(String newsItemId, AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(NEWS_ITEMS_BASE_URL).buildUpon()
                    .appendEncodedPath("v1")
                    .appendPath(newsItemId)
                    .appendPath("likers")
                    .build(), tokenManager, clientCredentials);
        }

        @Override
        protected Void manageResponse(InputStream in) {
            return null;
        }

        @Override
        protected RequestBody getBody() {
            // The body is empty, so the URI alone says which item is liked.
            return RequestBody.create(MediaType.parse(""), "");
        }
    }

    /**
     * Removes the caller's own like by addressing the "me" entry under the item's likers.
     */
    public static class DeleteLikeRequest extends DeleteAuthorizedRequest<Void> {

        public DeleteLikeRequest(String newsItemId, AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(NEWS_ITEMS_BASE_URL).buildUpon()
                    .appendEncodedPath("v1")
                    .appendEncodedPath(newsItemId)
                    .appendEncodedPath("likers")
                    .appendPath("me")
                    .build(), tokenManager, clientCredentials);
        }
    }

    /**
     * Shares an existing feed item through the common share action endpoint. The item is named in
     * the JSON body, not in the URI.
     */
    public static class PostShareRequest extends PostAuthorizedRequest<Void> {

        private final String newsId;

        public PostShareRequest(String newsId, AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(NEWS_ITEMS_BASE_URL).buildUpon()
                    .appendEncodedPath("v1")
                    .appendPath("actions")
                    .appendPath("share")
                    .build(), tokenManager, clientCredentials);
            this.newsId = newsId;
        }

        @Override
        protected Void manageResponse(InputStream in) {
            return null;
        }

        @Override
        protected RequestBody getBody() throws JSONException {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("news_id", newsId);
            // The body media type tells this share apart from the document share, which posts to
            // the same URI.
            return RequestBody.create(MediaType.parse("application/vnd.evmetor-news-items-share+json"), jsonObject.toString());
        }
    }

    /**
     * Shares a document through the same share action URI as PostShareRequest. The document can be
     * named by its id, a DOI, a Scopus id or any mix of these.
     */
    public static class PostShareDocumentRequest extends PostAuthorizedRequest<Void> {

        private final String documentId;
        private final String doi;
        private final String scopus;

        public PostShareDocumentRequest(String documentId, String doi, String scopus, AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(NEWS_ITEMS_BASE_URL).buildUpon()
                    .appendEncodedPath("v1")
                    .appendPath("actions")
                    .appendPath("share")
                    .build(), tokenManager, clientCredentials);
            this.documentId = documentId;
            this.doi = doi;
            this.scopus = scopus;
        }

        @Override
        protected Void manageResponse(InputStream in) {
            return null;
        }

        @Override
        protected RequestBody getBody() throws JSONException {
            final JSONObject jsonObject = new JSONObject();
            // Each identifier is included only if it is neither null nor empty. For example, a
            // null id, a DOI and an empty Scopus value give a body with just the "doi" key; three
            // empty values give "{}".
            if (!TextUtils.isEmpty(documentId)) {
                jsonObject.put("document_id", documentId);
            }
            if (!TextUtils.isEmpty(doi)) {
                jsonObject.put("doi", doi);
            }
            if(!TextUtils.isEmpty(scopus)) {
                jsonObject.put("scopus", scopus);
            }
            return RequestBody.create(MediaType.parse("application/vnd.evmetor-news-items-share-document+json"), jsonObject.toString());
        }
    }

    /**
     * Deletes a user post by id under the user posts base. The id goes into the path unencoded.
     */
    public static class DeleteUserPostRequest extends DeleteAuthorizedRequest<Void> {

        public DeleteUserPostRequest(String newsItem, AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(USER_POSTS_BASE_URL).buildUpon()
                    .appendEncodedPath("v1")
                    .appendEncodedPath(newsItem)
                    .build(), tokenManager, clientCredentials);
        }
    }

    /**
     * Same as DeleteUserPostRequest but under the group user posts base, for posts made inside a
     * group.
     */
    public static class DeleteGroupUserPostRequest extends DeleteAuthorizedRequest<Void> {

        public DeleteGroupUserPostRequest(String newsItem, AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(GROUP_USER_POSTS_BASE_URL).buildUpon()
                    .appendEncodedPath("v1")
                    .appendEncodedPath(newsItem)
                    .build(), tokenManager, clientCredentials);
        }
    }

    /**
     * Creates a text post, which can have documents attached by id, on the v2 user posts endpoint.
     */
    public static class PostUserPostRequest extends PostAuthorizedRequest<Void> {

        private final String text;
        private final List<String> documentIds;

        public PostUserPostRequest(String text, List<String> documentIds, AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(USER_POSTS_BASE_URL).buildUpon()
                    .appendEncodedPath("v2")
                    .build(), tokenManager, clientCredentials);
            this.text = text;
            this.documentIds = documentIds;
        }

        @Override
        protected Void manageResponse(InputStream in) {
            return null;
        }

        @Override
        protected void appendHeaders(Map<String, String> headers) {
            headers.put("Accept","application/vnd.evmetor-user-post+json");
        }

        @Override
        protected RequestBody getBody() throws JSONException {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("text", text);
            // The document_ids array is left out when the list is null or empty, so a plain text
            // post sends only the text. Otherwise the ids go in the list's order.
            if (documentIds != null && !documentIds.isEmpty()) {
                final JSONArray docs = new JSONArray();
                for (String id : documentIds) {
                    docs.put(id);
                }
                jsonObject.put("document_ids", docs);
            }
            return RequestBody.create(MediaType.parse("application/vnd.evmetor-new-user-post+json"), jsonObject.toString());
        }
    }

    /**
     * Adds a comment to a news item for the given profile and returns the comment the server
     * created.
     */
    public static class PostCommentRequest extends PostAuthorizedRequest<Comment> {

        private final String profileId;
        private final String newsItemId;
        private final String text;

        public PostCommentRequest(String profileId, String newsItemId, String text, AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(COMMENTS_BASE_URL).buildUpon()
                    .appendEncodedPath("v1")
                    .build(), tokenManager, clientCredentials);
            this.profileId = profileId;
            this.newsItemId = newsItemId;
            this.text = text;
        }

        @Override
        protected void appendHeaders(Map<String,String> headers) {
            headers.put("Accept", "application/vnd.evmetor-comment+json");
        }

        @Override
        protected RequestBody getBody() throws JSONException {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("profile_id", profileId);
            jsonObject.put("news_item_id", newsItemId);
            jsonObject.put("text", text);
            // The body uses the same vendor media type that the Accept header asks for in return.
            return RequestBody.create(MediaType.parse("application/vnd.evmetor-comment+json"), jsonObject.toString());
        }

        @Override
        protected Comment manageResponse(InputStream in) throws IOException, ParseException, JSONException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();
            for (String line = null; (line = reader.readLine()) != null; ) {
                builder.append(line).append("\n");
            }
            // Parsed with parseComment, which reads no embedded profile, treats a missing
            // news_item_owner as false and skips tagged-user entries that are not objects.
            return JsonParser.parseComment(new JSONObject(builder.toString()));
        }
    }

    public static class DeleteCommentRequest extends DeleteAuthorizedRequest<Void> {

        public DeleteCommentRequest(String commentId, AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(COMMENTS_BASE_URL).buildUpon()
                    .appendEncodedPath("v1")
                    .appendEncodedPath(commentId)
                    .build(), tokenManager, clientCredentials);
        }
    }

    /**
     * Edits a comment's text and tagged users. The server's updated copy of the comment is the
     * result.
     */
    public static class PatchCommentRequest extends PatchAuthorizedRequest<Comment> {

        final String text;
        final List<Profile> taggedUsers;

        /**
         * The Date handed to the base class is taken when this request is built, not when it is
         * sent.
         */
        public PatchCommentRequest(String commentId, String text, List<Profile> taggedUsers, AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(COMMENTS_BASE_URL).buildUpon()
                    .appendEncodedPath("v1")
                    .appendEncodedPath(commentId)
                    .build(), new Date(), tokenManager, clientCredentials);
            this.text = text;
            this.taggedUsers = taggedUsers;
        }


        @Override
        protected RequestBody getBody() throws JSONException {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("text", text);
            // tagged_users is sent only when there is at least one profile, as an array of their
            // ids in list order. For example, profiles with ids a and b give ["a","b"]; a null or
            // empty list gives a body with just the text.
            if (taggedUsers == null || taggedUsers.isEmpty()) {
                return RequestBody.create(MediaType.parse("application/vnd.evmetor-comment-update+json"), jsonObject.toString());
            } else {
                final List<String> profileIds = new ArrayList<>();
                for (Profile profile : taggedUsers) {
                    profileIds.add(profile.id);
                }
                jsonObject.put("tagged_users", new JSONArray(profileIds));
                return RequestBody.create(MediaType.parse("application/vnd.evmetor-comment-update+json"), jsonObject.toString());
            }
        }

        @Override
        protected Comment manageResponse(InputStream in) throws IOException, ParseException, JSONException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();
            for (String line = null; (line = reader.readLine()) != null; ) {
                builder.append(line).append("\n");
            }
            return JsonParser.parseComment(new JSONObject(builder.toString()));
        }

        @Override
        protected void appendHeaders(Map<String,String> headers) {
            headers.put("Accept", "application/vnd.evmetor-comment-update+json");
        }
    }

    /**
     * Lists every comment on one news item, with each commenter's profile included.
     */
    public static class GetCommentsRequest extends GetAuthorizedRequest<List<CommentWithSocialProfile>> {
        
        public GetCommentsRequest(String newsItemId, AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(COMMENTS_BASE_URL).buildUpon()
                            .appendEncodedPath("v1")
                            .appendQueryParameter("news_item_id", newsItemId)
                            .build(), tokenManager, clientCredentials);
        }

        @Override
        protected List<CommentWithSocialProfile> manageResponse(InputStream in) throws IOException,  ParseException, JSONException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();
            for (String line = null; (line = reader.readLine()) != null; ) {
                builder.append(line).append("\n");
            }
            // The list comes back sorted by creation time, oldest first, whatever order the server
            // sent.
            return JsonParser.parseCommentsWithSocialProfiles(new JSONArray(builder.toString()));
        }

        @Override
        protected void appendHeaders(Map<String,String> headers) {
            headers.put("Accept", "application/vnd.evmetor-expanded-comment-list+json");
        }
    }

    /**
     * Lists the profiles that shared an item. Each one is parsed by parseProfile, so is-me flags
     * follow the shared profile id.
     */
    public static class GetSharersRequest extends GetAuthorizedRequest<List<Profile>> {

        public GetSharersRequest(String newsItemId, AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(NEWS_ITEMS_BASE_URL).buildUpon()
                            .appendEncodedPath("v1")
                            .appendEncodedPath(newsItemId)
                            .appendEncodedPath("sharers")
                            .build(), tokenManager, clientCredentials);
        }

        @Override
        protected List<Profile> manageResponse(InputStream in) throws IOException, JSONException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();
            for (String line = null; (line = reader.readLine()) != null; ) {
                builder.append(line).append("\n");
            }
            return JsonParser.parseProfiles(new JSONArray(builder.toString()));
        }

        @Override
        protected void appendHeaders(Map<String,String> headers) {
            headers.put("Accept", "application/vnd.evmetor-expanded-news-sharer-list+json");
        }
    }

    public static class GetLikersRequest extends GetAuthorizedRequest<List<Profile>> {

        public GetLikersRequest(String newsItemId, AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(NEWS_ITEMS_BASE_URL).buildUpon()
                            .appendEncodedPath("v1")
                            .appendEncodedPath(newsItemId)
                            .appendEncodedPath("likers")
                            .build(), tokenManager, clientCredentials);
        }

        /**
         * Same as the other constructor but adds a limit query parameter. The int is sent as its
         * decimal text, so 5 becomes limit=5.
         */
        public GetLikersRequest(String newsItemId, int limit, AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(NEWS_ITEMS_BASE_URL).buildUpon()
                    .appendEncodedPath("v1")
                    .appendEncodedPath(newsItemId)
                    .appendEncodedPath("likers")
                    .appendQueryParameter("limit", String.valueOf(limit))
                    .build(), tokenManager, clientCredentials);
        }

        @Override
        protected List<Profile> manageResponse(InputStream in) throws IOException, JSONException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();
            for (String line = null; (line = reader.readLine()) != null; ) {
                builder.append(line).append("\n");
            }
            return JsonParser.parseProfiles(new JSONArray(builder.toString()));
        }

        @Override
        protected void appendHeaders(Map<String,String> headers) {
            headers.put("Accept", "application/vnd.evmetor-expanded-like-list+json");
        }
    }

    /**
     * Converts Evmetor news JSON into model objects. Fields read with getX are required and throw
     * JSONException when missing. Fields checked with has, opt or isNull are optional.
     */
    public static class JsonParser {

        /**
         * The response must be a JSON array at top level, and each element must be an object.
         * Items keep the array's order.
         */
        public static List<NewsItem> newsItemsFromJson(String json) throws ParseException, JSONException {
            final List<NewsItem> items = new ArrayList<>();
            final JSONArray itemsJson = new JSONArray(json);
            for (int i = 0; i < itemsJson.length(); ++i) {
                final JSONObject itemJson = itemsJson.getJSONObject(i);
                items.add(newsItemFromJsonObject(itemJson));
            }
            return items;
        }

        /**
         * id, sharable, source, content and created are required. created is a string timestamp
         * converted by DateUtils, which can throw ParseException.
         */
        public static NewsItem newsItemFromJsonObject(JSONObject jsonObject) throws ParseException, JSONException {
            final NewsItem.Builder builder = new NewsItem.Builder<>();
            builder.setId(jsonObject.getString("id"))
                    .setSharable(jsonObject.getBoolean("sharable"))
                    .setSource(parseSource(jsonObject.getJSONObject("source")))
                    .setContent(parseContent(jsonObject.getJSONObject("content")))
                    .setCreated(DateUtils.parseEvmetorApiTimestamp(jsonObject.getString("created")));

            // share, like and comments are optional. has() only checks that the key is there, so a
            // key holding JSON null still reaches getJSONObject, which then throws.
            if (jsonObject.has("share")) {
                builder.setShare(parseShare(jsonObject.getJSONObject("share")));
            }
            if (jsonObject.has("like")) {
                builder.setLike(parseLike(jsonObject.getJSONObject("like")));
            }
            if (jsonObject.has("comments")) {
                builder.setComments(parseExpandedComment(jsonObject.getJSONObject("comments")));
            }
            return builder.build();
        }

        /**
         * An unknown source type becomes a SourceUnsupported that keeps the type string. A new
         * server source type then does not fail the item.
         */
        private static Source parseSource(JSONObject json) throws JSONException {
            final String typeStr = json.getString("type");
            switch (typeStr) {
                case "profile":
                    return parseSourceProfile(json);
                case "rss":
                    return parseSourceRss(json);
                default:
                    return new SourceUnsupported(typeStr);
            }
        }

        private static SourceRss parseSourceRss(JSONObject json) throws JSONException {
            return new SourceRss(parseRssFeed(json.getJSONObject("rss_feed")));
        }

        private static SourceProfile parseSourceProfile(JSONObject json) throws JSONException {
            return new SourceProfile(parseProfile(json.getJSONObject("profile")));
        }

        /**
         * Picks the content parser from the type string. Unknown types become ContentUnsupported,
         * which keeps the string so the caller can still tell what was sent.
         */
        private static Content parseContent(JSONObject json) throws ParseException, JSONException {
            final String typeStr = json.getString("type");

            switch (typeStr) {
                case "document-recommendation":
                    return parseContentDocumentRecommendation(json);
                case "new-pub":
                    return parseContentNewPub(json);
                case "new-follower":
                    return parseContentNewFollower(json);
                case "rss-item":
                    return parseContentRss(json);
                case "new-status":
                    return parseContentNewStatus(json);
                case "group-status-posted":
                    return parseContentGroupStatusPosted(json);
                case "group-doc-added":
                    return parseContentGroupDocAdded(json);
                case "posted-pub":
                    return parseContentPostedPub(json);
                case "posted-catalogue-pub":
                    return parseContentPostedCataloguePub(json);
                case "education-update":
                    return parseContentEducationUpdate(json);
                case "employment-update":
                    return parseContentEmploymentUpdate(json);
                default:
                    return new ContentUnsupported(typeStr);
            }
        }

        /**
         * Every field is optional here, so an object with only a type gives an empty
         * recommendation.
         */
        private static ContentDocumentRecommendation parseContentDocumentRecommendation(JSONObject json) throws JSONException {
            final ContentDocumentRecommendation.Builder builder = new ContentDocumentRecommendation.Builder();
            if (json.has("subtype")) {
                builder.setSubType(json.getString("subtype"));
            }
            if (json.has("user_document")) {
                builder.setUserDocument(parseDocument(json.getJSONObject("user_document")));
            }
            if (json.has("recommendations")) {
                builder.setRecommendations(parseRecommendedDocuments(json.getJSONArray("recommendations")));
            }
            return builder.build();
        }

        /**
         * total_count is optional here and for posted-pub, but new-pub and group-doc-added require
         * it and throw when it is missing.
         */
        private static ContentPostedCataloguePub parseContentPostedCataloguePub(JSONObject json) throws JSONException {
            final ContentPostedCataloguePub.Builder builder = new ContentPostedCataloguePub.Builder();

            if (json.has("total_count")) {
                builder.setTotalCount(json.getInt("total_count"));
            }

            if (json.has("documents")) {
                builder.setDocuments(parseRecommendedDocuments(json.getJSONArray("documents")));
            }
            return builder.build();
        }

        private static ContentPostedPub parseContentPostedPub(JSONObject json) throws JSONException {
            final ContentPostedPub.Builder builder = new ContentPostedPub.Builder();

            if (json.has("total_count")) {
                builder.setTotalCount(json.getInt("total_count"));
            }

            if (json.has("documents")) {
                builder.setDocuments(parseRecommendedDocuments(json.getJSONArray("documents")));
            }
            return builder.build();
        }

        /**
         * total_count is required here, while documents may be left out.
         */
        private static ContentNewPub parseContentNewPub(JSONObject json) throws JSONException {
            final ContentNewPub.Builder builder = new ContentNewPub.Builder();
            builder.setTotalCount(json.getInt("total_count"));
            if (json.has("documents")) {
                builder.setDocuments(parseRecommendedDocuments(json.getJSONArray("documents")));
            }
            return builder.build();
        }

        /**
         * Needs total_count; the group and the document list may each be left out.
         */
        private static ContentGroupDocAdded parseContentGroupDocAdded(JSONObject json) throws JSONException {
            final ContentGroupDocAdded.Builder builder = new ContentGroupDocAdded.Builder();
            builder.setTotalCount(json.getInt("total_count"));
            if (json.has("group")) {
                builder.setGroup(parseGroup(json.getJSONObject("group")));
            }
            if (json.has("documents")) {
                builder.setDocuments(parseRecommendedDocuments(json.getJSONArray("documents")));
            }
            return builder.build();
        }

        private static ContentGroupStatusPosted parseContentGroupStatusPosted(JSONObject json) throws JSONException {
            final ContentGroupStatusPosted.Builder builder = new ContentGroupStatusPosted.Builder();
            if (json.has("group")) {
                builder.setGroup(parseGroup(json.getJSONObject("group")));
            }
            if (json.has("post")) {
                builder.setPost(parsePost(json.getJSONObject("post")));
            }
            return builder.build();
        }

        /**
         * The id falls back to an empty string when it is missing, but link, access_level and name
         * are required. The access level is mapped through the SDK's Group enum, written with its
         * full name because Group here refers to the feed model class.
         */
        private static Group parseGroup(JSONObject json) throws JSONException {
            return new Group.Builder()
                    .setId(json.optString("id"))
                    .setLink(Uri.parse(json.getString("link")))
                    .setAccessLevel(com.evmetor.sdk.model.Group.AccessLevel.fromValue(json.getString("access_level")))
                    .setName(json.getString("name"))
                    .build();
        }

        /**
         * A new-status item must carry a post object; a missing post throws.
         */
        private static ContentNewStatus parseContentNewStatus(JSONObject json) throws JSONException {
            return new ContentNewStatus.Builder()
                    .setPost(parsePost(json.getJSONObject("post")))
                    .build();
        }

        /**
         * id, text and poster_id are optional. optString turns a missing value into an empty
         * string, so the built post never holds null for them.
         */
        private static Post parsePost(JSONObject json) throws JSONException {
            final Post.Builder builder = new Post.Builder()
                    .setId(json.optString("id"))
                    .setText(json.optString("text"))
                    .setPosterId(json.optString("poster_id"));
            final JSONArray documentsJson = json.optJSONArray("documents");
            // A documents array that is present but empty still sets an empty list. Tagged users,
            // by contrast, are set only when the array has entries, so an empty array leaves the
            // builder's default.
            if (documentsJson != null) {
                final List<RecommendedDocument> documents = new ArrayList<>();
                for (int i = 0; i < documentsJson.length(); ++i) {
                    documents.add(parseRecommendedDocument(documentsJson.getJSONObject(i)));
                }
                builder.setDocuments(documents);
            }
            final JSONArray taggedUsersJson = json.optJSONArray("tagged_users");
            if (taggedUsersJson != null && taggedUsersJson.length() != 0) {
                final List<Profile> taggedUsers = new ArrayList<>();
                for (int i = 0; i < taggedUsersJson.length(); ++i) {
                    taggedUsers.add(parseProfile(taggedUsersJson.getJSONObject(i)));
                }
                builder.setTaggedUsers(taggedUsers);
            }
            return builder.build();
        }

        /**
         * title, summary, link and publish_date are required, and publish_date goes through the
         * same timestamp parser as created.
         */
        private static ContentRss parseContentRss(JSONObject json) throws ParseException, JSONException {
            final ContentRss.Builder builder = new ContentRss.Builder();
            builder.setTitle(json.getString("title"))
                    .setSummary(json.getString("summary"))
                    .setLink(Uri.parse(json.getString("link")))
                    .setPublishDate(DateUtils.parseEvmetorApiTimestamp(json.getString("publish_date")));
            // isNull is true both when image_url is missing and when it is JSON null, so either
            // case leaves the image unset.
            if(!json.isNull("image_url")) {
                builder.setImageUri(Uri.parse(json.getString("image_url")));
            }
            return builder.build();
        }

        /**
         * total_count is required; the followings array may be left out.
         */
        private static ContentNewFollower parseContentNewFollower(JSONObject json) throws JSONException {
            final ContentNewFollower.Builder builder = new ContentNewFollower.Builder();
            builder.setTotalCount(json.getInt("total_count"));
            if (json.has("followings")) {
                builder.setFollowings(parseProfiles(json.getJSONArray("followings")));
            }
            return builder.build();
        }

        /**
         * A null array gives an empty list, not an error. parseShare relies on this when it passes
         * the result of optJSONArray.
         */
        private static List<Profile> parseProfiles(JSONArray json) throws JSONException {
            final List<Profile> profiles = new ArrayList<>();
            if (json != null) {
                for (int i = 0; i < json.length(); ++i) {
                    profiles.add(JsonParser.parseProfile(json.getJSONObject(i)));
                }
            }
            return profiles;
        }

        private static List<RecommendedDocument> parseRecommendedDocuments(JSONArray json) throws JSONException {
            final List<RecommendedDocument> docs = new ArrayList<>();
            for (int i = 0; i < json.length(); ++i) {
                docs.add(parseRecommendedDocument(json.getJSONObject(i)));
            }
            return docs;
        }

        /**
         * id and title are required; every other field is copied only when its key is present.
         */
        private static RecommendedDocument parseRecommendedDocument(JSONObject json) throws JSONException {
            final RecommendedDocument.Builder builder = new RecommendedDocument.Builder();
            builder.setId(json.getString("id"))
                    .setTitle(json.getString("title"));

            if (json.has("type")) {
                String type = json.getString("type");
                // getString turns a JSON null into the text "null", so this test stops a null type
                // from being stored as that word.
                if (!"null".equals(type)) {
                    builder.setType(type);
                }
            }
            if (json.has("doi")) {
                builder.setDoi(json.getString("doi"));
            }
            if (json.has("abstract")) {
                builder.setAbstractString(json.getString("abstract"));
            }
            if (json.has("trace")) {
                builder.setTrace(json.getString("trace"));
            }
            if (json.has("link")) {
                builder.setLink(json.getString("link"));
            }
            if (json.has("source")) {
                builder.setSource(json.getString("source"));
            }
            if (json.has("year")) {
                builder.setYear(json.getInt("year"));
            }
            if (json.has("authors")) {
                builder.setAuthors(parsePersons(json.getJSONArray("authors")));
            }
            return builder.build();
        }

        /**
         * created and last_modified are read as numbers and passed to Date as milliseconds since
         * the epoch. The feed items themselves carry these values as timestamp strings instead.
         */
        private static Document parseDocument(JSONObject json) throws JSONException {
            final Document.Builder builder = new Document.Builder();
            builder.setId(json.getString("id"));
            builder.setTitle(json.getString("title"));
            if (json.has("year")) {
                builder.setYear(json.getInt("year"));
            }
            if (json.has("type")) {
                builder.setType(json.getString("type"));
            }
            if (json.has("source")) {
                builder.setSource(json.getString("source"));
            }
            if (json.has("created")) {
                builder.setCreated(new Date(json.getLong("created")));
            }
            if (json.has("profile_id")) {
                builder.setProfileId(json.getString("profile_id"));
            }
            if (json.has("last_modified")) {
                builder.setLastModified(new Date(json.getLong("last_modified")));
            }
            if (json.has("abstract")) {
                builder.setAbstractString(json.getString("abstract"));
            }
            if (json.has("identifiers")) {
                builder.setIdentifiers(parseIdentifiers(json.getJSONObject("identifiers")));
            }
            if (json.has("authors")) {
                builder.setAuthors(parsePersons(json.getJSONArray("authors")));
            }
            return builder.build();
        }

        /**
         * Copies every key of the identifiers object into a HashMap. getString turns numeric
         * values into text, and the map does not keep the JSON key order.
         */
        private static Map<String, String> parseIdentifiers(JSONObject json) throws JSONException {
            final Map<String, String> idns = new HashMap<>();
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                final String key = it.next();
                idns.put(key, json.getString(key));
            }
            return idns;
        }

        private static List<Person> parsePersons(JSONArray json) throws JSONException {
            final List<Person> authors = new ArrayList<>();
            for (int i = 0; i < json.length(); ++i) {
                authors.add(parsePerson(json.getJSONObject(i)));
            }
            return authors;
        }

        /**
         * isNull is true both for a missing key and for JSON null, so either one gives a null name
         * rather than an exception.
         */
        private static Person parsePerson(JSONObject json) throws JSONException {
            String first_name = json.isNull("first_name")? null : json.getString("first_name");
            String last_name = json.isNull("last_name")? null : json.getString("last_name");
            return new Person(first_name,last_name);
        }

        /**
         * Lives in JsonParser but is private, and GetNewsItemsRequest can still call it because
         * nested classes of the same top-level class share private access.
         */
        private static Uri buildProfileUri(String profileId) {
            return Uri.parse(NEWS_ITEMS_BASE_URL).buildUpon()
                    .appendEncodedPath("v2")
                    .appendQueryParameter("profile_id", profileId)
                    .build();
        }

        /**
         * total_count and shared_by_me are required. A missing originating sharer gives a null
         * profile, and a missing recent-sharers array gives an empty list, because parseProfile
         * and parseProfiles both accept null.
         */
        private static Share parseShare(JSONObject json) throws JSONException {
            return new Share.Builder()
                    .setTotalCount(json.getInt("total_count"))
                    .setSharedByMe(json.getBoolean("shared_by_me"))
                    .setOriginatingSharerProfile(parseProfile(json.optJSONObject("originating_sharer_profile")))
                    .setMostRecentSharerProfiles(parseProfiles(json.optJSONArray("most_recent_sharer_profiles")))
                    .build();
        }

        /**
         * Both the like count and the caller's own like flag are required.
         */
        private static Like parseLike(JSONObject json) throws JSONException {
            return new Like(json.getInt("total_count"), json.getBoolean("liked_by_me"));
        }

        /**
         * Wraps the latest comments, sorted oldest first, with the total count, which can be
         * larger than the number of comments listed.
         */
        private static ExpandedComment parseExpandedComment(JSONObject json) throws ParseException, JSONException {
            return new ExpandedComment(parseCommentsWithSocialProfiles(json.getJSONArray("latest")), json.getInt("total_count"));
        }

        private static List<CommentWithSocialProfile> parseCommentsWithSocialProfiles(JSONArray json) throws ParseException, JSONException {
            final List<CommentWithSocialProfile> result = new ArrayList<>();

            for (int i = 0; i < json.length(); ++i) {
                result.add(parseCommentWithSocialProfile(json.getJSONObject(i)));
            }
            // Sorts in place, oldest first. Collections.sort is stable, so comments with equal
            // times keep the server's order. For example, comments created at 10:05 and 10:01 come
            // out as 10:01, 10:05.
            Collections.sort(result, new Comparator<CommentWithSocialProfile>() {

                @Override
                public int compare(CommentWithSocialProfile lhs, CommentWithSocialProfile rhs) {
                    return compareByCreated(lhs, rhs);
                }

                public int compareByCreated(CommentWithSocialProfile lhs, CommentWithSocialProfile rhs) {
                    // Long.compare is used instead of subtracting the two times, which could
                    // overflow an int result.
                    return Long.compare(lhs.created.getTime(), rhs.created.getTime());
                }
            });
            return result;
        }

        /**
         * Every scalar field is required, news_item_owner included, and unlike parseComment this
         * also requires an embedded profile object. Tagged users are set only when the array has
         * entries.
         */
        private static CommentWithSocialProfile parseCommentWithSocialProfile(JSONObject json) throws ParseException, JSONException {
            final CommentWithSocialProfile.Builder builder = new CommentWithSocialProfile.Builder();
            builder.setProfile(parseProfile(json.getJSONObject("profile")))
                    .setLastModified(DateUtils.parseEvmetorApiTimestamp(json.getString("last_modified")))
                    .setText(json.getString("text"))
                    .setCreated(DateUtils.parseEvmetorApiTimestamp(json.getString("created")))
                    .setNewsItemId(json.getString("news_item_id"))
                    .setProfileId(json.getString("profile_id"))
                    .setNewsItemOwner(json.getBoolean("news_item_owner"))
                    .setId(json.getString("id"));
            final JSONArray taggedUsersJson = json.optJSONArray("tagged_users");
            if (taggedUsersJson != null && taggedUsersJson.length() != 0) {
                final List<Profile> taggedUsers = new ArrayList<>();
                for (int i = 0; i < taggedUsersJson.length(); ++i) {
                    taggedUsers.add(parseProfile(taggedUsersJson.getJSONObject(i)));
                }
                builder.setTaggedUsers(taggedUsers);
            }
            return builder.build();
        }

        /**
         * Returns null for a null object, which lets callers pass the result of optJSONObject
         * straight in.
         */
        private static Profile parseProfile(JSONObject json) throws JSONException {
            if (json == null) {
                return null;
            }
            final Profile.Builder builder = new Profile.Builder();
            // Uses id, or profile_id when id is missing or empty. For example, {"profile_id":"p1",
            // ...} gives id p1. optString never returns null, so the equals call below cannot
            // throw.
            String id = json.optString("id");
            if (TextUtils.isEmpty(id)) {
                id = json.optString("profile_id");
            }
            // is-me is true only when the id matches the shared profile id set by the last feed
            // request built from a profile id. While that is still null, every profile gets false.
            builder.setId(id)
                    .setIsMe(id.equals(currentProfileId))
                    .setFirstName(json.getString("first_name"))
                    .setLastName(json.getString("last_name"))
                    .setPhotos(parsePhotos(json.getJSONArray("photos")));
            // The institution arrives as a plain name and is wrapped in an Institution holding
            // only that name.
            if (json.has("institution")) {
                builder.setInstitutionDetails(new Institution.Builder().setName(json.optString("institution")).build());
            }
            if(json.has("link")){
                builder.setLink(json.getString("link"));
            }
            return builder.build();
        }

        /**
         * Photos are required on every profile; each one needs a url and an original flag.
         */
        private static List<Profile.Photo> parsePhotos(JSONArray json) throws JSONException {
            final List<Profile.Photo> photos = new ArrayList<>();
            for (int i = 0; i < json.length(); ++i) {
                photos.add(parsePhoto(json.getJSONObject(i)));
            }
            return photos;
        }

        /**
         * width and height are optional, so a photo can have a URL and no size.
         */
        private static Profile.Photo parsePhoto(JSONObject json) throws JSONException {
            final Profile.Photo.Builder builder = new Profile.Photo.Builder();
            builder.setUrl(json.getString("url"))
                    .setOriginal(json.getBoolean("original"));
            if (json.has("width")) {
                builder.setWidth(json.getInt("width"));
            }
            if (json.has("height")) {
                builder.setHeight(json.getInt("height"));
            }
            return builder.build();
        }

        /**
         * An RSS source needs both a feed name and a link.
         */
        private static SourceRss.RssFeed parseRssFeed(JSONObject json) throws JSONException {
            return new SourceRss.RssFeed(json.getString("name"), Uri.parse(json.getString("link")));
        }

        /**
         * Parses a single comment from a create or edit response. This comment carries no embedded
         * profile, only profile_id.
         */
        private static Comment parseComment(JSONObject json) throws ParseException, JSONException {
            final Comment.Builder builder = new Comment.Builder();
            builder.setLastModified(DateUtils.parseEvmetorApiTimestamp(json.getString("last_modified")))
                    .setText(json.getString("text"))
                    .setCreated(DateUtils.parseEvmetorApiTimestamp(json.getString("created")))
                    .setNewsItemId(json.getString("news_item_id"))
                    .setProfileId(json.getString("profile_id"))
                    .setNewsItemOwner(json.optBoolean("news_item_owner"))
                    .setId(json.getString("id"));
            final JSONArray taggedUsersJson = json.optJSONArray("tagged_users");
            if (taggedUsersJson != null && taggedUsersJson.length() != 0) {
                final List<Profile> taggedUsers = new ArrayList<>();
                for (int i = 0; i < taggedUsersJson.length(); ++i) {
                    // Only object entries are parsed as profiles; any other value in tagged_users
                    // is skipped without an error.
                    Object profileJson = taggedUsersJson.get(i);
                    if(profileJson instanceof JSONObject) {
                        taggedUsers.add(parseProfile((JSONObject) profileJson));
                    }
                }
                builder.setTaggedUsers(taggedUsers);
            }
            return builder.build();
        }

        /**
         * An employment update needs both the institution and the position as strings.
         */
        private static ContentEmploymentUpdate parseContentEmploymentUpdate(JSONObject json) throws JSONException {
            return new ContentEmploymentUpdate.Builder()
                    .setInstitution(json.getString("institution"))
                    .setPosition(json.getString("position"))
                    .build();
        }

        /**
         * An education update needs both the institution and the degree as strings.
         */
        private static ContentEducationUpdate parseContentEducationUpdate(JSONObject json) throws JSONException {
            return new ContentEducationUpdate.Builder()
                    .setInstitution(json.getString("institution"))
                    .setDegree(json.getString("degree"))
                    .build();
        }
    }
}

/*
 * Wraps the followers REST resource with three requests: a GET that lists follow relations
 * filtered by follower and followed profile, a POST that creates a follow, and a DELETE that
 * removes one by its ID. Each passes its URI, token manager and credentials to a shared authorized
 * request base class. The list and create responses are decoded by the nested JsonParser, where
 * followsFromJson walks a JSON array and calls followFromJson for each element.
 */
package com.evmetor.internal_sdk.request.endpoint;

import android.net.Uri;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.JsonReader;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.request.DeleteAuthorizedRequest;
import com.evmetor.sdk.request.GetAuthorizedRequest;
import com.evmetor.sdk.request.PostAuthorizedRequest;
import com.evmetor.ui.news_feed.model.Follow;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowersEndpoint {

    public static String FOLLOWERS_BASE_URL = "https://api.evmetor.com/followers";

    // From here begins the communication part

    public static class GetFollowersRequest extends GetAuthorizedRequest<List<Follow>> {

        public GetFollowersRequest(
                @NonNull String profileId,
                @Nullable String followedProfileId,
                @NonNull AuthTokenManager authTokenManager,
                @NonNull ClientCredentials credentials) {
            super(buildFollowersUri(profileId, followedProfileId), authTokenManager, credentials);
        }

        /**
         * Each filter is added only when non-empty, so null or "" drops it; e.g. profileId "p1"
         * with a null followedProfileId gives .../followers?follower=p1, and both empty give the
         * bare base URL.
         */
        private static Uri buildFollowersUri(String profileId, String followedProfileId) {
            Uri.Builder builder = Uri.parse(FOLLOWERS_BASE_URL).buildUpon();

            if (!TextUtils.isEmpty(profileId)) {
                builder.appendQueryParameter("follower", profileId);
            }

            if (!TextUtils.isEmpty(followedProfileId)) {
                builder.appendQueryParameter("followed", followedProfileId);
            }

            return builder.build();
        }

        @Override
        protected List<Follow> manageResponse(InputStream responseStream) throws IOException {
            // Expects the body to be a JSON array of follow objects; any other top-level value
            // makes beginArray throw.
            return JsonParser.followsFromJson(new JsonReader(new InputStreamReader(responseStream)));
        }

        @Override
        protected void appendHeaders(Map<String, String> params) {
            params.put("Content-type", "application/vnd.evmetor-follow.1+json");
        }
    }

    public static class PostFollowerRequest extends PostAuthorizedRequest<Follow> {

        private final String followedProfileId;

        public PostFollowerRequest(
                @NonNull String followedProfileId,
                @NonNull AuthTokenManager authTokenManager,
                @NonNull ClientCredentials credentials) {

            // Posts to the bare collection URL; which profile to follow travels only in the body.
            super(Uri.parse(FOLLOWERS_BASE_URL).buildUpon().build(), authTokenManager, credentials);

            this.followedProfileId = followedProfileId;
        }

        @Override
        protected RequestBody getBody() throws JSONException {
            JSONObject jsonBody = new JSONObject();
            // e.g. followedProfileId "p2" gives the body {"followed":"p2"}, sent with the
            // follow-request media type rather than the follow type the GET declares.
            jsonBody.put("followed", followedProfileId);
            return RequestBody.create(MediaType.parse("application/vnd.evmetor-follow-request.1+json"),
                    jsonBody.toString());
        }

        @Override
        protected Follow manageResponse(InputStream responseStream) throws IOException {
            return JsonParser.followFromJson(new JsonReader(new InputStreamReader(responseStream)));
        }
    }

    public static class DeleteFollowRequest extends DeleteAuthorizedRequest<Void> {
        public DeleteFollowRequest(@NonNull String followId,
                                   @NonNull AuthTokenManager authTokenManager,
                                   @NonNull ClientCredentials credentials) {
            // appendPath encodes the ID as a single path segment, so an ID such as "a/b" becomes
            // .../followers/a%2Fb rather than two segments.
            super(Uri.parse(FOLLOWERS_BASE_URL).buildUpon().appendPath(followId).build(), authTokenManager, credentials);
        }
    }

    // From here on begins the parser part

        public static class JsonParser {

        public static List<Follow> followsFromJson(JsonReader jsonReader) throws IOException {
            List<Follow> followers = new ArrayList<>();

            // followFromJson consumes each element object whole, leaving the reader at the next
            // element or at the array end.
            jsonReader.beginArray();

            while (jsonReader.hasNext()) {
                followers.add(followFromJson(jsonReader));
            }

            jsonReader.endArray();

            return followers;
        }

        public static Follow followFromJson(JsonReader jsonReader) throws IOException {

            Follow.Builder builder = new Follow.Builder();

            jsonReader.beginObject();

            // Fields may come in any order; a key that never appears leaves the matching builder
            // setter uncalled.
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();

                if (name.equals("id")) {
                    // nextString also accepts a number and returns its text, but throws on a JSON
                    // null, so a null value under any of these four keys fails the whole parse.
                    builder.setId(jsonReader.nextString());
                } else if (name.equals("follower_id")) {
                    builder.setFollowerId(jsonReader.nextString());
                } else if (name.equals("followed_id")) {
                    builder.setFollowedId(jsonReader.nextString());
                } else if (name.equals("status")) {
                    builder.setStatus(Follow.Status.fromValue(jsonReader.nextString()));
                } else {
                    // Unknown keys are skipped together with any nested value, so extra server
                    // fields do not break parsing.
                    jsonReader.skipValue();
                }
            }

            jsonReader.endObject();

            return builder.build();
        }
    }
}

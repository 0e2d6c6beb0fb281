/*
 * Builds the authorized requests on the profiles resource: fetching one's own or another's
 * profile, creating an account, updating one's own, and deleting by id. Every request that reads a
 * profile goes through readProfile, which hands JsonParser the UTF-8 answer and an isMe flag. The
 * flag is true for the requests built on /profiles/me. Requests with a body serialize the Profile
 * with JsonParser.profileToJson and label it with a vendor content type, while Accept always asks
 * for the profile type.
 */
package com.evmetor.sdk.request.endpoint;

import android.net.Uri;
import android.util.JsonReader;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.model.Profile;
import com.evmetor.sdk.request.DeleteAuthorizedRequest;
import com.evmetor.sdk.request.GetAuthorizedRequest;
import com.evmetor.sdk.request.JsonParser;
import com.evmetor.sdk.request.PatchAuthorizedRequest;
import com.evmetor.sdk.request.PostAuthorizedRequest;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profiles: the signed-in user's (/profiles/me), others' by id, sign-up (POST /profiles with a
 * password) and updates of one's own.
 */
public class ProfilesEndpoint {

    public static String PROFILES_BASE_URL = "https://api.evmetor.com/profiles";
    /**
     * PROFILE_CONTENT_TYPE names the format of the answers; the other two label request bodies,
     * one for sign-up and one for updates.
     */
    public static final String PROFILE_CONTENT_TYPE = "application/vnd.evmetor-profiles.1+json";
    public static final String NEW_PROFILE_CONTENT_TYPE = "application/vnd.evmetor-new-profile.1+json";
    public static final String PROFILE_UPDATE_CONTENT_TYPE = "application/vnd.evmetor-profile-update.1+json";

    /**
     * Every profile answer is decoded as UTF-8, and isMe is passed to the parser unchanged.
     */
    private static Profile readProfile(InputStream data, boolean isMe) throws Exception {
        return JsonParser.profileFromJson(new JsonReader(new InputStreamReader(data, "UTF-8")), isMe);
    }

    public static class GetProfileRequest extends GetAuthorizedRequest<Profile> {
        private final boolean isMe;

        public GetProfileRequest(String profileId, AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
            // profileId becomes one encoded path segment. Passing "me" reaches the same URI as the
            // other constructor, but with isMe false.
            super(Uri.parse(PROFILES_BASE_URL).buildUpon().appendPath(profileId).build(), authTokenManager, clientCredentials);
            this.isMe = false;
        }

        /** The signed-in user's own profile. */
        public GetProfileRequest(AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(PROFILES_BASE_URL).buildUpon().appendPath("me").build(), authTokenManager, clientCredentials);
            this.isMe = true;
        }

        @Override
        protected void appendHeaders(Map<String, String> headers) {
            headers.put("Accept", PROFILE_CONTENT_TYPE);
        }

        @Override
        protected Profile manageResponse(InputStream data) throws Exception {
            return readProfile(data, isMe);
        }
    }

    /**
     * Creates an account: the profile's fields and the password. Run with a client-credentials
     * token. 409 = the email is in use ({"message"}), 422 = invalid fields ([{"field","message"}]).
     */
    public static class PostProfileRequest extends PostAuthorizedRequest<Profile> {
        private final Profile profile;
        private final String password;

        public PostProfileRequest(AuthTokenManager authTokenManager, ClientCredentials clientCredentials, Profile profile, String password) {
            // Posts to the collection URI itself, with no path segment added.
            super(Uri.parse(PROFILES_BASE_URL), authTokenManager, clientCredentials);
            this.profile = profile;
            this.password = password;
        }

        @Override
        protected void appendHeaders(Map<String, String> headers) {
            headers.put("Accept", PROFILE_CONTENT_TYPE);
        }

        @Override
        protected RequestBody getBody() throws JSONException {
            // The password is added next to the profile's fields rather than coming from the
            // Profile. putOpt skips it when password is null, so the body then holds only the
            // profile fields.
            JSONObject body = JsonParser.profileToJson(profile);
            body.putOpt("password", password);
            // The body is labelled with the new-profile type while Accept asks for the plain
            // profile type, so the request and answer formats differ.
            return RequestBody.create(MediaType.parse(NEW_PROFILE_CONTENT_TYPE), body.toString());
        }

        @Override
        protected Profile manageResponse(InputStream data) throws Exception {
            // The new account's profile is read with isMe false, as for a fetch by id.
            return readProfile(data, false);
        }
    }

    public static class PatchMeProfileRequest extends PatchAuthorizedRequest<Profile> {
        private final Profile profile;

        public PatchMeProfileRequest(Profile profile, AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
            // null is passed for the modifiedSince argument, so the base class gets no date for
            // this update.
            super(Uri.parse(PROFILES_BASE_URL).buildUpon().appendPath("me").build(), null, authTokenManager, clientCredentials);
            this.profile = profile;
        }

        @Override
        protected void appendHeaders(Map<String, String> headers) {
            headers.put("Accept", PROFILE_CONTENT_TYPE);
        }

        @Override
        protected RequestBody getBody() throws JSONException {
            // The body is the full output of profileToJson, the same serializer sign-up uses,
            // labelled with the update content type.
            return RequestBody.create(MediaType.parse(PROFILE_UPDATE_CONTENT_TYPE), JsonParser.profileToJson(profile).toString());
        }

        @Override
        protected Profile manageResponse(InputStream data) throws Exception {
            // The answer is the caller's own updated profile, so it is read with isMe true.
            return readProfile(data, true);
        }
    }

    public static class DeleteProfileRequest extends DeleteAuthorizedRequest<Void> {
        public DeleteProfileRequest(String profileId, AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
            // There is no appendHeaders or manageResponse override; the result type is Void, and
            // everything else comes from DeleteAuthorizedRequest.
            super(Uri.parse(PROFILES_BASE_URL).buildUpon().appendPath(profileId).build(), authTokenManager, clientCredentials);
        }
    }
}

/*
 * Uploads a new photo for the current user by streaming raw image bytes in an authorized POST to
 * the photos "me" path. The reply is parsed into a list of Profile.Photo entries. The caller
 * supplies the content type, which travels as a header rather than as the body's media type.
 */
package com.evmetor.internal_sdk.request.endpoint;

import android.net.Uri;
import android.util.JsonReader;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.model.Profile;
import com.evmetor.sdk.request.CancellableInputStream;
import com.evmetor.sdk.request.JsonParser;
import com.evmetor.sdk.request.PostAuthorizedRequest;
import com.evmetor.sdk.request.endpoint.InputStreamRequestBody;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.json.JSONException;

public class PhotosEndpoint {

    public static final String PHOTOS_BASE_URL = "https://api.evmetor.com/photos";

    public static class PostMePhotoRequest extends PostAuthorizedRequest<List<Profile.Photo>> {

        public final InputStream stream;
        public final String contentType;

        public PostMePhotoRequest(String contentType, InputStream stream, AuthTokenManager tokenStorageManager, ClientCredentials clientCredentials) {
            super(Uri.parse(PHOTOS_BASE_URL).buildUpon().appendPath("me").build(), tokenStorageManager, clientCredentials);
            this.stream = stream;
            this.contentType = contentType;
        }

        @Override
        public void appendHeaders(Map<String, String> headers) {
            // The superclass headers are added first, so the Content-Type put afterwards replaces
            // any value the base set under the same key.
            super.appendHeaders(headers);
            headers.put("Content-Type", contentType);
        }

        @Override
        public RequestBody getBody() throws JSONException {
            // The body is created with no media type, which leaves the header from appendHeaders
            // as the only source of the content type. The stream wrapper reports the request's
            // cancellation.
            return InputStreamRequestBody.create(null, new CancellableInputStream(this.stream) {
                @Override
                public boolean isCancelled() {
                    return PostMePhotoRequest.this.isCancelled();
                }
            });
        }

        @Override
        public List<Profile.Photo> manageResponse(InputStream data) throws Exception {
            return JsonParser.profilePhotosFromJson(new JsonReader(new InputStreamReader(data)));
        }
    }
}

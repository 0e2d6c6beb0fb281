/*
 * Uploads raw file bytes with an authorized POST to the metadata extraction URL and parses the
 * reply into a Document. The body reuses the file-content media type from FileContentEndpoint and
 * streams the caller's InputStream rather than buffering it.
 */
package com.evmetor.internal_sdk.request.endpoint;

import android.net.Uri;
import android.util.JsonReader;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.request.CancellableInputStream;
import com.evmetor.sdk.request.JsonParser;
import com.evmetor.sdk.request.PostAuthorizedRequest;
import com.evmetor.sdk.request.endpoint.InputStreamRequestBody;

import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;

public class DataExtractionEndpoint {

    public static String EXTRACT_BASE_URL = "https://api.evmetor.com/metadata/action/extract";


    public static class PostDataExtractionRequest extends PostAuthorizedRequest<Document> {

        public final InputStream stream;

        public PostDataExtractionRequest(InputStream stream, AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(EXTRACT_BASE_URL), tokenManager, clientCredentials);
            this.stream = stream;
        }

        @Override
        public RequestBody getBody() throws JSONException {
            // The anonymous wrapper asks the enclosing request whether it was cancelled, so
            // cancelling the request is seen by the stream while the upload runs. Each call wraps
            // the same stream object, so a second body would read on from where the first one
            // stopped.
            CancellableInputStream cancellableInputStream = new CancellableInputStream(this.stream) {
                @Override
                public boolean isCancelled() {
                    return PostDataExtractionRequest.this.isCancelled();
                }
            };
            return InputStreamRequestBody.create(MediaType.parse(FileContentEndpoint.FILE_CONTENT_CONTENT_TYPE), cancellableInputStream);
        }

        @Override
        public Document manageResponse(InputStream data) throws Exception {
            JsonReader jsonReader = new JsonReader(new InputStreamReader(data));
            return JsonParser.documentFromJson(jsonReader);
        }


    }
}

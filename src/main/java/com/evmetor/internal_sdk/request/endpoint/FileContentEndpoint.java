/*
 * Uploads raw bytes to the file-content URL with an authorized POST and returns the id string from
 * the JSON reply. The media type constant is shared with the extraction upload. The stream is
 * wrapped so that request cancellation is seen while the body is being sent.
 */
package com.evmetor.internal_sdk.request.endpoint;

import android.net.Uri;
import android.util.JsonReader;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.request.CancellableInputStream;
import com.evmetor.sdk.request.PostAuthorizedRequest;
import com.evmetor.sdk.request.endpoint.InputStreamRequestBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;

public class FileContentEndpoint {

    public static String FILE_CONTENT_CONTENT_TYPE = "application/vnd.evmetor-content-ticket.1+json";
    public static String FILE_CONTENT_BASE_URL = "https://api.evmetor.com/file_contents";


    /**
     * The constants are public and not final, so reassigning FILE_CONTENT_BASE_URL changes the URL
     * of requests built after that.
     */
    public static String getFileContentBaseUrl() {
        return FILE_CONTENT_BASE_URL;
    }

    public static class PostFileContentBinaryRequest extends PostAuthorizedRequest<String> {

        public final InputStream stream;

        public PostFileContentBinaryRequest(InputStream stream, AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(getFileContentBaseUrl()), authTokenManager, clientCredentials);
            this.stream = stream;
        }

        @Override
        public RequestBody getBody() throws JSONException {
            CancellableInputStream cancellableInputStream = new CancellableInputStream(this.stream) {
                @Override
                public boolean isCancelled() {
                    return PostFileContentBinaryRequest.this.isCancelled();
                }
            };
            return InputStreamRequestBody.create(MediaType.parse(FileContentEndpoint.FILE_CONTENT_CONTENT_TYPE), cancellableInputStream);
        }

        @Override
        public String manageResponse(InputStream data) throws Exception {
            JsonReader jsonReader = new JsonReader(new InputStreamReader(data));
            return readId(jsonReader);

        }

        /**
         * Scans every field of the top-level object, keeps the last "id" seen and skips all
         * others, then closes the object. It returns null when no "id" is present. A numeric id
         * comes back in its string form, so {"id":42} gives "42".
         */
        public final String readId(JsonReader reader) throws IOException {

            String id = null;

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("id")) {
                    id = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            return id;
        }
    }
}

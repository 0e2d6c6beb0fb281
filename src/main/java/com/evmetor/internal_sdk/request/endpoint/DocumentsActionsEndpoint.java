/*
 * Sends two authorized POST actions on an existing document. One copies the document into another
 * user's library and returns the new Document. The other copies the document's files into a second
 * document and ignores the reply. Each URL is the documents base, then the source id, then
 * "actions" and the action name, with a one-field JSON body.
 */
package com.evmetor.internal_sdk.request.endpoint;

import android.net.Uri;
import android.util.JsonReader;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.request.JsonParser;
import com.evmetor.sdk.request.PostAuthorizedRequest;
import com.evmetor.sdk.request.endpoint.DocumentEndpoint;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentsActionsEndpoint {

    @Instrumented
    public static class PostCloneDocumentToLibraryRequest extends PostAuthorizedRequest<Document> {

        public final String userId;

        public PostCloneDocumentToLibraryRequest(String userIdToCloneTo, String documentIdToClone, AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
            // The source id is added with appendEncodedPath, so it is not escaped and must already
            // be URL-safe; the fixed segments are escaped by appendPath. An id of "abc" gives the
            // base followed by /abc/actions/cloneTo.
            super(Uri.parse(DocumentEndpoint.DOCUMENTS_BASE_URL).buildUpon().appendEncodedPath(documentIdToClone).appendPath("actions").appendPath("cloneTo").build(), authTokenManager, clientCredentials);
            this.userId = userIdToCloneTo;
        }

        @Override
        public RequestBody getBody() throws JSONException {
            JSONObject bodyJSON = new JSONObject();
            // org.json drops a key whose value is null, so a null user id sends an empty object.
            bodyJSON.put("user_id", this.userId);

            return RequestBody.create(MediaType.parse("application/vnd.evmetor-document-clone.1+json"), JSONObjectInstrumentation.toString(bodyJSON));
        }

        @Override
        public Document manageResponse(InputStream data) throws Exception {
            JsonReader jsonReader = new JsonReader(new InputStreamReader(data));
            return JsonParser.documentFromJson(jsonReader);
        }
    }

    @Instrumented
    public static class PostCloneDocumentFilesToLibraryRequest extends PostAuthorizedRequest<Void> {

        public final String documentId;

        /**
         * The first id names the document whose files are copied and goes into the URL; the second
         * id is the target and goes into the body as "id".
         */
        public PostCloneDocumentFilesToLibraryRequest(String documentIdToClone, String documentIdToCloneTo, AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(DocumentEndpoint.DOCUMENTS_BASE_URL).buildUpon().appendEncodedPath(documentIdToClone).appendPath("actions").appendPath("cloneFilesTo").build(), authTokenManager, clientCredentials);
            this.documentId = documentIdToCloneTo;
        }

        @Override
        public RequestBody getBody() throws JSONException {
            JSONObject bodyJSON = new JSONObject();
            bodyJSON.put("id", this.documentId);

            return RequestBody.create(MediaType.parse("application/vnd.evmetor-document.1+json"), JSONObjectInstrumentation.toString(bodyJSON));
        }

        @Override
        public Void manageResponse(InputStream data) throws Exception {
            // The response body is left unread, and the result is always null.
            return null;
        }
    }

}

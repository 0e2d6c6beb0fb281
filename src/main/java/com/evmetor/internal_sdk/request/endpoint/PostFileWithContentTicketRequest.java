/*
 * Attaches already uploaded content to a document by posting its content ticket to the files URL,
 * and parses the reply into a File. The file name and the target document travel as
 * Content-Disposition and Link headers, while the body carries only the ticket.
 */
package com.evmetor.internal_sdk.request.endpoint;

import android.net.Uri;
import android.util.JsonReader;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.model.File;
import com.evmetor.sdk.request.JsonParser;
import com.evmetor.sdk.request.PostAuthorizedRequest;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class PostFileWithContentTicketRequest extends PostAuthorizedRequest<File> {


    public final String documentId;
    public final String contentTicket;
    public final String fileName;

    public PostFileWithContentTicketRequest(String documentId, String contentTicket, String fileName, AuthTokenManager tokenStorageManager, ClientCredentials clientCredentials) {
        super(Uri.parse("https://api.evmetor.com/files"), tokenStorageManager, clientCredentials);
        this.documentId = documentId;
        this.contentTicket = contentTicket;
        this.fileName = fileName;
    }

    @Override
    public void appendHeaders(Map<String, String> headers) {
        headers.put("Accept", "application/vnd.evmetor-file.1+json");
        // The name is placed between quotes exactly as given; report.pdf yields attachment;
        // filename="report.pdf".
        headers.put("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        // The document id is joined to the documents URL without escaping, forming a link with the
        // relation "document".
        headers.put("Link", "<https://api.evmetor.com/documents/" + documentId + ">; rel=\"document\"");
    }

    @Override
    public RequestBody getBody() throws JSONException {
        JSONObject body = new JSONObject();
        body.put("file_content_ticket", contentTicket);
        // getBytes uses the platform default charset to turn the JSON text into the body bytes.
        byte[] bodyBytes = JSONObjectInstrumentation.toString(body).getBytes();
        return RequestBody.create(MediaType.parse("application/vnd.evmetor-file-link.1+json"), bodyBytes);
    }

    @Override
    public File manageResponse(InputStream data) throws Exception {
        JsonReader jsonReader = new JsonReader(new InputStreamReader(data));
        return JsonParser.fileFromJson(jsonReader);
    }
}

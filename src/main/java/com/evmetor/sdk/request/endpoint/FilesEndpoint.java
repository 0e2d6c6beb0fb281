/*
 * Defines the filter fields and two authorized requests on the files resource.
 * GetFileBinaryRequest fetches one file by id as raw bytes and streams them into a local file,
 * turning an HTTP error answer into an EvmetorException. PostFileRequest uploads a stream, carries
 * its name and owning document in headers, and parses the JSON answer into a File model. The base
 * request classes drive each call. These subclasses only supply the headers, the body and the
 * reading of the answer.
 */
package com.evmetor.sdk.request.endpoint;

import android.net.Uri;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.exceptions.EvmetorException;
import com.evmetor.sdk.exceptions.HttpResponseException;
import com.evmetor.sdk.request.GetAuthorizedRequest;
import com.evmetor.sdk.request.JsonParser;
import com.evmetor.sdk.request.PostAuthorizedRequest;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;

import android.util.JsonReader;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Files attached to documents (/files).
 */
public class FilesEndpoint {

    public static String FILES_BASE_URL = "https://api.evmetor.com/files";

    public static class FileRequestParameters {
        public String groupId;
        public String documentId;
        public String catalogId;
        public Integer limit;
        public String addedSince;
        public String deletedSince;
    }

    /**
     * Downloads the bytes of a file into the given local file. Its caller, the downloader, reads
     * why a download failed from the exception's cause, so an error answer comes as the cause.
     */
    public static class GetFileBinaryRequest extends GetAuthorizedRequest<Void> {

        private final String fileId;
        private final java.io.File target;

        public GetFileBinaryRequest(String fileId, java.io.File target, AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
            // The id becomes one encoded path segment, so an id containing a slash stays a single
            // segment instead of adding a level.
            super(Uri.parse(FILES_BASE_URL).buildUpon().appendPath(fileId).build(), authTokenManager, clientCredentials);
            this.fileId = fileId;
            this.target = target;
        }

        public String getFileId() {
            return fileId;
        }

        @Override
        protected void appendHeaders(Map<String, String> headers) {
            // Asks for raw bytes rather than JSON, because manageResponse copies the body
            // verbatim.
            headers.put("Accept", "application/octet-stream");
        }

        @Override
        protected Response handle(okhttp3.Response response) {
            // Only HttpResponseException is rewrapped, with its message copied and the original
            // kept. Any other exception from super.handle passes through unchanged, and
            // EvmetorException is thrown without a throws clause, so it is unchecked.
            try {
                return super.handle(response);
            } catch (HttpResponseException e) {
                throw new EvmetorException(e.getMessage(), e);
            }
        }

        @Override
        protected Void manageResponse(InputStream data) throws Exception {
            // Opening the target creates or truncates it before any byte is read, so a failed
            // download can leave it empty or partial.
            OutputStream out = new FileOutputStream(target);
            try {
                // Copies in 8 KB chunks; read returns -1 only at the end of the stream, and a
                // short read of n bytes writes exactly n.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = data.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // Only the output is closed here, even when reading fails; data is not closed by
                // this method.
                out.close();
            }
            return null;
        }
    }
    /**
     * Uploads the bytes of a file for a document; the answer is the stored file.
     */
    public static class PostFileRequest extends PostAuthorizedRequest<com.evmetor.sdk.model.File> {

        private final String contentType;
        private final String documentId;
        private final InputStream fileContent;
        private final String fileName;

        public PostFileRequest(String contentType, String documentId, InputStream fileContent, String fileName,
                AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(FILES_BASE_URL), authTokenManager, clientCredentials);
            this.contentType = contentType;
            this.documentId = documentId;
            this.fileContent = fileContent;
            this.fileName = fileName;
        }

        @Override
        protected void appendHeaders(Map<String, String> headers) {
            headers.put("Accept", "application/vnd.evmetor-file.1+json");
            // The name goes into the header inside quotes, and the Link header ties the upload to
            // the document's URI.
            headers.put("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
            headers.put("Link", "<https://api.evmetor.com/documents/" + documentId + ">; rel=\"document\"");
        }

        @Override
        protected RequestBody getBody() {
            // The body is streamed from fileContent with no known length. MediaType.parse returns
            // null for a malformed contentType, which leaves the body without a type.
            return InputStreamRequestBody.create(MediaType.parse(contentType), fileContent);
        }

        @Override
        protected com.evmetor.sdk.model.File manageResponse(InputStream data) throws Exception {
            // The answer is decoded as UTF-8 JSON into the stored File model.
            return JsonParser.fileFromJson(new JsonReader(new InputStreamReader(data, "UTF-8")));
        }
    }
}

/*
 * Looks up document metadata by an external identifier with an authorized GET. Each of the four
 * small subclasses fixes one identifier type and passes its value to getMetadataExtIdUrl, which
 * puts the type both in the path and as the query key. The shared base class then asks for the
 * plain-document media type and parses the reply into a Document.
 */
package com.evmetor.internal_sdk.request.endpoint;

import android.net.Uri;
import android.util.JsonReader;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.request.GetAuthorizedRequest;
import com.evmetor.sdk.request.JsonParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Map;

import org.json.JSONException;

public class MetadataExtIdEndpoint {

    public static final String METADATA_EXT_ID_BASE_URL = "https://api.evmetor.com/metadata";
    public static final String METADATA_EXT_ID_CONTENT_TYPE = "application/vnd.evmetor-plain-document.1+json";

    /**
     * Each value is used both as a path segment and as the query parameter name, so it must be
     * URL-safe as written.
     */
    public static final String ID_TYPE_PMID = "pmid";
    public static final String ID_TYPE_ISBN = "isbn";
    public static final String ID_TYPE_DOI = "doi";
    public static final String ID_TYPE_ARXIV = "arxiv";


    public static class GetMetadataExtIdDoi extends MetadataExtIdRequest {

        public GetMetadataExtIdDoi(String doi, AuthTokenManager tokenManager, ClientCredentials credentials) {
            super(buildDoiUrl(doi), tokenManager, credentials);
        }

        /**
         * Being static, this can be called without creating a request; the other three builders
         * follow the same pattern.
         */
        public static Uri buildDoiUrl(String doi) {
            return MetadataExtIdRequest.getMetadataExtIdUrl(ID_TYPE_DOI, doi);
        }
    }

    public static class GetMetadataExtIdArxiv extends MetadataExtIdRequest {

        public GetMetadataExtIdArxiv(String arxiv, AuthTokenManager tokenManager, ClientCredentials credentials) {
            super(buildArxivUrl(arxiv), tokenManager, credentials);
        }

        public static Uri buildArxivUrl(String arxiv) {
            return MetadataExtIdRequest.getMetadataExtIdUrl(ID_TYPE_ARXIV, arxiv);
        }
    }

    public static class GetMetadataExtIdPmid extends MetadataExtIdRequest {

        public GetMetadataExtIdPmid(String pmid, AuthTokenManager tokenManager, ClientCredentials credentials) {
            super(buildPmidUrl(pmid), tokenManager, credentials);
        }

        public static Uri buildPmidUrl(String pmid) {
            return MetadataExtIdRequest.getMetadataExtIdUrl(ID_TYPE_PMID, pmid);
        }
    }

    public static class GetMetadataExtIdIsbn extends MetadataExtIdRequest {

        public GetMetadataExtIdIsbn(String isbn, AuthTokenManager tokenManager, ClientCredentials credentials) {
            super(buildIsbnUrl(isbn), tokenManager, credentials);
        }

        public static Uri buildIsbnUrl(String isbn) {
            return MetadataExtIdRequest.getMetadataExtIdUrl(ID_TYPE_ISBN, isbn);
        }
    }


    /**
     * Base class for the four lookups; it can also be built directly with any Uri, such as one
     * from getMetadataExtIdUrl with another type.
     */
    public static class MetadataExtIdRequest extends GetAuthorizedRequest<Document> {

        public MetadataExtIdRequest(Uri uri, AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            super(uri, tokenManager, clientCredentials);
        }

        /**
         * The type is appended unescaped, while the value is escaped as a query parameter, so
         * reserved characters in the identifier are percent-encoded. Type "pmid" and value "123"
         * give the base followed by /pmid?pmid=123.
         */
        public static Uri getMetadataExtIdUrl(String type, String value) {
            return Uri.parse(METADATA_EXT_ID_BASE_URL)
                    .buildUpon()
                    .appendEncodedPath(type)
                    .appendQueryParameter(type, value)
                    .build();
        }

        @Override
        public Document manageResponse(InputStream data) throws JSONException, ParseException, IOException {
            JsonReader jsonReader = new JsonReader(new InputStreamReader(new BufferedInputStream(data)));
            return JsonParser.documentFromJson(jsonReader);

        }

        @Override
        public void appendHeaders(Map<String, String> headers) {
            // Only the Accept header is set here; the superclass version of this method is not
            // called.
            headers.put("Accept", METADATA_EXT_ID_CONTENT_TYPE);
        }
    }


}

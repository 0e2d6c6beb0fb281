/*
 * Defines an authorized GET for the user's application features: the constructor fixes the URL,
 * appendHeaders asks for the versioned vendor media type, and manageResponse parses the body as a
 * JSON array of strings. Sending, authorization and error handling are left to
 * GetAuthorizedRequest.
 */
package com.evmetor.internal_sdk.request.endpoint;

import android.net.Uri;
import android.util.JsonReader;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.request.GetAuthorizedRequest;
import com.evmetor.sdk.request.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/**
 * The names of the application features enabled for the user (GET /application_features, a JSON
 * array of names).
 */
public class ApplicationFeaturesEndpoint {

    /**
     * Parsed in the constructor, so the value held when a request is built is the one that request
     * uses.
     */
    public static String APPLICATION_FEATURES_BASE_URL = "https://api.evmetor.com/application_features";

    public static class GetApplicationFeaturesRequest extends GetAuthorizedRequest<List<String>> {

        public GetApplicationFeaturesRequest(AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(APPLICATION_FEATURES_BASE_URL), tokenManager, clientCredentials);
        }

        @Override
        protected void appendHeaders(Map<String, String> headers) {
            headers.put("Accept", "application/vnd.evmetor-application-feature.1+json");
        }

        @Override
        protected List<String> manageResponse(InputStream data) throws Exception {
            return JsonParser.stringsFromJson(new JsonReader(new InputStreamReader(data)));
        }
    }
}

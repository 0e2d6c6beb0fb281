/*
 * Fetches the list of user role names from the API with an authorized GET. The nested request
 * fixes its URL when constructed, adds a versioned Accept header through appendHeaders, and turns
 * the response body into a list of strings in manageResponse; the base class decides when each
 * hook runs.
 */
package com.evmetor.sdk.request.endpoint;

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
 * The user roles a profile can pick (GET /user_roles, a JSON array of names). The list is mutable.
 */
public class UserRolesEndpoint {

    /**
     * Read when each request is constructed, so assigning a new value affects only requests
     * created afterwards.
     */
    public static String USER_ROLES_BASE_URL = "https://api.evmetor.com/user_roles";

    public static class GetUserRolesRequest extends GetAuthorizedRequest<List<String>> {

        public GetUserRolesRequest(AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(USER_ROLES_BASE_URL), authTokenManager, clientCredentials);
        }

        @Override
        protected void appendHeaders(Map<String, String> headers) {
            // Asks for version 1 of the role media type; the response is parsed assuming that
            // shape.
            headers.put("Accept", "application/vnd.evmetor-user-role.1+json");
        }

        @Override
        protected List<String> manageResponse(InputStream data) throws Exception {
            // The body is decoded as UTF-8 whatever the response declares, then read as a JSON
            // array of strings.
            return JsonParser.stringsFromJson(new JsonReader(new InputStreamReader(data, "UTF-8")));
        }
    }
}

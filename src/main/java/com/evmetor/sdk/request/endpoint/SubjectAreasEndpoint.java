/*
 * Fetches the list of subject area names with a single authorized GET on a fixed URI and returns
 * them as strings.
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
 * The subject areas a profile can pick (GET /subject_areas, a JSON array of names).
 */
public class SubjectAreasEndpoint {

    public static String SUBJECT_AREAS_BASE_URL = "https://api.evmetor.com/subject_areas";

    public static class GetSubjectAreasRequest extends GetAuthorizedRequest<List<String>> {

        public GetSubjectAreasRequest(AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(SUBJECT_AREAS_BASE_URL), authTokenManager, clientCredentials);
        }

        @Override
        protected void appendHeaders(Map<String, String> headers) {
            // Asks for the vendor subject-area format rather than plain application/json.
            headers.put("Accept", "application/vnd.evmetor-subject-area.1+json");
        }

        @Override
        protected List<String> manageResponse(InputStream data) throws Exception {
            // The whole answer, decoded as UTF-8, is handed to JsonParser.stringsFromJson, whose
            // list is returned as is; this request adds no paging or filtering.
            return JsonParser.stringsFromJson(new JsonReader(new InputStreamReader(data, "UTF-8")));
        }
    }
}

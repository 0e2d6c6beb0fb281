/*
 * Fetches the list of academic status descriptions with an authorized GET. The request sets a
 * versioned Accept header and hands the response stream to the nested parser. The parser expects a
 * JSON array of objects and collects the "description" string of each object in array order.
 */
package com.evmetor.internal_sdk.request.endpoint;

import android.net.Uri;
import android.util.JsonReader;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.request.GetAuthorizedRequest;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class AcademicStatusesEndpoint {

    public static String ACADEMIC_STATUSES_BASE_URL = "https://api.evmetor.com/academic_statuses";

    public static class GetAcademicStatusesRequest extends GetAuthorizedRequest<List<String>> {
        public GetAcademicStatusesRequest(AuthTokenManager tokenManager, ClientCredentials clientCredentials) {
            super(Uri.parse(ACADEMIC_STATUSES_BASE_URL), tokenManager, clientCredentials);
        }

        @Override
        public List<String> manageResponse(InputStream data) throws JSONException, IOException {
            return AcademicStatusJsonParser.readDescriptions(new JsonReader(new InputStreamReader(new BufferedInputStream(data))));
        }

        @Override
        public void appendHeaders(Map<String, String> headers) {
            headers.put("Accept", "application/vnd.evmetor-academic-status.1+json");
        }
    }

    public static class AcademicStatusJsonParser {
        /**
         * Returns the "description" value of one object and skips any fields that come before it.
         * The finally block skips the remaining fields and closes the object, so the reader always
         * ends just past this object and the next array element can be read. For example,
         * {"id":1,"description":"PhD","rank":2} skips id, returns "PhD", then drains rank. If no
         * field matches, the object is still closed and the exception below is thrown.
         */
        public static String readDescription(JsonReader jsonReader) throws IOException {
            try {
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    if (jsonReader.nextName().equals("description")) {
                        return jsonReader.nextString();
                    } else {
                        jsonReader.skipValue();
                    }
                }
            }
            finally {
                while (jsonReader.hasNext()) {
                    jsonReader.nextName();
                    jsonReader.skipValue();
                }
                jsonReader.endObject();
            }
            throw new IllegalArgumentException("Could not find the description from the academic_status object");
        }

        /**
         * An empty array gives an empty list; a single object without a description aborts the
         * whole read.
         */
        public static List<String> readDescriptions(JsonReader jsonReader) throws IOException {
            List<String> descriptions = new LinkedList<String>();

            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                descriptions.add(readDescription(jsonReader));
            }
            jsonReader.endArray();

            return descriptions;
        }

    }


}

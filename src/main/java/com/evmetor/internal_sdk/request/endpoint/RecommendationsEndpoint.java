/*
 * Wraps the recommendations REST resource with two requests. A GET fetches article suggestions
 * based on the user's library, and a POST reports what the user did with a shown suggestion. Both
 * build their URIs from RECOMMENDATIONS_BASE_URL and send through shared authorized request base
 * classes. The GET response is decoded by SuggestionsJsonParser, which pulls the data array out of
 * the envelope object and hands each entry's document to the SDK's JsonParser. The trace and
 * carousel values it keeps match the fields the feedback request posts.
 */
package com.evmetor.internal_sdk.request.endpoint;

import android.net.Uri;
import androidx.annotation.NonNull;
import android.util.JsonReader;

import com.evmetor.model.DocumentSuggestion;
import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.request.GetAuthorizedRequest;
import com.evmetor.sdk.request.JsonParser;
import com.evmetor.sdk.request.PostAuthorizedRequest;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendationsEndpoint {
    public static String RECOMMENDATIONS_BASE_URL = "https://api.evmetor.com/recommendations";

    public static class GetRecommendationsBasedOnLibraryArticlesRequest extends GetAuthorizedRequest<List<DocumentSuggestion>> {

        public GetRecommendationsBasedOnLibraryArticlesRequest(@NonNull AuthTokenManager authTokenManager,
                                                               @NonNull ClientCredentials credentials) {
            // The URI is built once here, so each request object keeps a single page_load_id for
            // its whole lifetime.
            super(buildLibraryArticlesUri(), authTokenManager, credentials);
        }

        /**
         * Yields .../recommendations/based_on_library_articles?page_load_id=<random
         * UUID>&limit=15&ref=EvmetorAndroid. A new UUID is drawn on every call.
         */
        private static Uri buildLibraryArticlesUri() {
            return Uri.parse(RECOMMENDATIONS_BASE_URL).buildUpon()
                    .appendEncodedPath("based_on_library_articles")
                    .appendQueryParameter("page_load_id", UUID.randomUUID().toString())
                    .appendQueryParameter("limit", String.valueOf(15))
                    .appendQueryParameter("ref", "EvmetorAndroid")
                    .build();
        }

        @Override
        protected List<DocumentSuggestion> manageResponse(InputStream responseStream) throws IOException, ParseException {
            // The stream is buffered before decoding; the body must be a JSON object, as
            // SuggestionsJsonParser requires.
            JsonReader jsonReader = new JsonReader(new InputStreamReader(new BufferedInputStream(responseStream)));
            return SuggestionsJsonParser.documentSuggestionsFromJson(jsonReader);
        }

        @Override
        protected void appendHeaders(Map<String, String> params) {
            params.put("Content-type", "application/vnd.evmetor-article-rec.1+json");
        }
    }

    public static class PostRecommendationsActionFeedbackRequest extends PostAuthorizedRequest<Void> {

        private final String trace;
        private final int position;
        private final String userAction;
        private final int carousel;

        public PostRecommendationsActionFeedbackRequest(String trace, int position, String userAction, int carousel,
                                                        @NonNull AuthTokenManager authTokenManager,
                                                        @NonNull ClientCredentials credentials) {
            // Posts to .../recommendations/action/feedback; the URI is the same for every feedback
            // and all the detail goes in the body.
            super(buildFeedbackUri(), authTokenManager, credentials);
            this.trace = trace;
            this.position = position;
            this.userAction = userAction;
            this.carousel = carousel;
        }

        private static Uri buildFeedbackUri() {
            return Uri.parse(RECOMMENDATIONS_BASE_URL).buildUpon()
                    .appendEncodedPath("action")
                    .appendEncodedPath("feedback")
                    .build();
        }

        @Override
        protected RequestBody getBody() throws JSONException {
            JSONObject reqBody = new JSONObject();

            // JSONObject.put with a null value removes the key, so a null trace or userAction is
            // left out of the body rather than sent as null; e.g. "t", 3, "click", 1 give trace
            // "t", position 3, userAction "click" and carousel 1.
            reqBody.put("trace", trace);
            reqBody.put("position", position);
            reqBody.put("userAction", userAction);
            reqBody.put("carousel", carousel);

            return RequestBody.create(MediaType.parse("application/vnd.evmetor-rec-feedback.1+json"), reqBody.toString());
        }

        @Override
        protected Void manageResponse(InputStream responseStream) {
            // The reply body is not read and the result is always null.
            return null;
        }

        @Override
        protected void appendHeaders(Map<String, String> params) {
            // Kept equal to the media type getBody uses for the request body.
            params.put("Content-type", "application/vnd.evmetor-rec-feedback.1+json");
        }
    }

    /**
     * Package-private, so only classes in this package can call it directly.
     */
    static class SuggestionsJsonParser {

        public static List<DocumentSuggestion> documentSuggestionsFromJson(JsonReader jsonReader) throws IOException, ParseException {
            List<DocumentSuggestion> suggestions = new ArrayList<>();

            // The top level must be an object and only its data key is read; if data is absent the
            // result is an empty list, not an error.
            jsonReader.beginObject();

            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();

                if (name.equals("data")) {
                    jsonReader.beginArray();

                    while (jsonReader.hasNext()) {
                        suggestions.add(documentSuggestionFromJson(jsonReader));
                    }

                    jsonReader.endArray();
                } else {
                    jsonReader.skipValue();
                }
            }

            jsonReader.endObject();

            return suggestions;
        }

        private static DocumentSuggestion documentSuggestionFromJson(JsonReader jsonReader) throws IOException, ParseException {
            // Defaults for keys an entry omits: a null document, a null trace and carousel 0 are
            // passed to DocumentSuggestion as they stand.
            Document documentInfo = null;
            String trace = null;
            int carousel = 0;

            jsonReader.beginObject();

            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();

                if (name.equals("catalogue_document")) {
                    // The nested document is parsed by the SDK-wide JsonParser, which must consume
                    // the whole value so the loop resumes at the next key.
                    documentInfo = JsonParser.documentFromJson(jsonReader);
                } else if (name.equals("trace")) {
                    trace = jsonReader.nextString();
                } else if (name.equals("carousel")) {
                    // nextInt throws NumberFormatException when the value cannot be read exactly
                    // as an int, e.g. 1.5, which fails the whole response.
                    carousel = jsonReader.nextInt();
                } else {
                    // Other keys are skipped whole, so added server fields do not break parsing.
                    jsonReader.skipValue();
                }
            }

            jsonReader.endObject();

            return new DocumentSuggestion(documentInfo, trace, carousel);
        }
    }
}

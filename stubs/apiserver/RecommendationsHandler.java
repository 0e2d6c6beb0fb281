/*
 * Stand-in for the app's web API server (not to be had): article recommendations (FeedState).
 *  /recommendations  GET /based_on_library_articles (limit): {"data": [{"catalogue_document",
 *                    "trace"}]}, the catalogue documents not yet in the caller's library (by DOI or
 *                    title), each with a new trace; POST /action/feedback ({"trace","position",
 *                    "userAction","carousel"}) on a trace handed to the caller
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecommendationsHandler extends FeedHandler {

    public RecommendationsHandler(ApiState state, LibraryState library) {
        super(state, library, "/recommendations");
    }

    @Override
    protected void handle(Call call) throws IOException {
        String me = me(call);
        if (call.path.size() == 1 && call.path.get(0).equals("based_on_library_articles") && call.method.equals("GET")) {
            int limit = call.query.containsKey("limit") ? Integer.parseInt(call.query.get("limit")) : 15;
            Set<String> owned = new HashSet<>();
            synchronized (library) {
                for (JsonObject document : library.documents.values()) {
                    if (me.equals(FeedState.string(document, "owner"))) {
                        owned.addAll(keys(document));
                    }
                }
            }
            List<JsonObject> candidates = new ArrayList<>();
            synchronized (state) {
                for (JsonObject document : feed.catalogue.values()) {
                    if (candidates.size() < limit && Collections.disjoint(owned, keys(document))) {
                        candidates.add(document.deepCopy());
                    }
                }
            }
            JsonArray data = new JsonArray();
            for (JsonObject document : candidates) {
                JsonObject suggestion = new JsonObject();
                suggestion.add("catalogue_document", document);
                suggestion.addProperty("trace", feed.trace(me, FeedState.string(document, "id")));
                data.add(suggestion);
            }
            JsonObject answer = new JsonObject();
            answer.add("data", data);
            sendJson(call, 200, answer);
        } else if (call.path.size() == 2 && call.path.get(0).equals("action") && call.path.get(1).equals("feedback")
                && call.method.equals("POST")) {
            JsonObject body = call.json().getAsJsonObject();
            String trace = FeedState.string(body, "trace");
            String userAction = FeedState.string(body, "userAction");
            synchronized (state) {
                FeedState.Trace given = trace == null ? null : feed.traces.get(trace);
                if (given == null) {
                    throw notFound();
                }
                if (!given.profileId.equals(me)) {
                    throw forbidden();
                }
                if (userAction == null) {
                    throw ApiError.message(422, "userAction is missing");
                }
                feed.addFeedback(trace, body.has("position") ? body.get("position").getAsInt() : 0, userAction,
                        body.has("carousel") ? body.get("carousel").getAsInt() : 0);
            }
            noContent(call);
        } else {
            throw notFound();
        }
    }

    /** What makes two documents the same: the DOI and the title, lower-cased. */
    private static Set<String> keys(JsonObject document) {
        Set<String> keys = new HashSet<>();
        String title = FeedState.string(document, "title");
        if (title != null) {
            keys.add("title:" + title.trim().toLowerCase());
        }
        JsonElement identifiers = document.get("identifiers");
        if (identifiers != null && identifiers.isJsonObject()) {
            String doi = FeedState.string(identifiers.getAsJsonObject(), "doi");
            if (doi != null) {
                keys.add("doi:" + doi.trim().toLowerCase());
            }
        }
        return keys;
    }
}

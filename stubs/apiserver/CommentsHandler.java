/*
 * Stand-in for the app's web API server (not to be had): comments on news items (FeedState).
 *  /comments  POST /v1 ({"profile_id","news_item_id","text"}), GET /v1?news_item_id= (with each
 *             author's profile), PATCH /v1/{id} ({"text","tagged_users"}, own comments),
 *             DELETE /v1/{id} (own comments, or any on one's own item)
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CommentsHandler extends FeedHandler {

    public CommentsHandler(ApiState state, LibraryState library) {
        super(state, library, "/comments");
    }

    @Override
    protected void handle(Call call) throws IOException {
        String me = me(call);
        List<String> path = call.path;
        if (path.isEmpty() || !path.get(0).equals("v1")) {
            throw notFound();
        }
        if (path.size() == 1 && call.method.equals("POST")) {
            JsonObject body = call.json().getAsJsonObject();
            if (!me.equals(FeedState.string(body, "profile_id"))) {
                throw forbidden();
            }
            String newsItemId = FeedState.string(body, "news_item_id");
            if (newsItemId == null || feed.newsItem(newsItemId) == null) {
                throw notFound();
            }
            sendJson(call, 201, commentView(call, feed.addComment(newsItemId, me, text(body)), false));
        } else if (path.size() == 1 && call.method.equals("GET")) {
            String newsItemId = call.query.get("news_item_id");
            if (newsItemId == null || feed.newsItem(newsItemId) == null) {
                throw notFound();
            }
            JsonArray comments = new JsonArray();
            for (FeedState.Comment comment : feed.commentsOf(newsItemId)) {
                comments.add(commentView(call, comment, true));
            }
            sendJson(call, 200, comments);
        } else if (path.size() == 2 && call.method.equals("PATCH")) {
            JsonObject body = call.json().getAsJsonObject();
            synchronized (state) {
                FeedState.Comment comment = comment(path.get(1));
                if (!comment.profileId.equals(me)) {
                    throw forbidden();
                }
                comment.text = text(body);
                List<String> tagged = new ArrayList<>();
                if (body.has("tagged_users")) {
                    for (JsonElement id : body.getAsJsonArray("tagged_users")) {
                        if (state.accountById(id.getAsString()) == null) {
                            throw ApiError.message(422, "No such profile: " + id.getAsString());
                        }
                        tagged.add(id.getAsString());
                    }
                }
                comment.taggedUsers = tagged;
                comment.lastModified = LibraryHandler.now();
                sendJson(call, 200, commentView(call, comment, false));
            }
        } else if (path.size() == 2 && call.method.equals("DELETE")) {
            synchronized (state) {
                FeedState.Comment comment = comment(path.get(1));
                FeedState.NewsItem item = feed.newsItem(comment.newsItemId);
                if (!comment.profileId.equals(me) && (item == null || !item.sourceProfileId.equals(me))) {
                    throw forbidden();
                }
                feed.comments.remove(comment.id);
            }
            noContent(call);
        } else {
            throw notFound();
        }
    }

    private FeedState.Comment comment(String id) {
        FeedState.Comment comment = feed.comments.get(id);
        if (comment == null) {
            throw notFound();
        }
        return comment;
    }

    private static String text(JsonObject body) {
        String text = FeedState.string(body, "text");
        if (text == null || text.trim().isEmpty()) {
            throw ApiError.message(422, "A comment needs a text");
        }
        return text;
    }
}

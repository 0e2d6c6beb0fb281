/*
 * Stand-in for the app's web API server (not to be had): the news feed (FeedState).
 *  /news_items        GET /v2?profile_id= (the caller's feed, paged), GET /v2/{id};
 *                     POST /v1/{id}/likers, DELETE /v1/{id}/likers/me, GET /v1/{id}/likers (limit),
 *                     GET /v1/{id}/sharers; POST /v1/actions/share ({"news_id"} re-shares an item,
 *                     {"document_id"} posts a library document to the feed)
 *  /user_posts        POST /v2 ({"text","document_ids"}), DELETE /v1/{post id} (the caller's status posts)
 *  /group_user_posts  DELETE /v1/{post id} (the caller's posts in groups)
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NewsItemsHandler extends FeedHandler {

    private final String resource;

    public NewsItemsHandler(ApiState state, LibraryState library, String resource) {
        super(state, library, "/" + resource);
        this.resource = resource;
    }

    @Override
    protected void handle(Call call) throws IOException {
        String me = me(call);
        List<String> path = call.path;
        String method = call.method;
        switch (resource) {
            case "news_items":
                if (path.size() == 1 && path.get(0).equals("v2") && method.equals("GET")) {
                    if (!me.equals(call.query.get("profile_id"))) {
                        throw forbidden();
                    }
                    List<JsonElement> items = new ArrayList<>();
                    for (FeedState.NewsItem item : feed.feedOf(me)) {
                        items.add(newsItemView(call, item, me));
                    }
                    page(call, items);
                } else if (path.size() == 2 && path.get(0).equals("v2") && method.equals("GET")) {
                    sendJson(call, 200, newsItemView(call, item(path.get(1)), me));
                } else if (path.size() == 3 && path.get(0).equals("v1") && path.get(1).equals("actions")
                        && path.get(2).equals("share") && method.equals("POST")) {
                    share(call, me);
                } else if (path.size() >= 3 && path.get(0).equals("v1")) {
                    FeedState.NewsItem item = item(path.get(1));
                    String what = path.get(2);
                    if (what.equals("likers") && path.size() == 3 && method.equals("POST")) {
                        synchronized (state) {
                            item.likers.add(me);
                        }
                        noContent(call);
                    } else if (what.equals("likers") && path.size() == 4 && path.get(3).equals("me") && method.equals("DELETE")) {
                        synchronized (state) {
                            if (!item.likers.remove(me)) {
                                throw notFound();
                            }
                        }
                        noContent(call);
                    } else if (what.equals("likers") && path.size() == 3 && method.equals("GET")) {
                        List<String> likers;
                        synchronized (state) {
                            likers = new ArrayList<>(item.likers);
                        }
                        if (call.query.containsKey("limit")) {
                            likers = likers.subList(0, Math.min(likers.size(), Integer.parseInt(call.query.get("limit"))));
                        }
                        sendJson(call, 200, profilesView(call, likers));
                    } else if (what.equals("sharers") && path.size() == 3 && method.equals("GET")) {
                        synchronized (state) {
                            sendJson(call, 200, profilesView(call, new ArrayList<>(item.sharers)));
                        }
                    } else {
                        throw notFound();
                    }
                } else {
                    throw notFound();
                }
                break;
            case "user_posts":
                if (path.size() == 1 && path.get(0).equals("v2") && method.equals("POST")) {
                    JsonObject body = call.json().getAsJsonObject();
                    String text = FeedState.string(body, "text");
                    if (text == null || text.trim().isEmpty()) {
                        throw ApiError.message(422, "A post needs a text");
                    }
                    JsonArray documents = new JsonArray();
                    if (body.has("document_ids")) {
                        for (JsonElement id : body.getAsJsonArray("document_ids")) {
                            documents.add(documentView(libraryDocument(me, id.getAsString())));
                        }
                    }
                    sendJson(call, 201, newsItemView(call, feed.addUserPost(me, text, documents), me));
                } else if (path.size() == 2 && path.get(0).equals("v1") && method.equals("DELETE")) {
                    delete(call, me, path.get(1), "new-status");
                } else {
                    throw notFound();
                }
                break;
            case "group_user_posts":
                if (path.size() == 2 && path.get(0).equals("v1") && method.equals("DELETE")) {
                    delete(call, me, path.get(1), "group-status-posted");
                } else {
                    throw notFound();
                }
                break;
            default:
                throw notFound();
        }
    }

    private FeedState.NewsItem item(String id) {
        FeedState.NewsItem item = feed.newsItem(id);
        if (item == null) {
            throw notFound();
        }
        return item;
    }

    private void share(Call call, String me) throws IOException {
        JsonObject body = call.json().getAsJsonObject();
        String newsId = FeedState.string(body, "news_id");
        String documentId = FeedState.string(body, "document_id");
        if (newsId != null) {
            FeedState.NewsItem item = item(newsId);
            synchronized (state) {
                if (item.sourceProfileId.equals(me)) {
                    throw ApiError.message(422, "Own items are not shared");
                }
                if (!item.sharers.contains(me)) {
                    item.sharers.add(me);
                }
            }
            noContent(call);
        } else if (documentId != null) {
            JsonObject content = new JsonObject();
            content.addProperty("type", "posted-pub");
            content.addProperty("total_count", 1);
            JsonArray documents = new JsonArray();
            documents.add(documentView(libraryDocument(me, documentId)));
            content.add("documents", documents);
            feed.addNewsItem(me, content);
            noContent(call);
        } else {
            throw ApiError.message(422, "Nothing to share");
        }
    }

    /** A document of the caller's library or of a group of theirs; 422 otherwise. */
    private JsonObject libraryDocument(String me, String id) {
        synchronized (library) {
            JsonObject document = library.documents.get(id);
            if (document != null) {
                String groupId = FeedState.string(document, "group_id");
                List<String> members = groupId == null ? null : library.groupMembers.get(groupId);
                if (groupId == null ? me.equals(FeedState.string(document, "owner")) : members != null && members.contains(me)) {
                    return document.deepCopy();
                }
            }
        }
        throw ApiError.message(422, "No such document in your library: " + id);
    }

    /** Deletes the caller's own post (by the post's id) with its news item and the item's comments. */
    private void delete(Call call, String me, String postId, String type) throws IOException {
        synchronized (state) {
            FeedState.NewsItem found = null;
            for (FeedState.NewsItem item : feed.newsItems) {
                JsonObject post = item.content.getAsJsonObject("post");
                if (type.equals(FeedState.string(item.content, "type")) && post != null && postId.equals(FeedState.string(post, "id"))) {
                    found = item;
                }
            }
            if (found == null) {
                throw notFound();
            }
            if (!found.sourceProfileId.equals(me)) {
                throw forbidden();
            }
            String itemId = found.id;
            feed.newsItems.remove(found);
            feed.comments.values().removeIf(comment -> comment.newsItemId.equals(itemId));
        }
        noContent(call);
    }
}

/*
 * Stand-in for the app's web API server (not to be had): the base of the social handlers
 * (NewsItemsHandler, CommentsHandler, FollowersHandler, RecommendationsHandler). It shows the
 * FeedState's news items, comments and profiles as the API does, as the calling user sees them,
 * and pages lists with a Link rel="next".
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

public abstract class FeedHandler extends ApiHandler {

    protected final FeedState feed;
    protected final LibraryState library;

    protected FeedHandler(ApiState state, LibraryState library, String prefix) {
        super(state, prefix);
        this.feed = FeedState.of(state);
        this.library = library;
    }

    /**
     * A profile as others see it in the feed: id, names, the name of its institution (empty when
     * it gave none), photos (the default one when it has none), link.
     */
    protected JsonObject profileView(Call call, String profileId) {
        ApiState.Account account = state.accountById(profileId);
        if (account == null) {
            throw notFound();
        }
        JsonObject view = new JsonObject();
        view.addProperty("id", account.profileId);
        view.add("first_name", account.profile.get("first_name"));
        view.add("last_name", account.profile.get("last_name"));
        JsonElement details = account.profile.get("institution_details");
        String institution = details != null && details.isJsonObject() ? FeedState.string(details.getAsJsonObject(), "name") : null;
        view.addProperty("institution", institution == null ? "" : institution);
        JsonArray photos = account.profile.getAsJsonArray("photos").deepCopy();
        if (photos.size() == 0) {
            JsonObject photo = new JsonObject();
            photo.addProperty("url", call.base() + "/photos/" + PhotosHandler.DEFAULT_PHOTO);
            photo.addProperty("original", true);
            photos.add(photo);
        }
        view.add("photos", photos);
        view.addProperty("link", call.base() + "/profiles/" + account.profileId);
        return view;
    }

    protected JsonArray profilesView(Call call, Iterable<String> profileIds) {
        JsonArray profiles = new JsonArray();
        for (String id : profileIds) {
            profiles.add(profileView(call, id));
        }
        return profiles;
    }

    /** The news item as the caller sees it: its likes, shares and the latest two comments. */
    protected JsonObject newsItemView(Call call, FeedState.NewsItem item, String me) {
        synchronized (state) {
            JsonObject view = new JsonObject();
            view.addProperty("id", item.id);
            view.addProperty("sharable", !item.sourceProfileId.equals(me));
            view.addProperty("created", item.created);
            JsonObject source = new JsonObject();
            source.addProperty("type", "profile");
            source.add("profile", profileView(call, item.sourceProfileId));
            view.add("source", source);
            JsonObject content = item.content.deepCopy();
            if (content.has("followings")) {
                JsonArray followings = new JsonArray();
                for (JsonElement followed : content.getAsJsonArray("followings")) {
                    followings.add(profileView(call, FeedState.string(followed.getAsJsonObject(), "id")));
                }
                content.add("followings", followings);
            }
            view.add("content", content);

            JsonObject like = new JsonObject();
            like.addProperty("total_count", item.likers.size());
            like.addProperty("liked_by_me", item.likers.contains(me));
            view.add("like", like);

            JsonObject share = new JsonObject();
            share.addProperty("total_count", item.sharers.size());
            share.addProperty("shared_by_me", item.sharers.contains(me));
            if (!item.sharers.isEmpty()) {
                share.add("originating_sharer_profile", profileView(call, item.sharers.get(0)));
            }
            share.add("most_recent_sharer_profiles", profilesView(call,
                    item.sharers.subList(Math.max(0, item.sharers.size() - 3), item.sharers.size())));
            view.add("share", share);

            List<FeedState.Comment> comments = feed.commentsOf(item.id);
            JsonArray latest = new JsonArray();
            for (FeedState.Comment comment : comments.subList(Math.max(0, comments.size() - 2), comments.size())) {
                latest.add(commentView(call, comment, true));
            }
            JsonObject expanded = new JsonObject();
            expanded.add("latest", latest);
            expanded.addProperty("total_count", comments.size());
            view.add("comments", expanded);
            return view;
        }
    }

    /** A comment; with its author's profile for the lists, without it as the answer to a write. */
    protected JsonObject commentView(Call call, FeedState.Comment comment, boolean withProfile) {
        JsonObject view = new JsonObject();
        view.addProperty("id", comment.id);
        view.addProperty("news_item_id", comment.newsItemId);
        view.addProperty("profile_id", comment.profileId);
        view.addProperty("text", comment.text);
        view.addProperty("created", comment.created);
        view.addProperty("last_modified", comment.lastModified);
        FeedState.NewsItem item = feed.newsItem(comment.newsItemId);
        view.addProperty("news_item_owner", item != null && item.sourceProfileId.equals(comment.profileId));
        view.add("tagged_users", profilesView(call, comment.taggedUsers));
        if (withProfile) {
            view.add("profile", profileView(call, comment.profileId));
        }
        return view;
    }

    /** A library document as the feed shows a referenced document. */
    protected static JsonObject documentView(JsonObject document) {
        JsonObject view = new JsonObject();
        for (String name : new String[] {"id", "title", "type", "source", "year", "authors", "abstract"}) {
            if (document.has(name)) {
                view.add(name, document.get(name));
            }
        }
        JsonElement identifiers = document.get("identifiers");
        if (identifiers != null && identifiers.isJsonObject() && identifiers.getAsJsonObject().has("doi")) {
            view.add("doi", identifiers.getAsJsonObject().get("doi"));
        }
        return view;
    }

    protected static void noContent(Call call) throws IOException {
        send(call.exchange, 204, "application/json", new byte[0]);
    }

    protected static ApiError forbidden() {
        return ApiError.message(403, "Not yours");
    }
}

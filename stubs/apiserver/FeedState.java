/*
 * Stand-in for the app's web API server (not to be had): the in-memory state of the social
 * resources - news items with their likes, shares and comments, follows, and the catalogue the
 * recommendations come from, with the feedback given on them. One per ApiState (FeedState.of), so
 * ApiServer registers the feed handlers without holding it. Callers lock on the ApiState, as the
 * other handlers do.
 */
package apiserver;

import com.evmetor.sdk.util.DateUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class FeedState {

    /** A news item: who it comes from, its content (JSON as the API shows it) and what people did with it. */
    public static class NewsItem {
        public final String id;
        public final String sourceProfileId;
        public final JsonObject content;
        public final String created;
        public final Set<String> likers = new LinkedHashSet<>();
        public final List<String> sharers = new ArrayList<>();

        NewsItem(String id, String sourceProfileId, JsonObject content, String created) {
            this.id = id;
            this.sourceProfileId = sourceProfileId;
            this.content = content;
            this.created = created;
        }
    }

    public static class Comment {
        public final String id;
        public final String newsItemId;
        public final String profileId;
        public final String created;
        public String lastModified;
        public String text;
        public List<String> taggedUsers = new ArrayList<>();

        Comment(String id, String newsItemId, String profileId, String text, String created) {
            this.id = id;
            this.newsItemId = newsItemId;
            this.profileId = profileId;
            this.text = text;
            this.created = created;
            this.lastModified = created;
        }
    }

    public static class Follow {
        public final String id;
        public final String followerId;
        public final String followedId;

        Follow(String id, String followerId, String followedId) {
            this.id = id;
            this.followerId = followerId;
            this.followedId = followedId;
        }
    }

    /** A recommendation handed out: to whom, which catalogue document. */
    public static class Trace {
        public final String profileId;
        public final String documentId;

        Trace(String profileId, String documentId) {
            this.profileId = profileId;
            this.documentId = documentId;
        }
    }

    /** What a user told about a recommendation. */
    public static class Feedback {
        public final String trace;
        public final int position;
        public final String userAction;
        public final int carousel;

        Feedback(String trace, int position, String userAction, int carousel) {
            this.trace = trace;
            this.position = position;
            this.userAction = userAction;
            this.carousel = carousel;
        }
    }

    private static final Map<ApiState, FeedState> FEEDS = new WeakHashMap<>();

    public static FeedState of(ApiState state) {
        synchronized (FEEDS) {
            FeedState feed = FEEDS.get(state);
            if (feed == null) {
                feed = new FeedState(state);
                FEEDS.put(state, feed);
            }
            return feed;
        }
    }

    public final ApiState state;
    /** Newest first. */
    public final List<NewsItem> newsItems = new ArrayList<>();
    public final Map<String, Comment> comments = new LinkedHashMap<>();
    public final List<Follow> follows = new ArrayList<>();
    /** Catalogue documents (id, title, type, source, year, authors, identifiers, abstract). */
    public final Map<String, JsonObject> catalogue = new LinkedHashMap<>();
    public final Map<String, Trace> traces = new LinkedHashMap<>();
    public final List<Feedback> feedback = new ArrayList<>();

    private FeedState(ApiState state) {
        this.state = state;
    }

    /** Adds a news item from the profile, newest first. */
    public NewsItem addNewsItem(String sourceProfileId, JsonObject content) {
        synchronized (state) {
            NewsItem item = new NewsItem(state.newId(), sourceProfileId, content,
                    DateUtils.formatEvmetorApiTimestamp(new Date()));
            newsItems.add(0, item);
            return item;
        }
    }

    /** A status post with references to documents (each as a recommended-document JSON). */
    public NewsItem addUserPost(String profileId, String text, JsonArray documents) {
        JsonObject post = new JsonObject();
        post.addProperty("id", state.newId());
        post.addProperty("text", text);
        post.addProperty("poster_id", profileId);
        post.add("documents", documents);
        JsonObject content = new JsonObject();
        content.addProperty("type", "new-status");
        content.add("post", post);
        return addNewsItem(profileId, content);
    }

    public NewsItem newsItem(String id) {
        synchronized (state) {
            for (NewsItem item : newsItems) {
                if (item.id.equals(id)) {
                    return item;
                }
            }
            return null;
        }
    }

    /** The items a profile's feed shows: its own and those of the profiles it follows, newest first. */
    public List<NewsItem> feedOf(String profileId) {
        synchronized (state) {
            Set<String> sources = new LinkedHashSet<>();
            sources.add(profileId);
            for (Follow follow : follows) {
                if (follow.followerId.equals(profileId)) {
                    sources.add(follow.followedId);
                }
            }
            List<NewsItem> feed = new ArrayList<>();
            for (NewsItem item : newsItems) {
                if (sources.contains(item.sourceProfileId)) {
                    feed.add(item);
                }
            }
            return feed;
        }
    }

    public List<Comment> commentsOf(String newsItemId) {
        synchronized (state) {
            List<Comment> result = new ArrayList<>();
            for (Comment comment : comments.values()) {
                if (comment.newsItemId.equals(newsItemId)) {
                    result.add(comment);
                }
            }
            return result;
        }
    }

    public Comment addComment(String newsItemId, String profileId, String text) {
        synchronized (state) {
            Comment comment = new Comment(state.newId(), newsItemId, profileId, text,
                    DateUtils.formatEvmetorApiTimestamp(new Date()));
            comments.put(comment.id, comment);
            return comment;
        }
    }

    /**
     * Follows the profile; the follower's feed gets a new-connection item (its followings hold the
     * profiles' ids, shown as the profiles when the item is), or the follower's newest item gets
     * the profile when it is one.
     */
    public Follow follow(String followerId, String followedId) {
        synchronized (state) {
            for (Follow follow : follows) {
                if (follow.followerId.equals(followerId) && follow.followedId.equals(followedId)) {
                    return follow;
                }
            }
            Follow follow = new Follow(state.newId(), followerId, followedId);
            follows.add(follow);
            JsonObject followed = new JsonObject();
            followed.addProperty("id", followedId);
            // follows in a row go into one item: the follower's newest, when it tells of new connections
            for (NewsItem item : newsItems) {
                if (item.sourceProfileId.equals(followerId)) {
                    if ("new-follower".equals(string(item.content, "type"))) {
                        item.content.getAsJsonArray("followings").add(followed);
                        item.content.addProperty("total_count", item.content.getAsJsonArray("followings").size());
                        return follow;
                    }
                    break;
                }
            }
            JsonObject content = new JsonObject();
            content.addProperty("type", "new-follower");
            content.addProperty("total_count", 1);
            JsonArray followings = new JsonArray();
            followings.add(followed);
            content.add("followings", followings);
            addNewsItem(followerId, content);
            return follow;
        }
    }

    /** Adds a document to the catalogue the recommendations are drawn from; returns its id. */
    public String addCatalogueDocument(JsonObject document) {
        synchronized (state) {
            String id = state.newId();
            document.addProperty("id", id);
            catalogue.put(id, document);
            return id;
        }
    }

    /** Hands out a trace for recommending the catalogue document to the profile. */
    public String trace(String profileId, String documentId) {
        synchronized (state) {
            String trace = state.newId();
            traces.put(trace, new Trace(profileId, documentId));
            return trace;
        }
    }

    public void addFeedback(String trace, int position, String userAction, int carousel) {
        synchronized (state) {
            feedback.add(new Feedback(trace, position, userAction, carousel));
        }
    }

    static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}

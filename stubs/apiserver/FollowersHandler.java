/*
 * Stand-in for the app's web API server (not to be had): who follows whom (FeedState).
 *  /followers  GET (follower, followed: either narrows the list), POST ({"followed"}: the caller
 *              follows that profile), DELETE /{id} (the caller's own follow)
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

public class FollowersHandler extends FeedHandler {

    public FollowersHandler(ApiState state, LibraryState library) {
        super(state, library, "/followers");
    }

    @Override
    protected void handle(Call call) throws IOException {
        String me = me(call);
        if (call.path.isEmpty() && call.method.equals("GET")) {
            String follower = call.query.get("follower");
            String followed = call.query.get("followed");
            JsonArray follows = new JsonArray();
            synchronized (state) {
                for (FeedState.Follow follow : feed.follows) {
                    if ((follower == null || follower.equals(follow.followerId))
                            && (followed == null || followed.equals(follow.followedId))) {
                        follows.add(view(follow));
                    }
                }
            }
            sendJson(call, 200, follows);
        } else if (call.path.isEmpty() && call.method.equals("POST")) {
            String followed = FeedState.string(call.json().getAsJsonObject(), "followed");
            if (followed == null || followed.equals(me)) {
                throw ApiError.message(422, "Cannot follow that profile");
            }
            if (state.accountById(followed) == null) {
                throw notFound();
            }
            sendJson(call, 201, view(feed.follow(me, followed)));
        } else if (call.path.size() == 1 && call.method.equals("DELETE")) {
            synchronized (state) {
                FeedState.Follow found = null;
                for (FeedState.Follow follow : feed.follows) {
                    if (follow.id.equals(call.path.get(0))) {
                        found = follow;
                    }
                }
                if (found == null) {
                    throw notFound();
                }
                if (!found.followerId.equals(me)) {
                    throw forbidden();
                }
                feed.follows.remove(found);
            }
            noContent(call);
        } else {
            throw notFound();
        }
    }

    private static JsonObject view(FeedState.Follow follow) {
        JsonObject view = new JsonObject();
        view.addProperty("id", follow.id);
        view.addProperty("follower_id", follow.followerId);
        view.addProperty("followed_id", follow.followedId);
        view.addProperty("status", "following");
        return view;
    }
}

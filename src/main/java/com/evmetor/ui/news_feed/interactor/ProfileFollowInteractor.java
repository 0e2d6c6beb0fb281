/*
 * Follows or unfollows a profile on the server according to a boolean. Following is a single post
 * request. Unfollowing first asks FollowRelationshipResolverInteractor for the existing follow
 * records and then deletes the first one by its follow id, so the lookup must run before the
 * delete.
 */
package com.evmetor.ui.news_feed.interactor;

import android.content.Context;

import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.ui.news_feed.model.Follow;

import java.util.List;

public class ProfileFollowInteractor extends Interactor<ProfileFollowInteractor.Params, Void> {

    public static class Params {
        public final String followedProfileId;
        public final boolean followValue;

        public Params(String followedProfileId, boolean followValue) {
            this.followedProfileId = followedProfileId;
            this.followValue = followValue;
        }
    }

    private final RequestsFactoryEx requestsFactory;
    /**
     * The resolver is passed in, so its cached current profile is reused across calls.
     */
    private final FollowRelationshipResolverInteractor followRelationshipResolver;

    public ProfileFollowInteractor(Context context, RequestsFactoryEx requestsFactory,
        FollowRelationshipResolverInteractor followRelationshipResolver) {

        super(context);
        this.requestsFactory = requestsFactory;
        this.followRelationshipResolver = followRelationshipResolver;
    }

    @Override
    public Void doExecuteBlocking(Params param) throws Exception {
        if (param.followValue) {
            follow(param.followedProfileId);
        } else {
            unfollow(param.followedProfileId);
        }
        return null;
    }

    private void follow(String followedProfileId) {
        requestsFactory.newPostFollowerRequest(followedProfileId).run();
    }

    private void unfollow(String followedProfileId) throws Exception {
        // Looks up the follow record, because the delete request takes a follow id, not a profile
        // id.
        List<Follow> result =
                followRelationshipResolver.executeBlocking(followedProfileId).follows;
        // No record means there is nothing to unfollow. Throwing here stops before any delete
        // request is sent and reaches the caller through the throws clause of doExecuteBlocking.
        if (result.isEmpty()) {
            throw new IllegalStateException("Cannot delete follow " + followedProfileId + " because profile is not being followed.");
        }
        // Only the first record is deleted; if several exist for the pair, the rest remain.
        requestsFactory.newDeleteFollowersRequest(result.get(0).id).run();
    }
}

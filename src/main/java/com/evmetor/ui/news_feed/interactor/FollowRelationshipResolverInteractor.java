/*
 * Asks the server which follow records link the current user to one given profile and returns them
 * together with the current user's profile. The current profile is read from the content provider
 * on the first call and cached in the instance. Later calls reuse it, so one instance always
 * answers for the same follower.
 */
package com.evmetor.ui.news_feed.interactor;

import android.content.Context;

import com.evmetor.content.ProfileLoader;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.model.Follow;

import java.util.List;

public class FollowRelationshipResolverInteractor extends Interactor<String, FollowRelationshipResolverInteractor.Result> {

    /**
     * Pairs the follower's profile with the follow records found. ProfileFollowInteractor treats
     * an empty list as not following.
     */
    public static class Result {
        public final Profile follower;
        public final List<Follow> follows;

        public Result(Profile follower, List<Follow> follows) {
            this.follower = follower;
            this.follows = follows;
        }
    }

    private final RequestsFactoryEx requestsFactory;
    /**
     * Loaded lazily on the first call and kept for the life of this instance.
     */
    private Profile currentProfile;

    public FollowRelationshipResolverInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context);
        this.requestsFactory = requestsFactory;
    }

    /**
     * Loads the follow relationships between the current user and the given profile.
     * @param followedProfileId The profile being followed.
     * @return The current user's profile and its follows of followedProfileId.
     */
    @Override
    public Result doExecuteBlocking(String followedProfileId) {
        if (currentProfile == null) {
            currentProfile = ProfileLoader.loadProfile(getContext().getContentResolver(), EvmetorContentProvider.PROFILE_ME_CONTENT_URI);
        }
        // The request is keyed by both ids, so the list holds only the current user's follows of
        // followedProfileId.
        List<Follow> result = requestsFactory.newGetFollowersRequest(currentProfile.id, followedProfileId).run().resource;
        return new Result(currentProfile, result);
    }
}

/*
 * Handles follow and unfollow actions and follow-state lookup for profiles in a connections list,
 * turning asynchronous interactor results into changes on the shared FollowableProfile objects
 * followed by view callbacks. The constructor builds one relationship resolver and hands that same
 * instance to the follow interactor. Each action first puts the profile into a transient state
 * (CHANGING or BEING_RESOLVED) and then sets a final state in the callback. The presenter changes
 * the passed profile objects in place, and the view redraws from them.
 */
package com.evmetor.ui.news_feed.connections;

import android.app.Activity;
import android.os.Bundle;

import com.evmetor.EvmetorApplication;
import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.ui.news_feed.comments.CommentPresenterImpl;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item.FollowableProfile;
import com.evmetor.ui.news_feed.interactor.FollowRelationshipResolverInteractor;
import com.evmetor.ui.news_feed.interactor.ProfileFollowInteractor;
import com.evmetor.ui.news_feed.sharers_likers.FollowableProfilePresenter;

public class ConnectionsPresenterImpl implements FollowableProfilePresenter {
    private final static String logTag = CommentPresenterImpl.class.getName();

    private final FollowRelationshipResolverInteractor followRelationshipResolverInteractor;
    private final ProfileFollowInteractor profileFollowInteractor;
    private final View view;


    public ConnectionsPresenterImpl(Activity activity, View view, RequestsFactoryEx requestsFactoryEx) {
        this.view = view;

        this.followRelationshipResolverInteractor = new FollowRelationshipResolverInteractor(activity, requestsFactoryEx);
        // The follow interactor is given the resolver built on the line above, so the resolver has
        // to be constructed first.
        this.profileFollowInteractor = new ProfileFollowInteractor(activity, requestsFactoryEx, followRelationshipResolverInteractor);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState, FeedItem extra) {
    }

    /**
     * Optimistic follow toggle: the row is redrawn as pending before the request, and the callback
     * either commits the requested state or restores the old one.
     */
    @Override
    public void onFollowProfileClicked(final FeedItem feedItem, final FollowableProfile followableProfile, final boolean follow, final int position) {
        // Captured before it is overwritten so onFailure can put back exactly what the row showed.
        // For example, NOT_FOLLOWING becomes CHANGING and then returns to NOT_FOLLOWING on error.
        final FollowableProfile.FollowState previousStatus = followableProfile.getIsFollowedByMeStatus();

        // Set before the view call so the view draws the pending state while the request runs.
        followableProfile.setIsFollowedByMeStatus(FollowableProfile.FollowState.CHANGING);
        view.showProfileBeingFollowed(feedItem, followableProfile);

        profileFollowInteractor.execute(new ProfileFollowInteractor.Params(followableProfile.getProfile().id, follow), new Interactor.Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
                // Logged only on success, with the list position the caller passed in, so failed
                // attempts are not counted.
                EvmetorApplication.getEventsLogger().logFeedFollowUnfollowClicked(feedItem.newsItem, position);

                // The final state comes from the requested follow flag, not from a fresh server
                // query: follow=true gives FOLLOWING and follow=false gives NOT_FOLLOWING.
                followableProfile.setIsFollowedByMeStatus(follow ? FollowableProfile.FollowState.FOLLOWING : FollowableProfile.FollowState.NOT_FOLLOWING);
                view.showProfileFollowSuccess(feedItem, followableProfile);
            }

            @Override
            public void onFailure(Exception e) {
                followableProfile.setIsFollowedByMeStatus(previousStatus);
                view.showProfileFollowError(feedItem, followableProfile);
            }
        });
    }

    /**
     * Marks the profile BEING_RESOLVED, asks the resolver about the relationship, and on success
     * reports the resolved state to the view.
     */
    @Override
    public void resolveFollowRelationship(final FollowableProfile followableProfile) {
        followableProfile.setIsFollowedByMeStatus(FollowableProfile.FollowState.BEING_RESOLVED);

        followRelationshipResolverInteractor.execute(followableProfile.getProfile().id, new Interactor.Callback<FollowRelationshipResolverInteractor.Result>() {
            @Override
            public void onSuccess(FollowRelationshipResolverInteractor.Result value) {
                // If the follower id in the result equals this profile's id, the profile is the
                // follower itself and becomes NOT_FOLLOWABLE instead of followed or unfollowed.
                if (value.follower.id.equals(followableProfile.getProfile().id)) {
                    followableProfile.setIsFollowedByMeStatus(FollowableProfile.FollowState.NOT_FOLLOWABLE);

                } else {
                    // A non-empty follows list means FOLLOWING, and an empty list means
                    // NOT_FOLLOWING.
                    followableProfile.setIsFollowedByMeStatus(!value.follows.isEmpty() ? FollowableProfile.FollowState.FOLLOWING : FollowableProfile.FollowState.NOT_FOLLOWING);
                }

                view.onFollowRelationsShipResolved(followableProfile.getProfile(), followableProfile.getIsFollowedByMeStatus());
            }

            @Override
            public void onFailure(Exception e) {
                // On failure the state becomes UNKNOWN, and no view callback is made from this
                // branch.
                followableProfile.setIsFollowedByMeStatus(FollowableProfile.FollowState.UNKNOWN);
            }
        });
    }
}

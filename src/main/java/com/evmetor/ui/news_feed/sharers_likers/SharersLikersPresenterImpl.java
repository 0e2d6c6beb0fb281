/*
 * Loads the sharers or likers of one feed item, chosen once by type, and drives follow and
 * unfollow per profile. Each follow action first writes a transitional FollowState onto the
 * FollowableProfile and shows it, then runs an interactor whose callback writes the final state
 * and reports it to the View. One FollowRelationshipResolverInteractor instance is both called
 * directly to resolve relationships and handed to ProfileFollowInteractor.
 */
package com.evmetor.ui.news_feed.sharers_likers;

import android.app.Activity;
import android.os.Bundle;

import com.evmetor.EvmetorApplication;
import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.comments.CommentPresenterImpl;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item.FollowableProfile;
import com.evmetor.ui.news_feed.interactor.FollowRelationshipResolverInteractor;
import com.evmetor.ui.news_feed.interactor.GetLikersInteractor;
import com.evmetor.ui.news_feed.interactor.GetSharersInteractor;
import com.evmetor.ui.news_feed.interactor.ProfileFollowInteractor;

import java.util.List;

public class SharersLikersPresenterImpl implements FollowableProfilePresenter {

    /////////////////////////////////////////// CONSTANTS //////////////////////////////////////////
	private static final String TAG = CommentPresenterImpl.class.getName();

	//////////////////////////////////////// FIELDS ////////////////////////////////////////////////
    private final View view;
	/**
	 * Both list interactors are always created, but onActivityCreated runs only the one that
	 * matches type.
	 */
	private final GetSharersInteractor sharersInteractor;
	private final GetLikersInteractor likersInteractor;
	private final FollowRelationshipResolverInteractor relationshipResolver;
	private final ProfileFollowInteractor profileFollowInteractor;

    private final String type;
    /**
     * Set in onActivityCreated; the follow callbacks use the feed item passed to them instead.
     */
    private FeedItem feedItem;


	public SharersLikersPresenterImpl(Activity activity, View sharersLikersView,
	                                  RequestsFactoryEx requestsFactory, String type) {
		this.view = sharersLikersView;
		sharersInteractor = new GetSharersInteractor(activity, requestsFactory);
		likersInteractor = new GetLikersInteractor(activity, requestsFactory);
		relationshipResolver = new FollowRelationshipResolverInteractor(activity, requestsFactory);
		// The follow interactor receives the same resolver instance that resolveFollowRelationship
		// uses.
		profileFollowInteractor = new ProfileFollowInteractor(activity, requestsFactory, relationshipResolver);
        this.type = type;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState, FeedItem feedItem) {
        this.feedItem = feedItem;
        // type must be KEY_TYPE_SHARERS or KEY_TYPE_LIKERS; any other value throws, as it does in
        // the fragment.
        switch (type) {
            case SharersLikersActivity.KEY_TYPE_SHARERS : loadSharers(feedItem);
                break;
            case SharersLikersActivity.KEY_TYPE_LIKERS : loadLikers(feedItem);
                break;
            default:throw new RuntimeException("UNKNOWN Type (Not Sharer or Liker");
        }

	}

	@Override
	public void onFollowProfileClicked(final FeedItem feedItem, final FollowableProfile followableProfile,
	                                   final boolean follow, final int position) {
		// The state before the click is kept for rollback: NOT_FOLLOWING goes to CHANGING, then to
		// FOLLOWING on a successful follow, or back to NOT_FOLLOWING if the request fails.
		final FollowableProfile.FollowState previousState = followableProfile.getIsFollowedByMeStatus();
        followableProfile.setIsFollowedByMeStatus(FollowableProfile.FollowState.CHANGING);
		view.showProfileBeingFollowed(feedItem, followableProfile);
		profileFollowInteractor.execute(new ProfileFollowInteractor.Params(followableProfile.getProfile().id, follow),
				new Interactor.Callback<Void>() {
					@Override
					public void onSuccess(Void result) {

						// Analytics
						EvmetorApplication.getEventsLogger().logFeedFollowUnfollowClicked(feedItem.newsItem, position);

                        // The final state comes from the requested action, since the result is
                        // Void: follow true gives FOLLOWING, false gives NOT_FOLLOWING.
                        followableProfile.setIsFollowedByMeStatus(follow ? FollowableProfile.FollowState.FOLLOWING :
                                FollowableProfile.FollowState.NOT_FOLLOWING);
						view.showProfileFollowSuccess(feedItem, followableProfile);

					}

					@Override
					public void onFailure(Exception ex) {
                        followableProfile.setIsFollowedByMeStatus(previousState);
						view.showProfileFollowError(feedItem, followableProfile);
					}
				});
	}

	@Override
	public void resolveFollowRelationship(final FollowableProfile followableProfile) {
		// BEING_RESOLVED is written to the profile but not sent to the view; only the final state
		// is reported.
		followableProfile.setIsFollowedByMeStatus(FollowableProfile.FollowState.BEING_RESOLVED);
		relationshipResolver.execute(followableProfile.getProfile().id,
				new Interactor.Callback<FollowRelationshipResolverInteractor.Result>() {
					@Override
					public void onSuccess(FollowRelationshipResolverInteractor.Result result) {
						// A follower id equal to the profile's own id gives NOT_FOLLOWABLE;
						// otherwise an empty follows list gives NOT_FOLLOWING and any entry gives
						// FOLLOWING.
						if (result.follower.id.equals(followableProfile.getProfile().id)) {
                            followableProfile.setIsFollowedByMeStatus(FollowableProfile.FollowState.NOT_FOLLOWABLE);
						} else {
                            followableProfile.setIsFollowedByMeStatus(result.follows.isEmpty() ?
											FollowableProfile.FollowState.NOT_FOLLOWING :
											FollowableProfile.FollowState.FOLLOWING);
						}

						view.onFollowRelationsShipResolved(followableProfile.getProfile(), followableProfile.getIsFollowedByMeStatus());
					}

					@Override
					public void onFailure(Exception ex) {
                        // On failure the state becomes UNKNOWN and the view is not called, so the
                        // adapter keeps whatever it last showed.
                        followableProfile.setIsFollowedByMeStatus(FollowableProfile.FollowState.UNKNOWN);
					}
				});
	}

    /**
     * loadSharers and loadLikers differ only in the interactor and its params; both send success
     * to view.updateProfiles and failure to showServerError with the feed item.
     */
    private void loadSharers(final FeedItem feedItem) {
        sharersInteractor.execute(new GetSharersInteractor.GetSharersInteractorParams(feedItem.getId()),
                new Interactor.Callback<List<Profile>>() {
                    @Override
                    public void onSuccess(List<Profile> profiles) {
                        onProfilesLoaded(profiles);
                    }

                    public void onProfilesLoaded(List<Profile> profiles) {
                        showProfiles(profiles);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        view.showServerError(feedItem);
                    }
                });
    }

    /**
     * Single route from both lists into the view.
     */
    private void showProfiles(List<Profile> sharers) {
        view.updateProfiles(sharers);
    }

    private void loadLikers(final FeedItem feedItem) {
        likersInteractor.execute(new GetLikersInteractor.GetLikersInteractorParams(feedItem.getId()),
                new Interactor.Callback<List<Profile>>() {
                    @Override
                    public void onSuccess(List<Profile> profiles) {
                        onProfilesLoaded(profiles);
                    }

                    public void onProfilesLoaded(List<Profile> profiles) {
                        showProfiles(profiles);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        view.showServerError(feedItem);
                    }
                });
    }
}

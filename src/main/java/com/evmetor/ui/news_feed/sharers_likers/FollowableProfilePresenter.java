/*
 * Contract between the sharers/likers screen and its presenter: the presenter loads the profiles
 * for a feed item and runs follow actions, while View receives the profile list, per-profile
 * follow states and errors.
 */
package com.evmetor.ui.news_feed.sharers_likers;

import android.os.Bundle;

import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item.FollowableProfile;

import java.util.List;

public interface FollowableProfilePresenter {

    public void onActivityCreated(Bundle savedInstanceState, FeedItem feedItem);

	/**
	 * profilePosition is the profile's place in the list; SharersLikersPresenterImpl uses it only
	 * in the analytics event.
	 */
	void onFollowProfileClicked(FeedItem newsItem, FollowableProfile followableProfile, boolean follow, int profilePosition);

	void resolveFollowRelationship(FollowableProfile followableProfile);

	public interface View {

		public void showProfileBeingFollowed(FeedItem feedItem, FollowableProfile followableProfile);

		public void showProfileFollowSuccess(FeedItem feedItem, FollowableProfile followableProfile);

		public void showProfileFollowError(FeedItem feedItem, FollowableProfile followableProfile);

		void onFollowRelationsShipResolved(Profile follower, FollowableProfile.FollowState status);

        void updateProfiles(List<Profile> sharers);

        void showServerError(FeedItem feedItem);
    }
}

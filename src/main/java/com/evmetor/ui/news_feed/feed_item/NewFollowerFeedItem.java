/*
 * Wraps a news item whose content carries a list of followings profiles, turning each of those
 * profiles into a FollowableProfile for the feed. An item is built either from a NewsItem or from
 * a Parcel. writeToParcel writes the base fields before the list, so the Parcel constructor reads
 * them back in that same order.
 */
package com.evmetor.ui.news_feed.feed_item;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.model.ContentNewFollower;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.SourceProfile;

import java.util.ArrayList;
import java.util.List;

public class NewFollowerFeedItem extends FeedItem<SourceProfile, ContentNewFollower> {

    public final List<FollowableProfile> followableProfiles;

    public NewFollowerFeedItem(NewsItem<SourceProfile, ContentNewFollower> newsItem) {
        super(newsItem);
        
        // The list is sized to the followings count so it needn't grow. An empty followings list
        // gives an empty list, and the profiles keep their order.
        followableProfiles = new ArrayList<FollowableProfile>(newsItem.content.followings.size());
        for (Profile profile : newsItem.content.followings) {
            followableProfiles.add(new FollowableProfile(profile));
        }
    }

    public NewFollowerFeedItem(Parcel in) {
        super(in);
        followableProfiles = in.readArrayList(FollowableProfile.class.getClassLoader());
    }

    @Override
    public FeedItemType getType() {
        return FeedItemType.NEW_FOLLOWER;
    }


    public static final Parcelable.Creator<NewFollowerFeedItem> CREATOR = new Parcelable.Creator<NewFollowerFeedItem>() {
        public NewFollowerFeedItem createFromParcel(Parcel in) {
            return new NewFollowerFeedItem(in);
        }

        public NewFollowerFeedItem[] newArray(int size) {
            return new NewFollowerFeedItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeList(followableProfiles);
    }
}

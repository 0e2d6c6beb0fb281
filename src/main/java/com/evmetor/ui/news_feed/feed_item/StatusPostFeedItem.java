/*
 * Feed entry of type STATUS_POST that wraps a profile-sourced news item with status content.
 * Unlike NewStatusFeedItem, it builds no Attachables and keeps all its state in the base class.
 */
package com.evmetor.ui.news_feed.feed_item;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.ui.news_feed.model.ContentNewStatus;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.SourceProfile;

public class StatusPostFeedItem extends FeedItem<SourceProfile, ContentNewStatus> {


    public StatusPostFeedItem(NewsItem<SourceProfile, ContentNewStatus> newsItem) {
        super(newsItem);
    }

    public StatusPostFeedItem(Parcel in) {
        super(in);
    }

    @Override
    public FeedItemType getType() {
        return FeedItemType.STATUS_POST;
    }

    /**
     * This static CREATOR is what lets the system rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<StatusPostFeedItem> CREATOR = new Parcelable.Creator<StatusPostFeedItem>() {
        public StatusPostFeedItem createFromParcel(Parcel in) {
            return new StatusPostFeedItem(in);
        }

        public StatusPostFeedItem[] newArray(int size) {
            return new StatusPostFeedItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the base fields are written, which matches the Parcel constructor, since it reads
        // nothing beyond super(in).
        super.writeToParcel(out, flags);
    }
}

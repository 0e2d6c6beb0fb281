/*
 * Feed item for an employment-update news item; it adds no state of its own, so it only reports
 * its type and relies on FeedItem for counts, like and share statuses and parceling.
 */
package com.evmetor.ui.news_feed.feed_item;

import android.os.Parcel;

import com.evmetor.ui.news_feed.model.ContentEmploymentUpdate;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.SourceProfile;

public class EmploymentUpdateFeedItem extends FeedItem<SourceProfile, ContentEmploymentUpdate> {

    public EmploymentUpdateFeedItem(NewsItem<SourceProfile, ContentEmploymentUpdate> newsItem) {
        super(newsItem);
    }

    public EmploymentUpdateFeedItem(Parcel in) {
        super(in);
    }

    @Override
    public FeedItemType getType() {
        return FeedItemType.EMPLOYMENT_UPDATE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Required by Parcelable so the system can recreate this exact class from a parcel.
     */
    public static final Creator<EmploymentUpdateFeedItem> CREATOR = new Creator<EmploymentUpdateFeedItem>() {
        @Override
        public EmploymentUpdateFeedItem createFromParcel(Parcel in) {
            return new EmploymentUpdateFeedItem(in);
        }

        @Override
        public EmploymentUpdateFeedItem[] newArray(int size) {
            return new EmploymentUpdateFeedItem[size];
        }
    };
}

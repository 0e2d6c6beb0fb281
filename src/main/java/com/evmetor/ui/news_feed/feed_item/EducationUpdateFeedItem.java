/*
 * Feed item for an education-update news item; it adds no state of its own, so it only reports its
 * type and relies on FeedItem for counts, like and share statuses and parceling.
 */
package com.evmetor.ui.news_feed.feed_item;

import android.os.Parcel;

import com.evmetor.ui.news_feed.model.ContentEducationUpdate;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.SourceProfile;

public class EducationUpdateFeedItem extends FeedItem<SourceProfile, ContentEducationUpdate> {

    public EducationUpdateFeedItem(NewsItem<SourceProfile, ContentEducationUpdate> newsItem) {
        super(newsItem);
    }

    public EducationUpdateFeedItem(Parcel in) {
        super(in);
    }

    @Override
    public FeedItemType getType() {
        return FeedItemType.EDUCATION_UPDATE;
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
    public static final Creator<EducationUpdateFeedItem> CREATOR = new Creator<EducationUpdateFeedItem>() {
        @Override
        public EducationUpdateFeedItem createFromParcel(Parcel in) {
            return new EducationUpdateFeedItem(in);
        }

        @Override
        public EducationUpdateFeedItem[] newArray(int size) {
            return new EducationUpdateFeedItem[size];
        }
    };
}

/*
 * Feed entry of type RSS that wraps a news item with an RSS source and RSS content. All of its
 * state lives in the base class, which does the Parcel writing and reading.
 */
package com.evmetor.ui.news_feed.feed_item;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.ui.news_feed.model.ContentRss;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.SourceRss;

public class RssFeedItem extends FeedItem<SourceRss, ContentRss> {

    public RssFeedItem(NewsItem<SourceRss, ContentRss> newsItem) {
        super(newsItem);
    }

    public RssFeedItem(Parcel in) {
        super(in);
    }

    @Override
    public FeedItemType getType() {
        return FeedItemType.RSS;
    }

    /**
     * Android looks up this static CREATOR field to rebuild RssFeedItem objects from a Parcel; it
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<RssFeedItem> CREATOR = new Parcelable.Creator<RssFeedItem>() {
        public RssFeedItem createFromParcel(Parcel in) {
            return new RssFeedItem(in);
        }

        public RssFeedItem[] newArray(int size) {
            return new RssFeedItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }
}

/*
 * Feed entry of type NOT_ENOUGH_FOLLOWS that carries no news item of its own; it is created with
 * no arguments or restored from a Parcel through CREATOR.
 */
package com.evmetor.ui.news_feed.feed_item;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.ui.news_feed.model.NewsItem;

public class NotEnoughFollowsFeedItem extends FeedItem {

    public NotEnoughFollowsFeedItem() {
        // The cast selects the superclass's NewsItem constructor over its Parcel one, since a bare
        // null would match both.
        super((NewsItem) null);
    }

    public NotEnoughFollowsFeedItem(Parcel in) {
        super(in);
    }

    @Override
    public FeedItemType getType() {
        return FeedItemType.NOT_ENOUGH_FOLLOWS;
    }

    public static final Parcelable.Creator<NotEnoughFollowsFeedItem> CREATOR = new Parcelable.Creator<NotEnoughFollowsFeedItem>() {
        public NotEnoughFollowsFeedItem createFromParcel(Parcel in) {
            return new NotEnoughFollowsFeedItem(in);
        }

        public NotEnoughFollowsFeedItem[] newArray(int size) {
            return new NotEnoughFollowsFeedItem[size];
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

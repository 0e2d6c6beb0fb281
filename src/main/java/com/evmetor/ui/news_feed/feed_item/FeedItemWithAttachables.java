package com.evmetor.ui.news_feed.feed_item;

import android.os.Parcel;

import com.evmetor.ui.news_feed.model.Content;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.Source;

import java.util.ArrayList;
import java.util.List;

/**
 * Feed item carrying an ordered list of Attachables, which is appended to the parcel after the
 * FeedItem fields and read back in that order.
 */
public abstract class FeedItemWithAttachables<S extends Source, C extends Content> extends FeedItem<S, C> {
    public final List<Attachable> attachables = new ArrayList<>();

    public FeedItemWithAttachables(Parcel in) {
        super(in);
        // Calling super first consumes the base fields so the reader sits at the list; the list is
        // then cleared and filled from the parcel.
        attachables.clear();
        attachables.addAll(in.readArrayList(Attachable.class.getClassLoader()));
    }

    protected FeedItemWithAttachables(NewsItem<S, C> newsItem) {
        super(newsItem);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(attachables);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

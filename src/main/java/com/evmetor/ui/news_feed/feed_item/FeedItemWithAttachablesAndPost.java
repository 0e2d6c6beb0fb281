package com.evmetor.ui.news_feed.feed_item;

import android.os.Parcel;

import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.model.Content;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.Post;
import com.evmetor.ui.news_feed.model.Source;

import java.util.ArrayList;
import java.util.List;

/**
 * Same attachable list and parcel layout as FeedItemWithAttachables, plus abstract access to a
 * post and an author profile; it extends FeedItem directly, so its subclasses are not
 * FeedItemWithAttachables instances.
 */
public abstract class FeedItemWithAttachablesAndPost<S extends Source, C extends Content> extends FeedItem<S, C> {
    public final List<Attachable> attachables = new ArrayList<>();

    public FeedItemWithAttachablesAndPost(Parcel in) {
        super(in);
        attachables.clear();
        attachables.addAll(in.readArrayList(Attachable.class.getClassLoader()));
    }

    protected FeedItemWithAttachablesAndPost(NewsItem<S, C> newsItem) {
        super(newsItem);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeList stores each Attachable as a Parcelable, and the Parcel constructor rebuilds
        // them with Attachable's class loader.
        dest.writeList(attachables);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * May return null for subclasses without a post, as GroupDocAddedFeedItem does.
     */
    public abstract Post getPost();
    public abstract Profile getProfile();
}

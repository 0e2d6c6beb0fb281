/*
 * Source for an RSS feed, always typed "rss", that holds a feed name and link in the nested
 * RssFeed. Parcelling writes the name string and then the link Uri. The type is not written and
 * comes back from the constructor.
 */
package com.evmetor.ui.news_feed.model;

import android.net.Uri;
import android.os.Parcel;

public class SourceRss extends Source {

    public static final String TYPE = "rss";

    public static class RssFeed {
        public final String name;
        public final Uri link;

        public RssFeed(String name, Uri link) {
            this.name = name;
            this.link = link;
        }
    }

    public final RssFeed feed;

    public SourceRss(RssFeed feed) {
        super(TYPE);
        this.feed = feed;
    }

    // Parcelable implementation --------------------------------------------------------------

    public static final Creator<SourceRss> CREATOR = new Creator<SourceRss>() {
        @Override
        public SourceRss createFromParcel(Parcel in) {
            String name = in.readString();
            // The link Uri is read right after the name, using Uri's class loader, to match
            // writeToParcel.
            Uri profile = in.readParcelable(Uri.class.getClassLoader());
            RssFeed feed = new RssFeed(name, profile);
            return new SourceRss(feed);
        }

        @Override
        public SourceRss[] newArray(int size) {
            return new SourceRss[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // feed is dereferenced here, so a SourceRss built with a null feed cannot be parcelled.
        dest.writeString(feed.name);
        dest.writeParcelable(feed.link, 0);
    }
}

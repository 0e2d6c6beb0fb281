/*
 * Feed entry of type NEW_PUB, built from a profile-sourced news item; each document in its content
 * becomes an Attachable on the inherited attachables list. It reports the source's profile and no
 * post. It adds no fields of its own to the Parcel, so the base class alone writes and reads its
 * state.
 */
package com.evmetor.ui.news_feed.feed_item;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.model.ContentNewPub;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.Post;
import com.evmetor.ui.news_feed.model.RecommendedDocument;
import com.evmetor.ui.news_feed.model.SourceProfile;

public class NewPubFeedItem extends FeedItemWithAttachablesAndPost<SourceProfile, ContentNewPub> {

    public NewPubFeedItem(NewsItem<SourceProfile, ContentNewPub> newsItem) {
        super(newsItem);
        // Documents are added in content order, and the loop has no null check, so
        // content.documents must be non-null.
        for (RecommendedDocument r : newsItem.content.documents) {
            attachables.add(new Attachable(r));
        }
    }


    public NewPubFeedItem(Parcel in) {
        super(in);
    }

    @Override
    public FeedItemType getType() {
        return FeedItemType.NEW_PUB;
    }

    @Override
    public Profile getProfile() {
        return newsItem.source.profile;
    }

    @Override
    public Post getPost() {
        return null;
    }

    public static final Parcelable.Creator<NewPubFeedItem> CREATOR = new Parcelable.Creator<NewPubFeedItem>() {
        public NewPubFeedItem createFromParcel(Parcel in) {
            return new NewPubFeedItem(in);
        }

        public NewPubFeedItem[] newArray(int size) {
            return new NewPubFeedItem[size];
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

/*
 * Feed entry of type NEW_STATUS for a status post from a profile: it exposes the content's post
 * and turns any documents attached to that post into Attachables. Apart from that, its state is
 * only what the base class writes to and reads from a Parcel.
 */
package com.evmetor.ui.news_feed.feed_item;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.model.ContentNewStatus;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.Post;
import com.evmetor.ui.news_feed.model.RecommendedDocument;
import com.evmetor.ui.news_feed.model.SourceProfile;

public class NewStatusFeedItem extends FeedItemWithAttachablesAndPost<SourceProfile, ContentNewStatus> {

    public NewStatusFeedItem(NewsItem<SourceProfile, ContentNewStatus> newsItem) {
        super(newsItem);
        // A post may carry no documents; in that case, null or empty, no Attachables are added
        // here.
        if (newsItem.content.post.documents != null && !newsItem.content.post.documents.isEmpty()) {
            for (RecommendedDocument r : newsItem.content.post.documents) {
                attachables.add(new Attachable(r));
            }
        }
    }

    public NewStatusFeedItem(Parcel in) {
        super(in);
    }

    @Override
    public FeedItemType getType() {
        return FeedItemType.NEW_STATUS;
    }

    @Override
    public Profile getProfile() {
        return newsItem.source.profile;
    }

    @Override
    public Post getPost() {
        // NewPubFeedItem and SharedDocumentFeedItem return null here, but this type hands back the
        // post from its content.
        return newsItem.content.post;
    }

    public static final Parcelable.Creator<NewStatusFeedItem> CREATOR = new Parcelable.Creator<NewStatusFeedItem>() {
        public NewStatusFeedItem createFromParcel(Parcel in) {
            return new NewStatusFeedItem(in);
        }

        public NewStatusFeedItem[] newArray(int size) {
            return new NewStatusFeedItem[size];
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

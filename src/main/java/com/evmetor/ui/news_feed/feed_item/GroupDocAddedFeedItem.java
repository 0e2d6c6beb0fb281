/*
 * Feed item for documents added to a group: each document in the content becomes a DOCUMENT
 * attachable, the author profile comes from the news item's source and there is no post. Parcel
 * handling is inherited unchanged from FeedItemWithAttachablesAndPost.
 */
package com.evmetor.ui.news_feed.feed_item;

import android.os.Parcel;

import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.model.ContentGroupDocAdded;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.Post;
import com.evmetor.ui.news_feed.model.RecommendedDocument;
import com.evmetor.ui.news_feed.model.SourceProfile;

public class GroupDocAddedFeedItem extends FeedItemWithAttachablesAndPost<SourceProfile, ContentGroupDocAdded> {

    public GroupDocAddedFeedItem(NewsItem<SourceProfile, ContentGroupDocAdded> newsItem) {
        super(newsItem);
        // Attachables keep the order of content.documents; an empty documents list gives an item
        // with no attachables.
        for (RecommendedDocument document : newsItem.content.documents) {
            attachables.add(new Attachable(document));
        }
    }

    public GroupDocAddedFeedItem(Parcel in) {
        super(in);
    }

    @Override
    public FeedItemType getType() {
        return FeedItemType.GROUP_DOC_ADDED;
    }

    @Override
    public Post getPost() {
        // This type has no post, so callers of getPost must handle null.
        return null;
    }

    @Override
    public Profile getProfile() {
        // Read live from the news item each time, so it reflects the restored news item after
        // parceling.
        return newsItem.source.profile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Creator<GroupDocAddedFeedItem> CREATOR = new Creator<GroupDocAddedFeedItem>() {
        @Override
        public GroupDocAddedFeedItem createFromParcel(Parcel in) {
            return new GroupDocAddedFeedItem(in);
        }

        @Override
        public GroupDocAddedFeedItem[] newArray(int size) {
            return new GroupDocAddedFeedItem[size];
        }
    };
}

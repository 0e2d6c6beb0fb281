/*
 * Feed item for a status posted in a group: the post comes from the content, its documents become
 * DOCUMENT attachables in order, and the profile comes from the news item's source. Parcel
 * handling is inherited unchanged from FeedItemWithAttachablesAndPost.
 */
package com.evmetor.ui.news_feed.feed_item;

import android.os.Parcel;

import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.model.ContentGroupStatusPosted;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.Post;
import com.evmetor.ui.news_feed.model.RecommendedDocument;
import com.evmetor.ui.news_feed.model.SourceProfile;

public class GroupStatusPostedFeedItem extends FeedItemWithAttachablesAndPost<SourceProfile, ContentGroupStatusPosted> {

    public GroupStatusPostedFeedItem(NewsItem<SourceProfile, ContentGroupStatusPosted> newsItem) {
        super(newsItem);
        // Attachables are built once here from post.documents; documents added to the post later
        // do not appear in the list.
        for (RecommendedDocument document : newsItem.content.post.documents) {
            attachables.add(new Attachable(document));
        }
    }

    public GroupStatusPostedFeedItem(Parcel in) {
        super(in);
    }

    @Override
    public FeedItemType getType() {
        return FeedItemType.GROUP_STATUS_POSTED;
    }

    @Override
    public Profile getProfile() {
        return newsItem.source.profile;
    }

    @Override
    public Post getPost() {
        // Returns the same post whose documents fed the attachables; after parceling it comes from
        // the restored news item.
        return newsItem.content.post;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Creator<GroupStatusPostedFeedItem> CREATOR = new Creator<GroupStatusPostedFeedItem>() {
        @Override
        public GroupStatusPostedFeedItem createFromParcel(Parcel in) {
            return new GroupStatusPostedFeedItem(in);
        }

        @Override
        public GroupStatusPostedFeedItem[] newArray(int size) {
            return new GroupStatusPostedFeedItem[size];
        }
    };

}

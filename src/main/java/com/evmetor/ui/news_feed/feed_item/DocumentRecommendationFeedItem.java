/*
 * Wraps a document-recommendation news item for the feed, turning each recommended document into a
 * DOCUMENT attachable held in the inherited attachables list. Parcel writing and reading are left
 * to FeedItemWithAttachables, so the parcel holds the base FeedItem fields followed by the
 * attachable list.
 */
package com.evmetor.ui.news_feed.feed_item;

import android.os.Parcel;

import com.evmetor.ui.news_feed.model.ContentDocumentRecommendation;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.RecommendedDocument;
import com.evmetor.ui.news_feed.model.SourceProfile;

public class DocumentRecommendationFeedItem extends FeedItemWithAttachables<SourceProfile, ContentDocumentRecommendation> {

    public DocumentRecommendationFeedItem(NewsItem<SourceProfile, ContentDocumentRecommendation> newsItem) {
        super(newsItem);
        // One attachable per recommendation, in list order; each starts with share status NOT_DONE
        // and library status UNKNOWN.
        for (RecommendedDocument document : newsItem.content.recommendations) {
            attachables.add(new Attachable(document));
        }
    }

    public DocumentRecommendationFeedItem(Parcel in) {
        // Attachables here are rebuilt from the parcel by the superclass, not from the news item.
        super(in);
    }

    @Override
    public FeedItemType getType() {
        return FeedItemType.DOCUMENT_RECOMMENDATION;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Creator<DocumentRecommendationFeedItem> CREATOR = new Creator<DocumentRecommendationFeedItem>() {
        @Override
        public DocumentRecommendationFeedItem createFromParcel(Parcel in) {
            return new DocumentRecommendationFeedItem(in);
        }

        @Override
        public DocumentRecommendationFeedItem[] newArray(int size) {
            return new DocumentRecommendationFeedItem[size];
        }
    };
}

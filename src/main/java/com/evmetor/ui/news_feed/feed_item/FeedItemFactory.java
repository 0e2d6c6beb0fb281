package com.evmetor.ui.news_feed.feed_item;

import androidx.annotation.Nullable;
import android.util.Log;

import com.evmetor.ui.news_feed.model.ContentPostedCataloguePub;
import com.evmetor.ui.news_feed.model.ContentPostedPub;
import com.evmetor.ui.news_feed.model.NewsItem;

/**
 * Maps a raw NewsItem to the feed item subclass matching its content type string, returning null
 * and logging a warning for any unlisted type so callers can drop it. Most cases build their item
 * straight from the news item; the two posted-document types also pull the documents list from
 * their content and choose how a document is added to the library.
 */
public class FeedItemFactory {
    private static final String TAG = FeedItemFactory.class.getSimpleName();

    @Nullable
    public FeedItem createListItemFromNewsItem(NewsItem newsItem) {
        switch (newsItem.content.type) {
            //Supporting items
            case "education-update":
                return new EducationUpdateFeedItem(newsItem);

            case "employment-update":
                return new EmploymentUpdateFeedItem(newsItem);

            case "group-doc-added":
                return new GroupDocAddedFeedItem(newsItem);

            case "new-follower":
                return new NewFollowerFeedItem(newsItem);

            case "new-pub":
                return new NewPubFeedItem(newsItem);

            case "document-recommendation":
                return new DocumentRecommendationFeedItem(newsItem);

            case "rss-item":
                return new RssFeedItem(newsItem);

            case "posted-pub":
                // The cast relies on the type string matching the content's actual class,
                // otherwise a ClassCastException is thrown; posted pubs use CREATING_COPY while
                // catalogue pubs below use CLONING.
                return new SharedDocumentFeedItem(newsItem, ((ContentPostedPub) newsItem.content).documents,
                        SharedDocumentFeedItem.DocumentAddToLibraryMethod.CREATING_COPY);

            case "posted-catalogue-pub":
                return new SharedDocumentFeedItem(newsItem, ((ContentPostedCataloguePub) newsItem.content).documents,
                        SharedDocumentFeedItem.DocumentAddToLibraryMethod.CLONING);

            case "new-status":
                return new NewStatusFeedItem(newsItem);

            case "group-status-posted":
                return new GroupStatusPostedFeedItem(newsItem);

            default:
                Log.w(TAG, "Item skipped: " + newsItem.content.type);
                return null;
        }
    }
}

/*
 * Loads one page of the news feed and turns each news item into a feed item, returning them with
 * the Uri of the next page. A null Uri asks for the first page for the current profile; otherwise
 * the given next-page Uri is fetched. On the first page, a not-enough-follows item is put at the
 * top when the user follows fewer than four profiles or fewer than four items were built. The
 * inherited cancelled flag is checked after the request, during conversion and before returning,
 * and a cancellation yields null.
 */
package com.evmetor.ui.news_feed.interactor;

import android.content.Context;
import android.net.Uri;

import com.evmetor.content.ProfileLoader;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.interactor.CancellableInteractor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.Request;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item.FeedItemFactory;
import com.evmetor.ui.news_feed.feed_item.NotEnoughFollowsFeedItem;
import com.evmetor.ui.news_feed.model.NewsItem;

import java.util.ArrayList;
import java.util.List;

public class NewsItemsGetInteractor extends CancellableInteractor<Uri, NewsItemsGetInteractor.NewsFeedResult> {

    /**
     * requestUri is the Uri that was asked for, which is null for the first page. nextPage is the
     * server's link to the page that follows.
     */
    public static class NewsFeedResult {
        public final Uri requestUri;
        public final Uri nextPage;
        public final List<FeedItem> feedItems;

        public NewsFeedResult(Uri requestUri, List<FeedItem> feedItems, Uri nextPage) {
            this.requestUri = requestUri;
            this.nextPage = nextPage;
            this.feedItems = feedItems;
        }
    }

    private final RequestsFactoryEx requestsFactory;
    private final FeedItemFactory feedItemFactory;

    public NewsItemsGetInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context);
        this.requestsFactory = requestsFactory;
        this.feedItemFactory = new FeedItemFactory();
    }

    @Override
    public NewsFeedResult doExecuteBlocking(Uri next) {
        return loadNewsFeed(next);
    }

    private NewsFeedResult loadNewsFeed(Uri next) {
        Profile me = ProfileLoader.loadProfile(getContext().getContentResolver(), EvmetorContentProvider.PROFILE_ME_CONTENT_URI);

        // Cancellation does not stop this request; the flag is only checked after it returns.
        Request<List<NewsItem>>.Response response = newsItemsRequest(me.id, next).run();
        List<NewsItem> newsItems = response.resource;
        Uri nextRequestUri = response.next;
        List<FeedItem> feedItems;

        if (cancelled.get()) {
            return null;
        } else {
            feedItems = new ArrayList<FeedItem>();
            // Items for which the factory returns null are skipped, so feedItems can be shorter
            // than newsItems.
            for (NewsItem item : newsItems) {
                FeedItem feedItem = feedItemFactory.createListItemFromNewsItem(item);
                if (feedItem != null) {
                    feedItems.add(feedItem);
                }

                if (cancelled.get()) {
                    return null;
                }
            }
            if (next == null) {
                // This extra follows request runs only on the first page.
                int followsCount = countFollows(me.id);
                // For example, 10 follows with 3 feed items still adds the item, because either
                // count below 4 triggers it. 4 follows with 4 items does not.
                if (followsCount < 4 || feedItems.size() < 4) {
                    feedItems.add(0, new NotEnoughFollowsFeedItem());
                }
            }
            // The final check comes after the follows request, so a cancellation during that
            // request is still honoured.
            return cancelled.get() ? null : new NewsFeedResult(next, feedItems, nextRequestUri);
        }
    }

    private int countFollows(String profileId) {
        // Called with no followed id; only the size of the returned list is used.
        return requestsFactory.newGetFollowersRequest(profileId, null).run().resource.size();
    }

    private Request<List<NewsItem>> newsItemsRequest(String profileId, Uri next) {
        // Null means the first page, which is built from the profile id. Later pages reuse the Uri
        // the server gave.
        if (next == null) {
            return requestsFactory.newGetNewsItems(profileId);
        } else {
            return requestsFactory.newGetNewsItems(next);
        }
    }
}

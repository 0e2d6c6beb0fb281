/*
 * Defines the contract between the news-feed screen and its presenter. The outer interface lists
 * the events a screen forwards: lifecycle, paging, refresh, follow, like, share, delete and
 * document actions. NewsFeedView lists the callbacks the presenter uses to push loading states,
 * per-item progress, and success or error results back to the screen. NewsFeedAdapterDataSource
 * exposes the list of FeedItem objects and replaces one item at a model index, and
 * NewsFeedDataPersistor takes the first page of items and the previous-page Uri. Only signatures
 * are declared, so call order and threading are up to implementations.
 */
package com.evmetor.ui.news_feed;

import android.net.Uri;
import android.os.Bundle;

import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.feed_item.Attachable;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item.FollowableProfile;
import com.evmetor.ui.news_feed.model.ContentRss;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.SourceRss;

import java.util.List;

public interface NewsFeedPresenter {

    /**
     * Callbacks the presenter invokes on the screen. Many come as being/success/error groups for
     * one FeedItem, so the view can show an in-progress state first and then the outcome.
     */
    interface NewsFeedView {

        void showRestoreNewsItems();

        /**
         * Describes count items starting at position. notifyItemsRemoved below uses the same
         * position/count form and the same flag.
         */
        void notifyItemsInserted(int position, int count, boolean includePrintNotice);

        void notifyItemsRemoved(int position, int count, boolean includePrintNotice);

        void showOnGetNewsFeedItemsErrorDueToNoInternet();

        void showOnGetNewsFeedItemsErrorDueToMiscError();

        /**
         * Both flags come with the call, so the view can pick what to show when the model is empty
         * or was seeded from a sync.
         */
        void showNewsFeedItems(boolean isSyncSeeded, boolean isModelEmpty);

        void hideRestoreNewsItemsProgressBar();

        void showRefreshingNewsFeed();

        void showProfileFollowError(FeedItem feedItem, FollowableProfile profile);

        void showProfileBeingFollowed(FeedItem feedItem, FollowableProfile profile);

        void showProfileFollowSuccess(FeedItem feedItem, FollowableProfile profile);

        /**
         * Delivers the resolved follow state for a profile after resolveFollowRelationship has
         * been asked for it.
         */
        void onFollowRelationsShipResolved(Profile profile, FollowableProfile.FollowState value);

        void updateNewsItem(NewsItem newsItem);

        void onDocumentLocalUriResolved(Attachable attachable);

        void showOpenDocumentInBrowserError(FeedItem feedItem, Attachable attachable);

        void openDocument(FeedItem feedItem, Attachable attachable);

        /**
         * Carries the same feed item, post id and profile that onConfirmedDeleteUserPost later
         * takes, so the view can pass them straight back once the user confirms.
         */
        void onDeleteUserPostRequested(FeedItem feedItem, String postId, Profile postProfile);

        void onDeleteGroupUserPostRequested(FeedItem feedItem, String postId, Profile postProfile);

        void showItemBeingShared(FeedItem feedItem);

        void showItemShareError(FeedItem feedItem);

        void showItemShareSuccess(FeedItem feedItem);

        void showDocumentBeingShared(FeedItem feedItem, Attachable attachable);

        void showDocumentShareSuccess(FeedItem feedItem, Attachable attachable);

        void showDocumentShareError(FeedItem feedItem, Attachable attachable);

        void showItemLikeError(FeedItem feedItem);

        void showItemMiscError(FeedItem feedItem);

        /**
         * Overload with no FeedItem, for errors that are not tied to a single item.
         */
        void showItemMiscError();

        void showItemBeingLiked(FeedItem feedItem);

        void showItemLikeSuccess(FeedItem feedItem);

        void showDocumentAddedToLibraryError(FeedItem feedItem, Attachable attachable);

        void showDocumentBeingAddedToLibrary(FeedItem feedItem, Attachable attachable);

        void showDocumentAddedToLibrarySuccess(FeedItem feedItem, Attachable attachable);

    }

    /**
     * Gives the presenter access to the items the list adapter shows.
     */
    interface NewsFeedAdapterDataSource {

        List<FeedItem> getItems();

        /**
         * Takes both the old and the new item together with the model index, so the entry at that
         * index can be swapped.
         */
        void updateItem(int modelIndex, FeedItem oldItem, FeedItem newItem);
    }

    /**
     * Receives the first page of items and the previous-page Uri so they can be kept.
     */
    interface NewsFeedDataPersistor {

        void saveFirstPage(List<FeedItem> items);

        void savePreviousPageUri(Uri previousPageUri);
    }

    void onActivityCreated(Bundle savedInstanceState);

    void disableRestorePage();

    void enableRestorePage();

    void onNewsFeedItemsLoadMore();

    void onNewsFeedItemsRefresh();

    void onShowMoreProfilesClicked(FeedItem feedItem);

    /**
     * follow selects between following and unfollowing; itemPosition is the item's place in the
     * list.
     */
    void onFollowProfileClicked(FeedItem feedItem, FollowableProfile profile, boolean follow, int itemPosition);

    void resolveFollowRelationship(FollowableProfile sourceProfile);

    /**
     * Returns the Uri of the next page to load, for use by paging.
     */
    Uri getNextFeedPage();

    void onDestroy();

    void onProfileClicked(FeedItem feedItem, Profile profile);

    void onShareItemClicked(FeedItem feedItem);

    void onScrolledToTop();

    void onRssChannelClicked(NewsItem<SourceRss, ContentRss> rssNewsItem);

    void onRssPostClicked(NewsItem<SourceRss, ContentRss> rssNewsItem);

    void onLikeItemClicked(FeedItem feedItem, boolean isUserLikedItem);

    List<FeedItem> getNewsItems();

    void onDestroyView();

    void resolveDocumentLocalUri(Attachable attachable);

    /**
     * currentNewsItemIndex identifies the item's place in the list, as in the clone and copy
     * methods below.
     */
    void onOpenDocumentInBrowserClicked(FeedItem feedItem, Attachable attachable, int currentNewsItemIndex);

    void onDocumentOpenInLibraryClicked(FeedItem feedItem, Attachable attachable);

    void onDeleteUserPost(FeedItem feedItem, String postId, Profile postProfile);

    void onDeleteGroupUserPost(FeedItem feedItem, final String postId, final Profile postProfile);

    void onDocumentShareClicked(FeedItem feedItem, Attachable attachable);

    void onOriginalSharerClicked(FeedItem feedItem, Profile originalSharer);

    void onConfirmedDeleteUserPost(FeedItem feedItem, String postId, Profile postProfile);

    void onConfirmedDeleteGroupUserPost(FeedItem feedItem, final String postId, final Profile postProfile);

    void onCloneDocumentClicked(FeedItem feedItem, Attachable attachable, int currentNewsItemIndex);

    void onCreateDocumentCopy(FeedItem feedItem, Attachable attachable, int currentNewsItemIndex);

    void onSharesCounterClicked(FeedItem feedItem);

    void onLikesCounterClicked(FeedItem feedItem);

    /**
     * groupID is a list of ids, so one text can be posted to several groups at once.
     */
    void postUserPost(String text, List<String> groupID);
}

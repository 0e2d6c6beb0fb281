/*
 * Declares the contract between the attachment details screen and its presenter: the screen
 * forwards user actions through the presenter methods, and the presenter answers through the
 * nested View callbacks. Each asynchronous action on an item or attachment is reported to the View
 * in stages, one call when it starts and a success or error call when it ends.
 */
package com.evmetor.ui.news_feed.attachable_details;

import android.os.Bundle;

import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.feed_item.Attachable;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.model.NewsItem;

public interface AttachableDetailsPresenter {

    /**
     * Callbacks the presenter makes back into the screen; updateNewsItem carries a freshly loaded
     * item, and onFinish asks the screen to close.
     */
    public interface View {
        void showItemLikeError(FeedItem item);
        void showItemLikeSuccess(FeedItem item);
        void showItemBeingLiked(FeedItem item);
        void showItemShareError(FeedItem item);
        void showItemShareSuccess(FeedItem item);
        void showItemBeingShared(FeedItem item);
        void showDocumentAddedToLibrarySuccess(FeedItem item, Attachable attachable);
        void showDocumentAddedToLibraryError(FeedItem item, Attachable attachable);
        void showDocumentBeingAddedToLibrary(FeedItem item, Attachable attachable);
        void showDocumentShareSuccess(FeedItem item, Attachable attachable);
        void showDocumentShareError(FeedItem item, Attachable attachable);
        void showDocumentBeingShared(FeedItem item, Attachable attachable);
        void showDocumentLocalUriResolved();
        void showOpenDocumentInBrowserError(FeedItem item, Attachable attachable);
        void updateNewsItem(NewsItem newsItem);
        void onFinish();
    }

    void onActivityCreated(Bundle savedInstanceState);

    void onProfileClicked(FeedItem item, Profile profile);
    void onShareDocumentClicked(FeedItem item, Attachable attachable);
    void onOpenInLibraryClicked(Attachable attachable);
    void onResolveDocumentUri(Attachable attachable);
    void onGetFullTextClicked(FeedItem item, Attachable attachable);
    void onLikeItemClicked(FeedItem feedItem, boolean like);
    /**
     * position is the attachment's place in the list, passed through for event logging.
     */
    void onAddToLibraryClicked(FeedItem feedItem, Attachable attachable, int position);
    void onShareItemClicked(FeedItem item);
    void onLikesCounterClicked(FeedItem feedItem);
    void onSharesCounterClicked(FeedItem feedItem);
    void onConfirmedDeleteUserPost(FeedItem feedItem, String userPostId, Profile author);

    void updateItem(FeedItem feedItem);
}

/*
 * Contract between the document recommendations screen and its presenter. Presenter methods
 * receive user actions on a feed item's attachables. View methods report the share and
 * add-to-library operations in three stages (started, succeeded, failed), along with an error
 * opening a document and the completion of a local URI lookup.
 */
package com.evmetor.ui.news_feed.document_recommendations;

import android.os.Bundle;

import com.evmetor.ui.news_feed.feed_item.Attachable;
import com.evmetor.ui.news_feed.feed_item.FeedItem;

public interface DocumentRecommendationsPresenter {

    public interface View {

        /**
         * Asks the view to close its screen. The fragment implementation forwards this to its
         * host's finishActivity.
         */
        void onFinish();


        void showDocumentBeingAddedToLibrary(FeedItem feedItem, Attachable attachable);
        void showDocumentAddedToLibrarySuccess(FeedItem feedItem, Attachable attachable);
        void showDocumentAddedToLibraryError(FeedItem feedItem, Attachable attachable);

        void showDocumentBeingShared(FeedItem feedItem, Attachable attachable);
        void showDocumentShareSuccess(FeedItem feedItem, Attachable attachable);
        void showDocumentShareError(FeedItem feedItem, Attachable attachable);

        void showOpenDocumentInBrowserError(FeedItem feedItem, Attachable attachable);
        void showDocumentLocalUriResolved();
    }

    void onActivityCreated(Bundle savedInstanceState);

    /**
     * Position is the attachable's list index and is used for event logging on success.
     */
    void onAddToLibraryClicked(FeedItem feedItem, Attachable attachable, int position);
    void onShareDocumentClicked(FeedItem feedItem, Attachable attachable);
    /**
     * Looks up whether the recommended document already exists locally and reports the outcome
     * through showDocumentLocalUriResolved.
     */
    void onResolveDocumentUri(Attachable attachable);
    void onGetFullTextClicked(FeedItem feedItem, Attachable attachable);
    void onOpenInLibraryClicked(Attachable attachable);
}

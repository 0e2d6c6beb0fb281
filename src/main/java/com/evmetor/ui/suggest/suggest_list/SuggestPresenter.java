/*
 * Defines the contract between the suggestion list's presenter, its view and its adapter. The view
 * forwards lifecycle and click events, the presenter answers through SuggestView, and the adapter
 * reads items through SuggestAdapterDataSource.
 */
package com.evmetor.ui.suggest.suggest_list;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public interface SuggestPresenter {
    void onActivityCreated(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void onSuggestItemsRefresh();
    void onGetFullTextClicked(SuggestItem suggestedItem);
    void onCreateDocumentCopyClicked(SuggestItem suggestedItem);
    void onOpenDocumentClicked(Uri documentLibraryUri);
    void onSuggestItemShown(String suggestTrace);
    void onClickSuggestItem(SuggestItem si);

    interface SuggestView {
        void showGettingSuggestions();
        void showDocumentSuggestions();
        void showOnGetSuggestionsErrorDueToNoInternet();
        void showOnGetSuggestionsErrorDueToMiscError();
        void showDocumentBeingCopied(SuggestItem suggestedItem);
        void showDocumentCopiedToLibrary(SuggestItem suggestedItem);
        void showOnCopyDocumentError(SuggestItem suggestedItem);
        void openDocument(Uri documentLibraryUri);
    }

    /**
     * getItems returns the list the adapter counts and binds, so it must reflect the latest fetch.
     */
    interface SuggestAdapterDataSource {
        List<SuggestItem> getItems();
    }
}

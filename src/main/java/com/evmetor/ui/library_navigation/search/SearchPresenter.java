/*
 * Defines the contract between the search screen and its presenter. SearchView lists the calls the
 * presenter makes to push cursors and loading states to the screen. SearchPresenterListener
 * carries navigation out to the parent: leaving search, opening a tag, or opening a document or
 * PDF. The remaining methods receive user input and lifecycle events. Both extend the shared
 * document-operations contracts, which supply actions such as favourite, trash and share.
 */
package com.evmetor.ui.library_navigation.search;

import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentX;
import com.evmetor.model.RecentSearch;
import com.evmetor.sdk.model.Group;
import com.evmetor.ui.document_operations.DocumentOperationsPresenter;
import com.evmetor.ui.library_navigation.browserMode.LibraryContext;

public interface SearchPresenter extends DocumentOperationsPresenter {

    interface SearchPresenterListener {
        void onUpFromSearch();

        void onTagClicked(String mTag, LibraryContext mLibraryContext);
        void openDocumentFromSearch(Uri documentUri);
        void onOpenDocumentPdfExternally(DocumentFile file);
        void onOpenDocumentPdfInternallyFromDocumentList(DocumentFile next);
    }

    interface SearchView extends DocumentOperationsView {
        void showRecentSearchItems(Cursor cursor);
        void showLoadingRecentSearchItems();
        void showTagsResults(Cursor cursor);
        void showDocumentsResults(Cursor cursor);
        void showLoadingDocumentsAndTagsResults();
        void setSearchQuery(@NonNull String searchQuery);
    }

    void setSearchPresenterListener(SearchPresenterListener mSearchListener);
    void onUp();
    void onDocumentClicked(DocumentX doc);
    void onTagClicked(String mTag);
    void onSearchQueryChanged(String newText);
    void onSearchIMEActionClicked();
    void onRecentSearchItemClicked(RecentSearch recentSearch);
    /**
     * The fragment calls this from onActivityCreated, after it has created the presenter in
     * onCreate and built its views.
     */
    void run();
    void onOpenPdfExternallyClicked(DocumentFile aDocumentFile);
    void onOpenPdfInternallyClicked(DocumentFile aDocumentFile);
    void onCancelDownloadFileRequested(DocumentFile aDocumentFile);
    void onStartDownloadFileRequested(DocumentFile documentFile);
    Group getGroup();
    Long getLocalFolderId();
    Long getLocalGroupId();
    /**
     * The fragment reads this to fill the search box and to save the query in the instance state.
     */
    String getSearchQuery();
}

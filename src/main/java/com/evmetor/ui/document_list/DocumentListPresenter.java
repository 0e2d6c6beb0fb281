/*
 * Declares what a document list screen asks of its presenter. This covers lifecycle hooks, folder
 * navigation, search, sort order, downloads and folder creation. It also covers per-document
 * actions, most of them paired with is...Enabled or is...Enable queries that the view can check
 * before offering the action. The nested DocumentListListener sends the outcomes to the host:
 * navigation, opening documents or PDFs, search open and close, and share or email requests.
 */
package com.evmetor.ui.document_list;

import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentX;
import android.net.Uri;
import com.evmetor.downloader.Downloader;
import com.evmetor.ui.document_list.listMode.DocumentListMode;

public interface DocumentListPresenter {
    void onTagClicked(String s);

    void onResume();

    void onPause();

    /**
     * The listener set here receives the navigation and action callbacks declared in
     * DocumentListListener.
     */
    void setListener(DocumentListPresenter.DocumentListListener listener);

    void setSortOrder(SortOrder sortOrder);

    void run();

    void onFavoriteChanged(long localFolderId, boolean isDocumentFavorite);

    long getLocalGroupId();

    boolean isSearchActive();

    void onCloseSearchClicked();

    /**
     * The return type is a boxed Long, unlike getLocalGroupId's long, so callers must be ready for
     * null.
     */
    Long getLocalFolderId();

    void onUp();

    void onFolderClicked(long localFolderId);

    void onDocumentClicked(DocumentX document);

    void onEmailDocumentClicked(DocumentX documentX);

    void onOpenPdfInternallyClicked(DocumentFile documentFile);

    void onOpenPdfExternallyClicked(DocumentFile documentFile);

    /**
     * Each is...Enable or is...Enabled query has a matching on... action in this interface.
     */
    boolean isFavoriteDocumentEnable(DocumentX documentX);

    boolean isUnfavoriteDocumentEnable(DocumentX documentX);

    boolean isDeleteDocumentEnabled(DocumentX documentX);

    void onDocumentDeleteClicked(long localFolderId);

    void onFolderDeleteClicked(long localFolderId);

    void onShareDocumentClicked(DocumentX documentX);

    boolean isRemoveDocumentFromFolderEnabled();

    void onRemoveDocumentFromFolder(DocumentX documentX);

    boolean isChangeSortOrderActive();

    void onAddDocumentClicked();

    boolean isEmailDocumentEnabled(DocumentX documentX);

    boolean isTrashDocumentEnabled(DocumentX documentX);

    void onDocumentTrashClicked(long localFolderId);

    boolean isRestoreDocumentEnabled(DocumentX documentX);

    void onDocumentRestoreClicked(long localFolderId);

    CharSequence getSearchQuery();

    void setSearchQuery(String s);

    boolean isOpenSearchEnabled();

    void onOpenSearchClicked();

    boolean isShareDocumentEnabled(DocumentX documentX);

    SortOrder getActiveSortOrder();

    boolean isAddDocumentEnable();

    /**
     * The start and cancel requests both take a DocumentFile. Download progress reaches the host
     * through the listener's Downloader.OnFileDownloadCallback side.
     */
    void onStartDownloadFileRequested(DocumentFile documentFile);

    void onCancelDownloadFileRequested(DocumentFile documentFile);

    boolean isNewFolderEnable();

    void createNewFolder(String folderName);

    /**
     * Callbacks from the document list to its host. Through Downloader.OnFileDownloadCallback it also
     * receives file download events.
     */
    public interface DocumentListListener extends Downloader.OnFileDownloadCallback {

        void onUpFromDocumentsList(String folderName);

        /**
         * The folder and tag callbacks also pass a DocumentListMode, so the host receives a mode
         * together with each navigation request.
         */
        void onFolderClicked(long localFolderId, DocumentListMode mode);

        void onTagClicked(String tag, DocumentListMode mode);

        /**
         * Opening a document from the list and opening one from search are separate callbacks,
         * each taking a Uri.
         */
        void openDocument(Uri documentsListUri);

        void onOpenDocumentPdfInternallyFromDocumentList(DocumentFile documentFile);

        void onOpenDocumentPdfExternally(DocumentFile documentFile);

        void openDocumentFromSearch(Uri documentUri);

        void onCreateDocumentManuallyClicked();

        void onSearchOpen(DocumentListMode mode);

        void onSearchClosed();

        void onShareClicked(DocumentX documentX);

        void onEmailPDFClicked(DocumentX documentX);
    }
}

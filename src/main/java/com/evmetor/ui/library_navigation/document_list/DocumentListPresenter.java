/*
 * Defines the contract between a document-list screen, its presenter and the host that handles
 * navigation. The view calls the presenter's on… handlers and is…Enabled queries. The presenter
 * pushes cursors, the title and the loading state back through DocumentsListView. Moves to
 * folders, search, PDFs, up and document opening go out through DocumentListPresenterListener.
 * Document-level operations come from DocumentOperationsPresenter, and run() starts the loading.
 */
package com.evmetor.ui.library_navigation.document_list;

import android.database.Cursor;
import android.net.Uri;

import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentX;
import com.evmetor.sdk.model.Group;
import com.evmetor.ui.document_operations.DocumentOperationsPresenter;
import com.evmetor.ui.library_navigation.browserMode.BrowserMode;
import com.evmetor.ui.library_navigation.browserMode.LibraryContext;

/**
 * Presenter used to load contents in document lists.
 */
public interface DocumentListPresenter extends DocumentOperationsPresenter {

    boolean isAddNewDocumentEnabled();

    boolean isRemoveDocumentFromFolderEnabled();

    boolean isNewFolderEnabled();

    boolean isOpenSearchEnabled();

    boolean isSortByReadUnreadEnabled();

    /**
     * Whether the sort-order control is usable in the current browser mode; the implementation
     * returns false only for mode code 7.
     */
    boolean isChangeSortOrderActive();

    void onDocumentClicked(DocumentX document);

    void onCreateDocumentClicked();

    void onOpenSearchClicked();

    void onFolderClicked(long folderId);

    void onOpenPdfInternallyClicked(DocumentFile documentFile);

    void onOpenPdfExternallyClicked(DocumentFile documentFile);

    void onStartDownloadFileRequested(DocumentFile documentFile);

    void onCancelDownloadFileRequested(DocumentFile documentFile);

    void onRemoveDocumentFromFolder(DocumentX document);

    void onUp();

    void onResume();

    void onPause();

    void setDocumentListPresenterListener(DocumentListPresenterListener listener);

    BrowserMode getBrowserMode();

    /**
     * Starts loading the list contents, and the group when one is in context; results reach the
     * view asynchronously rather than being returned.
     */
    void run();

    void onFolderDeleteClicked(long folderId);

    void createNewFolder(String name, long groupLocalId);

    /**
     * Despite the past-tense name, this requests the deletion; the implementation forwards it to
     * folder operations.
     */
    void deletedFolder(long folderId);

    void updatedFolder(String newName, long folderId);

    void setSortOrder(SortOrder sortOrder);

    SortOrder getActiveSortOrder();

    Group getGroup();

    /**
     * Nullable: comes from the library context, which may hold no folder.
     */
    Long getLocalFolderId();

    Long getLocalGroupId();

    interface DocumentsListView extends DocumentOperationsView {

        /**
         * Receives the cursor exactly as loaded; the presenter does not wrap or copy it.
         */
        void setDocuments(Cursor cursor);

        void setFolders(Cursor cursor);

        void setTitle(String title);

        void showFolderDeleted();

        void showFolderCreated();

        void showAllItemsLoaded();

        void showLoadingListItems();
    }

    interface DocumentListPresenterListener {

        /**
         * The implementation passes the fragment tag of the current library context here, not a
         * display title.
         */
        void onUp(String title);

        void onFolderClicked(long folderId, LibraryContext libraryContext);

        void onSearchClicked(LibraryContext libraryContext);

        void onOpenDocumentPdfInternallyFromDocumentList(DocumentFile documentFile);

        void onOpenDocumentPdfExternally(DocumentFile documentFile);

        void onCreateDocumentManuallyClicked();

        void openDocument(Uri uri);
    }

}

/*
 * Defines the overview screen's presenter contract. It extends the folder operations contract, so
 * the same presenter also handles folder creation, update and deletion. The view receives folder
 * and group cursors, static options and loading state. The listener is told which destination the
 * user picked.
 */
package com.evmetor.ui.library_navigation.overview;

import android.database.Cursor;

import com.evmetor.ui.library_navigation.browserMode.LibraryContext;
import com.evmetor.ui.library_navigation.folder_operations.FolderOperationsPresenter;

public interface OverviewPresenter extends FolderOperationsPresenter {

    interface OverviewListener {
        void onAllDocumentsClicked();

        void onRecentlyAddedDocumentsClicked();

        void onRecentlyReadDocumentsClicked();

        void onMyPublicationsClicked();

        void onCreateDocumentManuallyClicked();

        void onFavoriteDocumentsClicked();

        /**
         * Folder and search events carry a LibraryContext that the presenter-side methods below
         * lack, so an implementation must supply one.
         */
        void onFolderClicked(long folderId, LibraryContext libraryContext);

        void onGroupClicked(long groupId);

        void onTrashClicked();

        void onSearchClicked(LibraryContext libraryContext);
    }

    interface OverviewView extends FolderOperationsView {
        void showAllItemsLoaded();

        void showLoadingListItems();

        void setFolders(Cursor cursor);

        void setGroups(Cursor cursor);

        void setStaticOptions(int... options);
    }

    void run();

    void setListener(OverviewListener listener);

    void onAllMyDocumentsClicked();

    void onRecentlyAddedDocumentsClicked();

    void onRecentlyReadDocumentsClicked();

    void onMyPublicationsClicked();

    void onCreateDocumentManuallyClicked();

    void onFavoriteDocumentsClicked();

    void onFolderClicked(long folderId);

    void onGroupClicked(long groupId);

    void onTrashClicked();

    void onSearchClicked();
}

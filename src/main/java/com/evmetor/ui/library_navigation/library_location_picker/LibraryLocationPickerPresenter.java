/*
 * Declares the contract for choosing a library location. The view receives loaded cursors and
 * loading state, the presenter takes user clicks, and a listener hears where the user navigated.
 */
package com.evmetor.ui.library_navigation.library_location_picker;

import android.database.Cursor;

import com.evmetor.ui.library_navigation.browserMode.BrowserMode;

public interface LibraryLocationPickerPresenter {
    interface LibraryLocationPickerView {
        void showAllItemsLoaded();
        void showLoadingListItems();
        void setDocuments(Cursor cursor);
        void setFolders(Cursor cursor);
        void setGroups(Cursor cursor);
        void setStaticOptions(int... options);
        void setTitle(String title);
    }

    interface DocumentTargetPickerListener {
        void onGroupClicked(long evmetorGroupId);

        /**
         * Unlike the presenter's onFolderClicked, this one also carries a boxed group id, so it
         * can be null.
         */
        void onFolderClicked(long currentFolderId, Long localGroupId);

        void onMyPublicationsClicked();

        void onBackToParent();
    }

    BrowserMode getCurrentBrowserMode();

    void run();

    void onMyPublicationsClicked();

    void onFolderClicked(long localFolderId);

    void onGroupClicked(long evmetorGroupId);

    void onBackToParent();

    void setListener(DocumentTargetPickerListener listener);
}

/*
 * Lists every document of group 0 that is not trashed, with no folder restriction. It is the one
 * mode in this package where adding documents is enabled, and creating folders is also enabled. No
 * folder list is shown. The sort order defaults to CreationDateSortOrder, and a user override is
 * used.
 */
package com.evmetor.ui.document_list.listMode;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.Loader;

import com.evmetor.content.cursorProvider.CursorProvider;
import com.evmetor.content.cursorProvider.NullCursorProvider;
import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.CreationDateSortOrder;

import unnamed.LibraryDocsListModeCreator;
import unnamed.LibraryDocsTitleLoader;

public class LibraryDocsListMode extends DocumentListMode {

    public LibraryDocsListMode() {
        // With a null folder, neither FolderTreeFilter nor NoParentFolderFilter is added, so
        // documents in any folder or in none match. Trashed=false adds TrashedFilter(false).
        super(0l, null, 0, null, false, null, null, null, null);
    }

    @Override
    public boolean persistSortOrderChange() {
        return true;
    }

    @Override
    public boolean isChangeSortOrderActive() {
        return true;
    }

    @Override
    public boolean isAddDocumentEnabled() {
        // Returns true, unlike the other modes in this package.
        return true;
    }

    @Override
    public boolean isNewFolderEnabled() {
        return true;
    }

    @Override
    public boolean isOpenSearchEnabled() {
        return true;
    }

    @Override
    public boolean isFavoriteAndUnfavoriteDocumentEnable() {
        return true;
    }

    @Override
    public boolean isTrashDocumentEnabled() {
        return true;
    }

    @Override
    public boolean isRestoreDocumentEnabled() {
        return false;
    }

    @Override
    public boolean isDeleteDocumentEnabled() {
        return false;
    }

    @Override
    public boolean isShareDocumentEnabled() {
        return true;
    }

    @Override
    public boolean isEmailDocumentEnabled() {
        return true;
    }

    @Override
    public boolean isRemoveDocumentFromFolderEnabled() {
        return false;
    }

    @Override
    public CursorProvider obtainFoldersProvider() {
        // NullCursorProvider is used because this mode shows no folder list.
        return new NullCursorProvider();
    }

    @Override
    public Loader obtainActionBarTitleLoaderProvider(Context context) {
        return new LibraryDocsTitleLoader(this, context, context);
    }

    @Override
    protected SortOrder obtainDefaultSortOrder() {
        return new CreationDateSortOrder(false);
    }

    /**
     * Reads fields in writeToParcel's order through the base constructor.
     */
    private LibraryDocsListMode(Parcel parcel) {
        super(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator CREATOR = new LibraryDocsListModeCreator();

    @Override
    public String getTrackingName() {
        return "All Documents";
    }
}

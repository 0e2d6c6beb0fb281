/*
 * Lists the untrashed documents of group 0 that the authored filter matches, sorted by
 * PublicationYearSortOrder. Sorting stays at that default even when the user picks another order,
 * because persistSortOrderChange returns false. No folder list is shown, and folder creation and
 * document adding are disabled.
 */
package com.evmetor.ui.document_list.listMode;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.Loader;

import com.evmetor.content.cursorProvider.CursorProvider;
import com.evmetor.content.cursorProvider.NullCursorProvider;
import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.PublicationYearSortOrder;

import unnamed.MyPublicationsListModeCreator;
import unnamed.MyPublicationsTitleLoader;

public class MyPublicationsListMode extends DocumentListMode{

    @Override
    public boolean persistSortOrderChange() {
        // False, so createSearchSqlQueryCursorProviderForNonSearch ignores any override and keeps
        // PublicationYearSortOrder, even though isChangeSortOrderActive returns true.
        return false;
    }

    @Override
    public boolean isChangeSortOrderActive() {
        return true;
    }

    @Override
    public boolean isAddDocumentEnabled() {
        return false;
    }

    @Override
    public boolean isNewFolderEnabled() {
        return false;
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

    public MyPublicationsListMode() {
        // Authored=true is the only filter value that differs from LibraryDocsListMode; it makes
        // applyFilters add MyPublicationsFilter.
        super(0l, null, 0, null, false, null, true, null, null);
    }

    @Override
    protected SortOrder obtainDefaultSortOrder() {
        return new PublicationYearSortOrder(false);
    }

    @Override
    public Loader obtainActionBarTitleLoaderProvider(Context context) {
        return new MyPublicationsTitleLoader(this,context, context);
    }



    /**
     * Reads fields in writeToParcel's order through the base constructor.
     */
    private MyPublicationsListMode(Parcel parcel) {
        super(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator CREATOR = new MyPublicationsListModeCreator();

    @Override
    public String getTrackingName() {
        return "My Publications";
    }
}

/*
 * Shows the favorite documents of group 0 that are not trashed. The constructor sets the filters
 * that the base class turns into GroupFilter(0), TrashedFilter(false) and FavoritesFilter. No
 * folder filter applies, and no folder list is shown. The user can change the sort order, and the
 * change is used.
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

import unnamed.FavoritesListModeCreator;
import unnamed.FavoritesTitleLoader;

public class FavoritesListMode extends DocumentListMode{

    public FavoritesListMode() {
        // Group 0 is non-null, so the group filter applies. A null folder means documents from any
        // folder match, whether browsing or searching.
        super(0l, null, 0, null, false, true, null, null, null);
    }

    @Override
    public boolean persistSortOrderChange() {
        // True, so a sort order override passed to createSearchSqlQueryCursorProviderForNonSearch
        // replaces the CreationDateSortOrder default.
        return true;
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
        // NullCursorProvider stands in for a folder list, since this mode lists documents only.
        return new NullCursorProvider();
    }

    @Override
    public Loader obtainActionBarTitleLoaderProvider(Context context) {
        return new FavoritesTitleLoader(this, context, context);
    }

    @Override
    protected SortOrder obtainDefaultSortOrder() {
        return new CreationDateSortOrder(false);
    }

    /**
     * Delegates to the base Parcel constructor, which reads fields in writeToParcel's order.
     */
    private FavoritesListMode(Parcel parcel) {
        super(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new FavoritesListModeCreator();

    @Override
    public String getTrackingName() {
        return "Favorites";
    }

}

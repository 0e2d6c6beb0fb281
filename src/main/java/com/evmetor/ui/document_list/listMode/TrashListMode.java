/*
 * Configures the document list for trashed documents. The default constructor passes trashed true
 * and null for every other filter. This is the only mode shown that turns off favorite, trash,
 * share and email, and turns on restore and permanent delete. Search is off, and the title sort
 * can be changed and is persisted.
 */
package com.evmetor.ui.document_list.listMode;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.Loader;

import com.evmetor.content.cursorProvider.CursorProvider;
import com.evmetor.content.cursorProvider.NullCursorProvider;
import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.DocumentTitleSortOrder;

import unnamed.TrashListModeCreator;
import unnamed.TrashTitleLoader;

public class TrashListMode extends DocumentListMode {

	public static final Parcelable.Creator CREATOR = new TrashListModeCreator();
	
	public TrashListMode(Parcel source) {
		super(source);
	}
	
	public TrashListMode() {
		// Only the trashed flag is set, so the group, folder and tag filters are all null.
		super(null, null, 0, null, true, null, null, null, null);
	}
	
	@Override
	public boolean isOpenSearchEnabled() {
		// Search cannot be opened from the trash list.
		return false;
	}

	@Override
	public boolean isChangeSortOrderActive() {
		return true;
	}

	@Override
	public boolean persistSortOrderChange() {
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
	public boolean isFavoriteAndUnfavoriteDocumentEnable() {
		return false;
	}

	@Override
	public boolean isTrashDocumentEnabled() {
		return false;
	}

	@Override
	public boolean isRestoreDocumentEnabled() {
		// Restore and delete are the only document actions enabled here, and they apply to already
		// trashed items.
		return true;
	}

	@Override
	public boolean isDeleteDocumentEnabled() {
		return true;
	}

	@Override
	public boolean isShareDocumentEnabled() {
		return false;
	}

	@Override
	public boolean isEmailDocumentEnabled() {
		return false;
	}

	@Override
	public boolean isRemoveDocumentFromFolderEnabled() {
		return false;
	}

    @Override
    public Loader obtainActionBarTitleLoaderProvider(Context context) {
        return new TrashTitleLoader(this, context, context);
    }

    @Override
	public CursorProvider obtainFoldersProvider() {
		return new NullCursorProvider();
	}

	@Override
	protected SortOrder obtainDefaultSortOrder() {
		// Default order is by title, with a true flag, where the other modes pass false to their
		// sort orders.
		return new DocumentTitleSortOrder(true);
	}

	@Override
	public String getTrackingName() {
		return "Trash";
	}

	@Override
	public int describeContents() {
		return 0;
	}

}

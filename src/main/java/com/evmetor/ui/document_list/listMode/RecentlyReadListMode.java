/*
 * Configures the document list for recently read documents. The superclass filter has recentlyRead
 * set to true and recentlyAdded and trashed set to false. Sorting is fixed, there is no folder
 * list, and each resume starts an update task. The per-mode flags turn on search, favorite, trash,
 * share and email and turn off the rest.
 */
package com.evmetor.ui.document_list.listMode;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.Loader;

import com.evmetor.content.cursorProvider.CursorProvider;
import com.evmetor.content.cursorProvider.NullCursorProvider;
import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.RecentlyReadSortOrder;

import unnamed.RecentlyReadListModeCreator;
import unnamed.RecentlyReadTitleLoader;
import unnamed.RecentlyReadUpdateTask;

public class RecentlyReadListMode extends DocumentListMode {

	public static final Parcelable.Creator CREATOR = new RecentlyReadListModeCreator();

	/**
	 * Builds an instance from the parcel for the creator; the loader-typed argument is ignored.
	 */
	public RecentlyReadListMode(Parcel source, RecentlyReadTitleLoader unused) {
		this(source);
	}
	
	private RecentlyReadListMode(Parcel source) {
		super(source);
	}
	
	public RecentlyReadListMode() {
		// Argument positions match the getters TagsListMode passes: group 0L, tag null, trashed
		// false, recentlyAdded false and recentlyRead true.
		super(0L, null, 0, null, false, null, null, false, true);
	}
	
	@Override
	public boolean isOpenSearchEnabled() {
		return true;
	}

	@Override
	public boolean isChangeSortOrderActive() {
		// The user cannot change the sort order here, so there is nothing to persist.
		return false;
	}
	
	@Override
	public boolean persistSortOrderChange() {
		return false;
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
    public Loader obtainActionBarTitleLoaderProvider(Context context) {
        return new RecentlyReadTitleLoader(this, context, context);
    }

    @Override
	public CursorProvider obtainFoldersProvider() {
		// Returns no folders, so only documents are listed in this mode.
		return new NullCursorProvider();
	}

	@Override
	protected SortOrder obtainDefaultSortOrder() {
		return new RecentlyReadSortOrder(false);
	}

	@Override
	public String getTrackingName() {
		return "RecentlyRead";
	}

    @Override
    public void onResume(final Context context) {
		// Runs again on every resume, so each return to this list starts a fresh update task.
		new RecentlyReadUpdateTask(this, context, context).execute();
	}

    @Override
	public int describeContents() {
		return 0;
	}
	
}

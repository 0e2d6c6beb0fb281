/*
 * Configures the document list for one tag within another mode's scope. The tag constructor copies
 * the base mode's group, folder and flags, and adds the tag and Integer.MAX_VALUE as the third
 * argument. The user can change the sort order, and that choice is persisted. The default sort is
 * by creation date.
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

import unnamed.TagsListModeCreator;
import unnamed.TagsTitleLoader;

public class TagsListMode extends DocumentListMode {

	public static final Parcelable.Creator CREATOR = new TagsListModeCreator();

	/**
	 * Builds an instance from the parcel for the creator; the loader-typed argument is ignored.
	 */
	public TagsListMode(Parcel source, TagsTitleLoader unused) {
		this(source);
	}

	private TagsListMode(Parcel source) {
		super(source);
	}
	
	/**
	 * A null baseMode makes every copied value null. A base whose folder equals FOLDER_NONE also
	 * passes a null folder. For example, a base with group 5 and folder FOLDER_NONE gives group 5
	 * and folder null.
	 */
	public TagsListMode(DocumentListMode baseMode, String tag) {
		super(baseMode != null ? baseMode.getLocalGroupId() : null,
                baseMode != null ? (FOLDER_NONE.equals(baseMode.getLocalFolderId())? null : baseMode.getLocalFolderId()) : null,
                Integer.MAX_VALUE, tag,
                baseMode != null ? baseMode.getTrashed() : null,
                baseMode != null ? baseMode.getFavorites() : null,
                baseMode != null ? baseMode.getAuthored() : null,
                baseMode != null ? baseMode.getRecentlyAdded() : null,
                baseMode != null ? baseMode.getRecentlyRead() : null);
	}
	
	@Override
	public boolean isOpenSearchEnabled() {
		return true;
	}

	@Override
	public boolean isChangeSortOrderActive() {
		// Unlike the recently read and trash modes' fixed behaviour, sort changes here are allowed
		// and saved.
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
		// Folders are never shown under a tag.
		return new NullCursorProvider();
	}

	@Override
	protected SortOrder obtainDefaultSortOrder() {
		return new CreationDateSortOrder(false);
	}

	@Override
	public String getTrackingName() {
		return "tag";
	}

    @Override
    public Loader obtainActionBarTitleLoaderProvider(Context context) {
        return new TagsTitleLoader(this, context);
    }

	@Override
	public int describeContents() {
		return 0;
	}

}

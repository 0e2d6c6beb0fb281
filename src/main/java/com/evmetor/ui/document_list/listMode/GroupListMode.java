/*
 * Lists the documents of one group that are in no folder and are not trashed, and shows the
 * group's folders through FoldersInGroupCursorProvider. The group id comes from the constructor;
 * the other filters are fixed. New folders can be created, and the user's sort order choice is
 * used over the CreationDateSortOrder default.
 */
package com.evmetor.ui.document_list.listMode;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.Loader;

import com.evmetor.content.cursorProvider.CursorProvider;
import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.CreationDateSortOrder;
import com.evmetor.content.cursorProvider.folders.FoldersInGroupCursorProvider;
import com.evmetor.ui.adapter.FoldersAdapter;

import unnamed.GroupListModeCreator;
import unnamed.GroupTitleLoader;

public class GroupListMode extends DocumentListMode{

    /**
     * Reads fields in writeToParcel's order through the base constructor.
     */
    private GroupListMode(Parcel parcel) {
        super(parcel);
    }

    public GroupListMode(long groupId) {
        // FOLDER_NONE makes the browse query add NoParentFolderFilter, so only documents outside
        // every folder appear beside the folder list. Search adds no folder filter for
        // FOLDER_NONE, so it covers all of the group's documents.
        super(groupId, FOLDER_NONE, 0, null, false, null, null, null, null);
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
        return false;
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
        // Folders come from the mode's own group id, with the projection that FoldersAdapter
        // expects.
        CursorProvider cursorProvider = new FoldersInGroupCursorProvider(getLocalGroupId());
        cursorProvider.setProjection(FoldersAdapter.FOLDERS_PROJECTION);
        return cursorProvider;
    }

    @Override
    protected SortOrder obtainDefaultSortOrder() {
        return new CreationDateSortOrder(false);
    }

    @Override
    public Loader obtainActionBarTitleLoaderProvider(Context context) {
        return new GroupTitleLoader(this,context,context);
    }


    /**
     * Android looks up this static CREATOR field by name to rebuild the mode from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new GroupListModeCreator();

    @Override
    public String getTrackingName() {
        return "Group";
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

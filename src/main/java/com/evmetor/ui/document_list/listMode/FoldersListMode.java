/*
 * Lists the documents of one folder together with its subfolders. The constructor copies the
 * group, tag and flag filters of the mode the user came from and replaces only the folder id and
 * the depth. In browse queries, depth 0 goes to FolderTreeFilter. Search on this mode still covers
 * the whole folder tree below this folder. Creating folders and removing documents from the folder
 * are offered here.
 */
package com.evmetor.ui.document_list.listMode;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.Loader;

import com.evmetor.content.cursorProvider.CursorProvider;
import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.CreationDateSortOrder;
import com.evmetor.content.cursorProvider.folders.SubFoldersCursorProvider;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.ui.adapter.FoldersAdapter;

import unnamed.FoldersListModeCreator;
import unnamed.FoldersTitleLoader;

public class FoldersListMode extends DocumentListMode {

    /**
     * Example: coming from GroupListMode(7) gives group 7, trashed false, the given folder and
     * depth 0. A null listMode leaves every filter but the folder null, so only FolderTreeFilter
     * restricts the list.
     */
    public FoldersListMode(DocumentListMode listMode, long folderId ){
        super(listMode != null ? listMode.getLocalGroupId() : null,
              folderId,
              0,
              listMode != null ? listMode.getTag() : null,
              listMode != null ? listMode.getTrashed() : null,
              listMode != null ? listMode.getFavorites() : null,
              listMode != null ? listMode.getAuthored() : null,
              listMode != null ? listMode.getRecentlyAdded() : null,
              listMode != null ? listMode.getRecentlyRead() : null);
    }

    @Override
    public CursorProvider obtainFoldersProvider() {
        // Lists the subfolders of getLocalFolderId(). The projection is set to
        // FoldersAdapter.FOLDERS_PROJECTION so the cursor has the columns that the adapter reads.
        SubFoldersCursorProvider cursorProvider = new SubFoldersCursorProvider(getLocalFolderId());
        cursorProvider.setProjection(FoldersAdapter.FOLDERS_PROJECTION);
        return cursorProvider;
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
        // Returns true here because the list is scoped to a folder through FolderTreeFilter.
        return true;
    }

    @Override
    protected SortOrder obtainDefaultSortOrder() {
        return new CreationDateSortOrder(false);
    }

    /**
     * Reads fields in writeToParcel's order through the base constructor; unlike the other modes,
     * this one is public.
     */
    public FoldersListMode(Parcel parcel) {
        super(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator CREATOR = new FoldersListModeCreator();

    @Override
    public Loader obtainActionBarTitleLoaderProvider(Context context) {
        // The title loader also receives FOLDERS_CONTENT_URI, presumably to name the current
        // folder.
        return new FoldersTitleLoader(this,context,context, EvmetorContentProvider.FOLDERS_CONTENT_URI);
    }

    @Override
    public String getTrackingName() {
        return "Folder";
    }
}

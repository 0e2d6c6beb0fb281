/*
 * Describes how a document list screen is filtered and what it offers, as one immutable set of
 * optional filters: group, folder, folder depth, tag, and the trashed, favorites, authored,
 * recently-added and recently-read flags. Those fields become cursor providers in two ways:
 * createSearchSqlQueryCursorProviderForNonSearch builds the browse query, and
 * createSearchSqlQueryCursorProviderForSearch builds the search query; both share applyFilters.
 * Subclasses fix the filter values and supply the action flags, default sort order, folder list
 * provider, title loader and tracking name. The Parcel constructor must read values in exactly the
 * order writeToParcel writes them.
 */
package com.evmetor.ui.document_list.listMode;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.Loader;

import com.evmetor.content.cursorProvider.CursorProvider;
import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.content.cursorProvider.SqlQueryCursorProvider;
import com.evmetor.content.cursorProvider.documents.DocumentSearchCursorProvider;
import com.evmetor.content.cursorProvider.documents.filter.FavoritesFilter;
import com.evmetor.content.cursorProvider.documents.filter.FolderTreeFilter;
import com.evmetor.content.cursorProvider.documents.filter.GroupFilter;
import com.evmetor.content.cursorProvider.documents.filter.MyPublicationsFilter;
import com.evmetor.content.cursorProvider.documents.filter.NoParentFolderFilter;
import com.evmetor.content.cursorProvider.documents.filter.RecentlyAddedFilter;
import com.evmetor.content.cursorProvider.documents.filter.RecentlyReadFilter;
import com.evmetor.content.cursorProvider.documents.filter.TagFilter;
import com.evmetor.content.cursorProvider.documents.filter.TrashedFilter;
import com.evmetor.database.EvmetorContentProvider;

public abstract class DocumentListMode implements Parcelable{

    // Folder id meaning "documents that are in no folder"
    public static final Long FOLDER_NONE = Long.MIN_VALUE;

    private final Long localGroupId;
    private final Long localFolderId;
    /**
     * Used as the FolderTreeFilter depth only for browsing; the search query always uses
     * Integer.MAX_VALUE instead.
     */
    private final int folderHierarchyDepth;
    private final String tag;
    /**
     * For tag and trashed, any non-null value adds a filter, so trashed=false still restricts the
     * list to untrashed documents; for favorites, authored, recentlyAdded and recentlyRead, false
     * acts the same as null.
     */
    private final Boolean trashed;
    private final Boolean favorites;
    private final Boolean authored;
    private final Boolean recentlyAdded;
    private final Boolean recentlyRead;


    protected DocumentListMode(
            Long localGroupId,
            Long localFolderId,
            int folderHierarchyDepth,
            String tag,
            Boolean trashed,
            Boolean favorites,
            Boolean authored,
            Boolean recentlyAdded,
            Boolean recentlyRead) {
        this.localGroupId = localGroupId;
        this.localFolderId = localFolderId;
        this.folderHierarchyDepth = folderHierarchyDepth;
        this.tag = tag;
        this.trashed = trashed;
        this.favorites = favorites;
        this.authored = authored;
        this.recentlyAdded = recentlyAdded;
        this.recentlyRead = recentlyRead;
    }


    /**
     * Java evaluates arguments left to right, so each nullable value's presence int is read just
     * before the value itself, matching writeToParcel. Example: group 5, no folder, depth 0 reads
     * as 1, 5L, 0, 0, then the rest.
     */
    protected DocumentListMode(Parcel parcel) {
        this(parcel.readInt()>0?parcel.readLong():null,
             parcel.readInt()>0?parcel.readLong():null,
             parcel.readInt(),
             parcel.readInt()>0?parcel.readString():null,
             parcel.readInt()>0?parcel.readInt()>0:null,
             parcel.readInt()>0?parcel.readInt()>0:null,
             parcel.readInt()>0?parcel.readInt()>0:null,
             parcel.readInt()>0?parcel.readInt()>0:null,
             parcel.readInt()>0?parcel.readInt()>0:null);
    }

    /**
     * When false, any sort order override passed to createSearchSqlQueryCursorProviderForNonSearch
     * is ignored and obtainDefaultSortOrder is always used.
     */
    public abstract boolean persistSortOrderChange();

    public abstract boolean isChangeSortOrderActive();

    public abstract boolean isAddDocumentEnabled();

    public abstract boolean isNewFolderEnabled();

    public abstract boolean isOpenSearchEnabled();

    public abstract boolean isFavoriteAndUnfavoriteDocumentEnable();

    public abstract boolean isTrashDocumentEnabled();

    public abstract boolean isRestoreDocumentEnabled();

    public abstract boolean isDeleteDocumentEnabled();

    public abstract boolean isShareDocumentEnabled();

    public abstract boolean isEmailDocumentEnabled();

    public abstract boolean isRemoveDocumentFromFolderEnabled();

    public abstract CursorProvider obtainFoldersProvider();

    public final Long getLocalGroupId() {
        return localGroupId;
    }

    public final Long getLocalFolderId() {
        return localFolderId;
    }

    public final String getTag(){
        return this.tag;
    }
    public final Boolean getTrashed() {
        return trashed;
    }

    public final Boolean getFavorites() {
        return favorites;
    }

    public final Boolean getAuthored() {
        return authored;
    }

    public final Boolean getRecentlyAdded() {
        return recentlyAdded;
    }

    public final Boolean getRecentlyRead() {
        return recentlyRead;
    }

    /**
     * The tag is toString, so two modes of the same class with equal fields share a fragment tag,
     * while different subclasses never do, because the class name is part of the tag.
     */
    public final String getFragmentTag() {
        return toString();
    }

    public void onResume(Context context) {}

    public abstract Loader obtainActionBarTitleLoaderProvider(Context context);

    /**
     * Sort order used when no persisted sort order applies for the current mode
     * @return The default sort order
     */
    protected abstract SortOrder obtainDefaultSortOrder();

    /**
     * Builds the browse query on DOCUMENTS_CONTENT_URI. A real folder id adds a FolderTreeFilter
     * limited to folderHierarchyDepth, FOLDER_NONE adds NoParentFolderFilter, and a null folder
     * adds no folder filter. The shared filters and the sort order follow.
     */
    public final SqlQueryCursorProvider createSearchSqlQueryCursorProviderForNonSearch(SortOrder sortOrderOverride) {

        SqlQueryCursorProvider cursorProvider = new SqlQueryCursorProvider(EvmetorContentProvider.DOCUMENTS_CONTENT_URI);

        if (this.localFolderId != null) {
            if (!FOLDER_NONE.equals(this.localFolderId)) {
                cursorProvider.addFilters(new FolderTreeFilter(this.localFolderId, this.folderHierarchyDepth));
            }
            else cursorProvider.addFilters(new NoParentFolderFilter());
        }

        applyFilters(cursorProvider);

        SortOrder sortOrder = obtainDefaultSortOrder();

        // Example: with a user override, FavoritesListMode (persist true) sorts by the override,
        // while MyPublicationsListMode (persist false) keeps PublicationYearSortOrder.
        if (sortOrderOverride != null && persistSortOrderChange()) sortOrder = sortOrderOverride;

        cursorProvider.setSortOrder(sortOrder);

        return cursorProvider;
    }

    /**
     * Unlike browsing, search sets no sort order here and applies the shared filters before the
     * folder filter.
     */
    public final DocumentSearchCursorProvider createSearchSqlQueryCursorProviderForSearch() {

        DocumentSearchCursorProvider cursorProvider = new DocumentSearchCursorProvider();

        applyFilters(cursorProvider);

        // The folder tree is searched at unlimited depth, and FOLDER_NONE adds nothing here, so
        // search spans every folder instead of only documents with no parent folder.
        if (localFolderId != null && !FOLDER_NONE.equals(localFolderId))
            cursorProvider.addFilters(new FolderTreeFilter(localFolderId, Integer.MAX_VALUE));

        return cursorProvider;
    }

    private void applyFilters(SqlQueryCursorProvider cursorProvider){

        if (localGroupId != null) cursorProvider.addFilters(new GroupFilter(localGroupId));

        if (tag != null) {
            cursorProvider.addFilters(new TagFilter(tag));
        }

        if (trashed != null) {
            cursorProvider.addFilters(new TrashedFilter(trashed));
        }

        if (favorites != null && favorites) cursorProvider.addFilters(new FavoritesFilter());

        if (authored != null && authored) cursorProvider.addFilters(new MyPublicationsFilter());

        if (recentlyAdded != null && recentlyAdded) cursorProvider.addFilters(new RecentlyAddedFilter());

        if (recentlyRead != null && recentlyRead) cursorProvider.addFilters(new RecentlyReadFilter());
    }

    /**
     * Each nullable field is written as a presence int (1 or 0) followed by the value only when
     * present; Booleans are written as ints 1 or 0. Any change here must be mirrored in the Parcel
     * constructor.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(localGroupId!=null?1:0);
        if (localGroupId!=null) dest.writeLong(localGroupId);
        dest.writeInt(localFolderId!=null?1:0);
        if (localFolderId!=null) dest.writeLong(localFolderId);
        dest.writeInt(folderHierarchyDepth);
        dest.writeInt(this.tag!=null?1:0);
        if (this.tag!=null) dest.writeString(this.tag);
        dest.writeInt(trashed!=null?1:0);
        if (trashed!=null) dest.writeInt(trashed?1:0);
        dest.writeInt(favorites!=null?1:0);
        if (favorites!=null) dest.writeInt(favorites?1:0);
        dest.writeInt(authored!=null?1:0);
        if (authored!=null) dest.writeInt(authored?1:0);
        dest.writeInt(recentlyAdded!=null?1:0);
        if (recentlyAdded!=null) dest.writeInt(recentlyAdded?1:0);
        dest.writeInt(recentlyRead!=null?1:0);
        if (recentlyRead!=null) dest.writeInt(recentlyRead?1:0);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "localGroupId=" + localGroupId +
                ", localFolderId=" + localFolderId +
                ", folderHierarchyDepth=" + folderHierarchyDepth +
                ", trashed=" + trashed +
                ", favorites=" + favorites +
                ", authored=" + authored +
                ", recentlyAdded=" + recentlyAdded +
                ", recentlyRead=" + recentlyRead +
                ", tag='" + tag + '\'' +
                '}';
    }

    public abstract String getTrackingName();

}

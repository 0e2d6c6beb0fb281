/*
 * Queries the documents content URI with filters chosen by the constructor, an optional search
 * parameter and a sort order. Each non-null constructor argument adds one filter, in a fixed order
 * that also sets the order of the selection parts and their arguments. Besides the cursor, it
 * registers the observer on the files, folder-to-document and read-positions URIs, so changes
 * under those also notify it.
 */
package com.evmetor.content.cursorProvider.documents;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.content.cursorProvider.SqlQueryCursorProvider;
import com.evmetor.content.cursorProvider.documents.filter.FavoritesFilter;
import com.evmetor.content.cursorProvider.documents.filter.FolderTreeFilter;
import com.evmetor.content.cursorProvider.documents.filter.GroupFilter;
import com.evmetor.content.cursorProvider.documents.filter.MyPublicationsFilter;
import com.evmetor.content.cursorProvider.documents.filter.NoParentFolderFilter;
import com.evmetor.content.cursorProvider.documents.filter.RecentlyAddedFilter;
import com.evmetor.content.cursorProvider.documents.filter.RecentlyReadFilter;
import com.evmetor.content.cursorProvider.documents.filter.TagFilter;
import com.evmetor.content.cursorProvider.documents.filter.TrashedFilter;
import com.evmetor.database.FoldersTable;
import com.evmetor.database.EvmetorContentProvider;

public class DocumentsCursorProvider extends SqlQueryCursorProvider {

    public String searchText;

    public DocumentsCursorProvider() {
        // The no-argument form applies no filters and no sort order.
        this(null, null, null, false, null, null, null, null, null, null, null);
    }

    public DocumentsCursorProvider(String searchText) {
        this(searchText, null, null, false, null, null, null, null, null, null, null);
    }

    public DocumentsCursorProvider(String searchText, Long groupId, Long folderId, boolean recurseSubfolders, String tag
            , Boolean trash, Boolean favorites, Boolean myPublications, Boolean recentlyAdded, Boolean recentlyRead, SortOrder sortOrder) {

        if (groupId != null) {
            addFilters(new GroupFilter(groupId));
        }

        if (folderId != null) {
            // recurseSubfolders passes Integer.MAX_VALUE as the FolderTreeFilter's second
            // argument, and 0 otherwise; the non-recursive case first checks for
            // FoldersTable.NON_FOLDER_LOCAL_ID, which uses NoParentFolderFilter instead.
            if (recurseSubfolders) {
                addFilters(new FolderTreeFilter(folderId, Integer.MAX_VALUE));
            } else if (FoldersTable.NON_FOLDER_LOCAL_ID.equals(folderId)) {
                addFilters(new NoParentFolderFilter());
            } else {
                addFilters(new FolderTreeFilter(folderId, 0));
            }
        }

        if (tag != null) {
            addFilters(new TagFilter(tag));
        }

        // Trash is tri-state: null adds no filter, while both true and false add a TrashedFilter.
        if (trash != null) {
            addFilters(new TrashedFilter(trash));
        }

        // These four flags act only when TRUE; null and FALSE both mean no filter.
        if (favorites != null && favorites) {
            addFilters(new FavoritesFilter());
        }

        if (myPublications != null && myPublications) {
            addFilters(new MyPublicationsFilter());
        }

        if (recentlyAdded != null && recentlyAdded) {
            addFilters(new RecentlyAddedFilter());
        }

        if (recentlyRead != null && recentlyRead) {
            addFilters(new RecentlyReadFilter());
        }

        this.searchText = searchText;
        if (!TextUtils.isEmpty(searchText)) {
            this.searchText = searchText;
        }

        // With a null sort order, get passes null as the query's sort argument.
        setSortOrder(sortOrder);
    }

    @Override
    public Uri getContentUri() {
        Uri.Builder builder = EvmetorContentProvider.DOCUMENTS_CONTENT_URI.buildUpon();

        // Only null skips the parameter, so an empty search text is still appended.
        if (searchText != null) {
            builder.appendQueryParameter("search", searchText);
        }

        return builder.build();
    }

    @Override
    public void  registerContentObserver(ContentResolver contentResolver, ContentObserver observer, Cursor data) {
        super.registerContentObserver(contentResolver, observer, data);
        // The true argument makes each registration also fire for changes to URIs beneath the
        // given one.
        contentResolver.registerContentObserver(EvmetorContentProvider.FILES_CONTENT_URI, true, observer);
        contentResolver.registerContentObserver(EvmetorContentProvider.FOLDER_TO_DOCUMENT_CONTENT_URI, true, observer);
        contentResolver.registerContentObserver(EvmetorContentProvider.READ_POSITIONS_CONTENT_URI, true, observer);
    }
}

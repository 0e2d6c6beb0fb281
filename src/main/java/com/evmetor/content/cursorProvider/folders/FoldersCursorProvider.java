/*
 * Builds a folders query for the content provider, ordered by name ignoring case. The factory
 * chooses filters by position: top-level listings are narrowed to one group and to rows without a
 * parent, while subfolder listings are narrowed only by parent id.
 */
package com.evmetor.content.cursorProvider.folders;

import android.net.Uri;

import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.content.cursorProvider.SqlQueryCursorProvider;
import com.evmetor.content.cursorProvider.folders.filter.GroupFilter;
import com.evmetor.content.cursorProvider.folders.filter.ParentFolderFilter;
import com.evmetor.content.cursorProvider.folders.filter.RootFolderFilter;
import com.evmetor.database.FoldersTable;
import com.evmetor.database.EvmetorContentProvider;

public class FoldersCursorProvider extends SqlQueryCursorProvider {

    public FoldersCursorProvider() {
        // COLLATE NOCASE puts "alpha" before "Beta"; isAscending() picks ASC or DESC.
        setSortOrder(new SortOrder(true) {
            @Override
            public String getSqlSortOrder() {
                return "name" + " COLLATE NOCASE " + (isAscending() ? "ASC" : "DESC");
            }

            @Override
            public Type getType() {
                return null;
            }
        });
    }

    public static FoldersCursorProvider obtainFoldersCursorProvider(Long groupLocalId, long parentId) {
        FoldersCursorProvider cursorProvider = new FoldersCursorProvider();

        // A parentId of NON_FOLDER_LOCAL_ID means top level; groupLocalId is unboxed here, so it
        // must be non-null, yet the subfolder branch ignores it.
        if (FoldersTable.NON_FOLDER_LOCAL_ID == parentId) {
            cursorProvider.addFilters(new GroupFilter(groupLocalId));
            cursorProvider.addFilters(new RootFolderFilter());
        } else {
            cursorProvider.addFilters(new ParentFolderFilter(parentId));
        }

        return cursorProvider;
    }

    @Override
    public Uri getContentUri() {
        return EvmetorContentProvider.FOLDERS_CONTENT_URI;
    }
}

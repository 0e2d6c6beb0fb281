/*
 * Browser mode for one group. Its context sets the group id, the folder id to
 * FoldersTable.NON_FOLDER_LOCAL_ID and trashed false. With includeSubfolders false, the inherited
 * documents provider receives exactly those filters. The folder list uses the same group id and
 * folder constant, so folder and document queries share one pair of values. Groups come from
 * NullCursorProvider. The title is the group's name, read through the groups URI with the group id
 * appended and observed for changes.
 */
package com.evmetor.ui.library_navigation.browserMode;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.content.DataProvider;
import com.evmetor.content.cursorProvider.CursorProvider;
import com.evmetor.content.cursorProvider.NullCursorProvider;
import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.CreationDateSortOrder;
import com.evmetor.content.cursorProvider.folders.FoldersCursorProvider;
import com.evmetor.database.FoldersTable;
import com.evmetor.database.EvmetorContentProvider;

public class GroupBrowserMode extends BrowserMode
{
    public static final Parcelable.Creator<GroupBrowserMode> CREATOR = new Parcelable.Creator<GroupBrowserMode>() {
        @Override
        public GroupBrowserMode createFromParcel(Parcel in)
        {
            return new GroupBrowserMode(in);
        }

        @Override
        public GroupBrowserMode[] newArray(int size)
        {
            return new GroupBrowserMode[size];
        }
    };

    public GroupBrowserMode(long localGroupId)
    {
        // Uses the same folder constant as obtainFoldersCursorProvider, keeping the document and
        // folder queries on matching values.
        super(new LibraryContext.Builder().withGroupId(localGroupId)
                .withFolderId(FoldersTable.NON_FOLDER_LOCAL_ID).withTrashed(false).build());
    }

    @Override
    public String getTrackingName()
    {
        return "Group";
    }

    @Override
    public int getCode()
    {
        return CODE_GROUP;
    }

    @Override
    public boolean persistSortOrderChange()
    {
        return true;
    }

    @Override
    public boolean includeSubfolders()
    {
        return false;
    }

    @Override
    public SortOrder obtainDefaultSortOrder()
    {
        return new CreationDateSortOrder(false);
    }

    @Override
    public DataProvider<String> obtainTitleProvider(Context context)
    {
        return new DataProvider<String>() {
            // Built once when the provider is created, by appending localGroupId to the groups
            // URI; for example, id 12 adds the path segment 12.
            public final Uri groupUri = ContentUris.withAppendedId(EvmetorContentProvider.GROUPS_CONTENT_URI, getLibraryContext().localGroupId);

            @Override
            public void registerContentObserver(ContentResolver cr, ContentObserver contentObserver, String currentAccount)
            {
                // Observes only this group's URI and the URIs below it, not the URIs of other
                // groups.
                cr.registerContentObserver(groupUri, true, contentObserver);
            }

            @Override
            public String get(Context context)
            {
                String name = null;

                // The id in the URI selects the row, so no selection or arguments are passed and
                // only the name column is projected.
                Cursor foldersCursor = context.getContentResolver().query(groupUri, new String[] {"name"}, null, null, null);
                // An empty result leaves name null, and get returns it as is.
                if (foldersCursor.moveToFirst()) {
                    name = foldersCursor.getString(foldersCursor.getColumnIndex("name"));
                }
                // Closed once the name has been read, on both the found and the empty path.
                foldersCursor.close();

                return name;
            }
        };
    }

    @Override
    public CursorProvider obtainFoldersCursorProvider()
    {
        // The group id and the folder constant match the context built in the constructor.
        return FoldersCursorProvider.obtainFoldersCursorProvider(getLibraryContext().localGroupId, FoldersTable.NON_FOLDER_LOCAL_ID);
    }

    @Override
    public CursorProvider obtainGroupsCursorProvider()
    {
        return new NullCursorProvider();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public GroupBrowserMode(Parcel in)
    {
        super(in);
    }
}

/*
 * Browser mode for the contents of one folder. The context holds the folder id and an optional
 * group id. Because includeSubfolders returns false, the inherited documents provider gets the
 * folder id with subfolders excluded. The folder list comes from FoldersCursorProvider keyed by
 * this folder id, while groups come from NullCursorProvider. The title is read from the folders
 * content URI on each get call, and a content observer on that URI reports changes.
 */
package com.evmetor.ui.library_navigation.browserMode;

import android.content.ContentResolver;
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
import com.evmetor.database.EvmetorContentProvider;

public class FolderBrowserMode extends BrowserMode
{
    public static final Parcelable.Creator<FolderBrowserMode> CREATOR = new Parcelable.Creator<FolderBrowserMode>() {
        @Override
        public FolderBrowserMode createFromParcel(Parcel in)
        {
            return new FolderBrowserMode(in);
        }

        @Override
        public FolderBrowserMode[] newArray(int size)
        {
            return new FolderBrowserMode[size];
        }
    };

    /**
     * localGroupId is a boxed Long and may be null, while the folder id is a primitive, so a
     * folder id is always set.
     */
    public FolderBrowserMode(long localFolderId, Long localGroupId)
    {
        super(new LibraryContext.Builder().withGroupId(localGroupId).withFolderId(localFolderId).withTrashed(false).build());
    }

    @Override
    public String getTrackingName()
    {
        return "Folder";
    }

    @Override
    public int getCode()
    {
        return CODE_FOLDER;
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
    public DataProvider<String> obtainTitleProvider(Context context)
    {
        return new DataProvider<String>() {
            // The observer and the query use the same URI, so changes reported there reach whoever
            // refreshes the title.
            public final Uri contentUri = EvmetorContentProvider.FOLDERS_CONTENT_URI;

            @Override
            public void registerContentObserver(ContentResolver cr, ContentObserver contentObserver, String currentAccount)
            {
                // notifyForDescendants is true, so changes on any URI below the folders URI also
                // fire the observer, not only changes on the collection URI itself.
                cr.registerContentObserver(contentUri, true, contentObserver);
            }

            @Override
            public String get(Context context)
            {
                // Filters on _folder_id equal to this mode's folder id, which is read through
                // getLibraryContext() at the time of each call.
                Cursor nameCursor = context.getContentResolver().query(contentUri, new String[] {"name"},
                        "_folder_id = ?",
                        new String[] {String.valueOf(getLibraryContext().localFolderId)},
                        null);

                String name = null;
                // If no folder row matches, name stays null and get returns null.
                if (nameCursor.moveToFirst()) {
                    name = nameCursor.getString(nameCursor.getColumnIndex("name"));
                }
                // The name has already been copied out, so the cursor is closed before returning
                // on both paths.
                nameCursor.close();

                return name;
            }
        };
    }

    @Override
    public SortOrder obtainDefaultSortOrder()
    {
        return new CreationDateSortOrder(false);
    }

    @Override
    public CursorProvider obtainFoldersCursorProvider()
    {
        return FoldersCursorProvider.obtainFoldersCursorProvider(null, getLibraryContext().localFolderId);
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

    public FolderBrowserMode(Parcel in)
    {
        super(in);
    }
}

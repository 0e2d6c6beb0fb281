/*
 * Browser mode that narrows an existing library context to one tag and shows its title as that
 * tag. The constructor copies every field of the given context and sets the tag. It clears the
 * folder when none is given or when the folder is NON_FOLDER_LOCAL_ID, the id OverviewBrowserMode
 * uses. Groups and folders are not listed, and sort changes are persisted.
 */
package com.evmetor.ui.library_navigation.browserMode;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.content.DataProvider;
import com.evmetor.content.cursorProvider.CursorProvider;
import com.evmetor.content.cursorProvider.NullCursorProvider;
import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.CreationDateSortOrder;
import com.evmetor.database.FoldersTable;

public class TagBrowserMode extends BrowserMode {

    public TagBrowserMode(String tag, LibraryContext libraryContext) {
        // Example: a context with folder NON_FOLDER_LOCAL_ID (as OverviewBrowserMode builds) gives
        // folder null, while folder 42 is kept as 42. A null context gives a context where only
        // the tag is set. Group and flags such as trashed are carried over from the given context.
        super(new LibraryContext.Builder(libraryContext)
                .withFolderId((libraryContext == null || FoldersTable.NON_FOLDER_LOCAL_ID.equals(libraryContext.localFolderId))
                    ? null
                    : libraryContext.localFolderId )
                .withTag(tag).build());
    }

    @Override
    public int getCode() {
        // Unique among the codes 0 and 5 to 9 used by the modes in this package.
        return 8;
    }

    @Override
    public DataProvider<String> obtainTitleProvider(Context context) {
        return new DataProvider<String>() {
            @Override
            public String get(Context context) {
                // Reads the tag from getLibraryContext() on every call instead of a string
                // resource, so a null tag gives a null title.
                return getLibraryContext().tag;
            }

            @Override
            public void registerContentObserver(ContentResolver contentResolver, ContentObserver observer, String accountId) {
            }
        };
    }

    @Override
    public CursorProvider obtainGroupsCursorProvider() {
        // No group or folder sections in tag view.
        return new NullCursorProvider();
    }

    @Override
    public CursorProvider obtainFoldersCursorProvider() {
        return new NullCursorProvider();
    }

    @Override
    public SortOrder obtainDefaultSortOrder() {
        return new CreationDateSortOrder(false);
    }

    @Override
    public boolean includeSubfolders() {
        return true;
    }

    @Override
    public boolean persistSortOrderChange() {
        // True here and in TrashBrowserMode; the other modes in this package return false.
        return true;
    }

    @Override
    public String getTrackingName() {
        return "Tag";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public TagBrowserMode(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<TagBrowserMode> CREATOR = new Parcelable.Creator<TagBrowserMode>() {
        @Override
        public TagBrowserMode createFromParcel(Parcel in) {
            return new TagBrowserMode(in);
        }

        @Override
        public TagBrowserMode[] newArray(int size) {
            return new TagBrowserMode[size];
        }
    };
}

/*
 * Browser mode listing trashed documents without group or folder sections. Its LibraryContext sets
 * only trashed to true, so group and folder are left unset. Every other mode here sets group 0 or
 * copies a group. It has the only default sort built with true, and like TagBrowserMode it
 * persists sort changes. Parcel restoring is delegated to BrowserMode through CREATOR.
 */
package com.evmetor.ui.library_navigation.browserMode;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.R;
import com.evmetor.content.DataProvider;
import com.evmetor.content.cursorProvider.CursorProvider;
import com.evmetor.content.cursorProvider.NullCursorProvider;
import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.DocumentTitleSortOrder;

public class TrashBrowserMode extends BrowserMode {

    public TrashBrowserMode() {
        // Group stays null here, so trashed items are not limited to group 0 as the other fixed
        // modes are.
        super(new LibraryContext.Builder()
                .withTrashed(true)
                .build());
    }

    @Override
    public int getCode() {
        // Unique among the codes 0 and 5 to 9 used by the modes in this package.
        return 9;
    }

    @Override
    public DataProvider<String> obtainTitleProvider(Context context) {
        // Fixed string-resource title; the empty observer hook means the title never reports
        // changes.
        return new DataProvider<String>() {
            @Override
            public String get(Context context) {
                return context.getString(R.string.trash);
            }

            @Override
            public void registerContentObserver(ContentResolver contentResolver, ContentObserver observer, String accountId) {
            }
        };
    }

    @Override
    public CursorProvider obtainGroupsCursorProvider() {
        return new NullCursorProvider();
    }

    @Override
    public CursorProvider obtainFoldersCursorProvider() {
        return new NullCursorProvider();
    }

    @Override
    public SortOrder obtainDefaultSortOrder() {
        // The only default sort in this package constructed with true; the others pass false.
        return new DocumentTitleSortOrder(true);
    }

    @Override
    public boolean includeSubfolders() {
        return true;
    }

    @Override
    public boolean persistSortOrderChange() {
        // Shares true with TagBrowserMode; the remaining modes return false.
        return true;
    }

    @Override
    public String getTrackingName() {
        return "Trash";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public TrashBrowserMode(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<TrashBrowserMode> CREATOR = new Parcelable.Creator<TrashBrowserMode>() {
        @Override
        public TrashBrowserMode createFromParcel(Parcel in) {
            return new TrashBrowserMode(in);
        }

        @Override
        public TrashBrowserMode[] newArray(int size) {
            return new TrashBrowserMode[size];
        }
    };
}

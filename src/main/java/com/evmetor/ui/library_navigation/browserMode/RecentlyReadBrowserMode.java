/*
 * Browser mode listing documents of group 0 flagged as recently read and not trashed, without
 * group or folder sections. The filter reaches BrowserMode through a LibraryContext, and the
 * overrides supply a fixed title, null group and folder providers, a recently-read default sort
 * and code 7. Parcel restoring is delegated to BrowserMode through CREATOR.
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
import com.evmetor.content.cursorProvider.documents.sort_order.RecentlyReadSortOrder;

public class RecentlyReadBrowserMode extends BrowserMode {

    public RecentlyReadBrowserMode() {
        // Differs from RecentlyAddedBrowserMode only in which recent flag is set to true.
        super(new LibraryContext.Builder()
                .withGroupId(0l)
                .withRecentlyRead(true)
                .withTrashed(false)
                .build());
    }

    @Override
    public int getCode() {
        // Unique among the codes 0 and 5 to 9 used by the modes in this package.
        return 7;
    }

    @Override
    public DataProvider<String> obtainTitleProvider(Context context) {
        // The title comes from a string resource and does not depend on data, so no content
        // observer is registered.
        return new DataProvider<String>() {
            @Override
            public String get(Context context) {
                return context.getString(R.string.recently_read);
            }

            @Override
            public void registerContentObserver(ContentResolver contentResolver, ContentObserver observer, String accountId) {;
            }
        };
    }

    @Override
    public CursorProvider obtainGroupsCursorProvider() {
        // NullCursorProvider for both groups and folders leaves only the document list.
        return new NullCursorProvider();
    }

    @Override
    public CursorProvider obtainFoldersCursorProvider() {
        return new NullCursorProvider();
    }

    @Override
    public SortOrder obtainDefaultSortOrder() {
        // The only mode here whose default sort is RecentlyReadSortOrder, matching its
        // recentlyRead filter.
        return new RecentlyReadSortOrder(false);
    }

    @Override
    public boolean includeSubfolders() {
        return true;
    }

    @Override
    public boolean persistSortOrderChange() {
        // Returns false, like the other fixed-filter modes; only the tag and trash modes return
        // true.
        return false;
    }

    @Override
    public String getTrackingName() {
        return "Recently Read";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public RecentlyReadBrowserMode(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<RecentlyReadBrowserMode> CREATOR = new Parcelable.Creator<RecentlyReadBrowserMode>() {
        @Override
        public RecentlyReadBrowserMode createFromParcel(Parcel in) {
            return new RecentlyReadBrowserMode(in);
        }

        @Override
        public RecentlyReadBrowserMode[] newArray(int size) {
            return new RecentlyReadBrowserMode[size];
        }
    };
}

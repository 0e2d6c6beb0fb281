/*
 * Browser mode listing documents of group 0 flagged as recently added and not trashed, as a flat
 * list. It passes that filter to BrowserMode through a LibraryContext and overrides the per-mode
 * hooks: a fixed title, null providers for groups and folders, creation-date default sort and code
 * 6. Parcel restoring goes through CREATOR into BrowserMode's Parcel constructor.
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
import com.evmetor.content.cursorProvider.documents.sort_order.CreationDateSortOrder;

public class RecentlyAddedBrowserMode extends BrowserMode {

    public RecentlyAddedBrowserMode() {
        // Only recentlyAdded, group and trashed are set; folder, tag and the other flags stay
        // null, so they do not filter.
        super(new LibraryContext.Builder()
                .withGroupId(0l)
                .withRecentlyAdded(true)
                .withTrashed(false)
                .build());
    }

    @Override
    public int getCode() {
        // Unique among the codes 0 and 5 to 9 used by the modes in this package.
        return 6;
    }

    @Override
    public DataProvider<String> obtainTitleProvider(Context context) {
        // The title is a fixed string resource, so the observer hook is left empty.
        return new DataProvider<String>() {
            @Override
            public String get(Context context) {
                return context.getString(R.string.recently_added);
            }

            @Override
            public void registerContentObserver(ContentResolver contentResolver, ContentObserver observer, String accountId) {
            }
        };
    }

    @Override
    public CursorProvider obtainGroupsCursorProvider() {
        // No group or folder sections; only documents are listed.
        return new NullCursorProvider();
    }

    @Override
    public CursorProvider obtainFoldersCursorProvider() {
        return new NullCursorProvider();
    }

    @Override
    public SortOrder obtainDefaultSortOrder() {
        // Same default as OverviewBrowserMode and TagBrowserMode: CreationDateSortOrder with
        // false.
        return new CreationDateSortOrder(false);
    }

    @Override
    public boolean includeSubfolders() {
        return true;
    }

    @Override
    public boolean persistSortOrderChange() {
        // Sort changes are not persisted here, unlike the tag and trash modes.
        return false;
    }

    @Override
    public String getTrackingName() {
        return "Recently Added";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public RecentlyAddedBrowserMode(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<RecentlyAddedBrowserMode> CREATOR = new Parcelable.Creator<RecentlyAddedBrowserMode>() {
        @Override
        public RecentlyAddedBrowserMode createFromParcel(Parcel in) {
            return new RecentlyAddedBrowserMode(in);
        }

        @Override
        public RecentlyAddedBrowserMode[] newArray(int size) {
            return new RecentlyAddedBrowserMode[size];
        }
    };
}

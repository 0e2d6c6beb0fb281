/*
 * Browser mode listing authored, untrashed documents of group 0 as a flat list without group or
 * folder sections. It hands a prebuilt LibraryContext to BrowserMode and overrides the per-mode
 * hooks: a fixed title, null cursor providers for groups and folders, a publication-year default
 * sort and a mode code. Instances are rebuilt from a Parcel through CREATOR, and the Parcel
 * constructor leaves all restoring to BrowserMode.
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
import com.evmetor.content.cursorProvider.documents.sort_order.PublicationYearSortOrder;

public class MyPublicationsBrowserMode extends BrowserMode {

    public MyPublicationsBrowserMode() {
        // Trashed is set to false rather than left null, so the flag is part of the filter. The
        // folder stays unset.
        super(new LibraryContext.Builder()
                .withGroupId(0l)
                .withAuthored(true)
                .withTrashed(false)
                .build());
    }

    @Override
    public int getCode() {
        // Differs from the codes 0, 6, 7, 8 and 9 returned by the other modes in this package.
        return 5;
    }

    @Override
    public DataProvider<String> obtainTitleProvider(Context context) {
        // The title is a fixed string resource, so registerContentObserver has nothing to
        // register.
        return new DataProvider<String>() {
            @Override
            public String get(Context context) {
                return context.getString(R.string.my_publications);
            }

            @Override
            public void registerContentObserver(ContentResolver contentResolver, ContentObserver observer, String accountId) {
            }
        };
    }

    @Override
    public CursorProvider obtainGroupsCursorProvider() {
        // Returning NullCursorProvider for both groups and folders keeps those sections empty in
        // this mode.
        return new NullCursorProvider();
    }

    @Override
    public CursorProvider obtainFoldersCursorProvider() {
        return new NullCursorProvider();
    }

    @Override
    public SortOrder obtainDefaultSortOrder() {
        return new PublicationYearSortOrder(false);
    }

    @Override
    public boolean includeSubfolders() {
        return true;
    }

    @Override
    public boolean persistSortOrderChange() {
        // False here as in the overview and recent modes, unlike TagBrowserMode and
        // TrashBrowserMode.
        return false;
    }

    @Override
    public String getTrackingName() {
        return "My Publications";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public MyPublicationsBrowserMode(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<MyPublicationsBrowserMode> CREATOR = new Parcelable.Creator<MyPublicationsBrowserMode>() {
        @Override
        public MyPublicationsBrowserMode createFromParcel(Parcel in) {
            return new MyPublicationsBrowserMode(in);
        }

        @Override
        public MyPublicationsBrowserMode[] newArray(int size) {
            return new MyPublicationsBrowserMode[size];
        }
    };
}

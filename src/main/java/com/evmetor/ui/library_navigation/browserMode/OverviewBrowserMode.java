/*
 * Top-level library mode that lists groups and the folders of group 0 under NON_FOLDER_LOCAL_ID
 * but no documents. Its LibraryContext uses the same group and folder ids as the folders cursor,
 * so the two must change together. It is the only mode in this package that takes extra static
 * option codes, which are handed straight to BrowserMode. It is also the only one that overrides
 * the documents cursor provider.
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
import com.evmetor.content.cursorProvider.folders.FoldersCursorProvider;
import com.evmetor.content.cursorProvider.groups.NoLibraryGroupsCursorProvider;
import com.evmetor.database.FoldersTable;

public class OverviewBrowserMode extends BrowserMode {

    /**
     * The varargs may be empty; the array is passed on unchanged.
     */
    public OverviewBrowserMode(int... extraStaticOptionCodes) {
        super(new LibraryContext.Builder()
                .withGroupId(0l)
                .withFolderId(FoldersTable.NON_FOLDER_LOCAL_ID)
                .withTrashed(false)
                .build(), extraStaticOptionCodes);
    }

    @Override
    public int getCode() {
        // Code 0, distinct from the codes 5 to 9 used by the other modes in this package.
        return 0;
    }

    @Override
    public boolean persistSortOrderChange() {
        return false;
    }

    @Override
    public CursorProvider obtainDocumentsCursorProvider(SortOrder sortOrder) {
        // Returns a NullCursorProvider whatever sortOrder is, so the default sort below never
        // affects a document list here.
        return new NullCursorProvider();
    }

    @Override
    public DataProvider<String> obtainTitleProvider(Context context) {
        return new DataProvider<String>() {
            @Override
            public String get(Context context) {
                return context.getString(R.string.library);
            }

            @Override
            public void registerContentObserver(ContentResolver contentResolver, ContentObserver observer, String accountId) {
            }
        };
    }

    @Override
    public CursorProvider obtainGroupsCursorProvider() {
        // The only mode here that supplies a real groups provider; the others return
        // NullCursorProvider.
        return new NoLibraryGroupsCursorProvider();
    }

    @Override
    public CursorProvider obtainFoldersCursorProvider() {
        // Uses the same group id 0 and folder id as the LibraryContext built in the constructor.
        return FoldersCursorProvider.obtainFoldersCursorProvider(0l, FoldersTable.NON_FOLDER_LOCAL_ID);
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
    public String getTrackingName() {
        return "My Library Overview";
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public OverviewBrowserMode(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<OverviewBrowserMode> CREATOR = new Parcelable.Creator<OverviewBrowserMode>() {
        @Override
        public OverviewBrowserMode createFromParcel(Parcel source) {
            return new OverviewBrowserMode(source);
        }

        @Override
        public OverviewBrowserMode[] newArray(int size) {
            return new OverviewBrowserMode[size];
        }
    };
}

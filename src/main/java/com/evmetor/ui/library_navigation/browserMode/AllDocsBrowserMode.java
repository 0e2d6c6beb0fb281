/*
 * Browser mode for the whole library's document list. Its context sets group id 0, no folder and
 * trashed false. With includeSubfolders true, the inherited obtainDocumentsCursorProvider passes
 * these filters with subfolders included. Group and folder lists both come from
 * NullCursorProvider, and the title is a fixed string resource. BrowserMode handles parcelling,
 * and CREATOR with the Parcel constructor rebuilds the mode.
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

public class AllDocsBrowserMode extends BrowserMode
{
    /**
     * Android calls this creator to rebuild the mode from a Parcel written by
     * BrowserMode.writeToParcel.
     */
    public static final Parcelable.Creator<AllDocsBrowserMode> CREATOR = new Parcelable.Creator<AllDocsBrowserMode>() {
        @Override
        public AllDocsBrowserMode createFromParcel(Parcel in)
        {
            return new AllDocsBrowserMode(in);
        }

        @Override
        public AllDocsBrowserMode[] newArray(int size)
        {
            return new AllDocsBrowserMode[size];
        }
    };

    public AllDocsBrowserMode()
    {
        // No static options are passed, so staticOptions is an empty array and writeToParcel
        // writes a length of 0.
        super(new LibraryContext.Builder().withGroupId(0L).withFolderId(null).withTrashed(false).build());
    }

    @Override
    public int getCode()
    {
        return CODE_ALL_DOCS;
    }

    @Override
    public String getTrackingName()
    {
        return "All Documents";
    }

    @Override
    public boolean persistSortOrderChange()
    {
        return true;
    }

    @Override
    public boolean includeSubfolders()
    {
        return true;
    }

    @Override
    public DataProvider<String> obtainTitleProvider(Context context)
    {
        // The observer registration is empty because the title is a constant string resource that
        // no data change can alter.
        return new DataProvider<String>() {
            @Override
            public void registerContentObserver(ContentResolver cr, ContentObserver contentObserver, String currentAccount)
            {
            }

            @Override
            public String get(Context context)
            {
                return context.getString(R.string.all_documents);
            }
        };
    }

    @Override
    public SortOrder obtainDefaultSortOrder()
    {
        // Used by obtainDocumentsCursorProvider whenever the caller passes a null sort order.
        return new CreationDateSortOrder(false);
    }

    @Override
    public CursorProvider obtainGroupsCursorProvider()
    {
        return new NullCursorProvider();
    }

    @Override
    public CursorProvider obtainFoldersCursorProvider()
    {
        return new NullCursorProvider();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public AllDocsBrowserMode(Parcel in)
    {
        super(in);
    }
}

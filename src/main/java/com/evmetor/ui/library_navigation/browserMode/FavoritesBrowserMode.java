/*
 * Browser mode listing starred documents. Its context sets group id 0, favorites true and trashed
 * false, and leaves the folder unset. Because includeSubfolders returns true, the inherited
 * obtainDocumentsCursorProvider combines the favorites flag with subfolders included. Group and
 * folder cursors both come from NullCursorProvider, and the title is a fixed string resource.
 * Parcelling goes through BrowserMode, with CREATOR and the Parcel constructor restoring the
 * context and static options.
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

public class FavoritesBrowserMode extends BrowserMode
{
    public static final Parcelable.Creator<FavoritesBrowserMode> CREATOR = new Parcelable.Creator<FavoritesBrowserMode>() {
        @Override
        public FavoritesBrowserMode createFromParcel(Parcel in)
        {
            return new FavoritesBrowserMode(in);
        }

        @Override
        public FavoritesBrowserMode[] newArray(int size)
        {
            return new FavoritesBrowserMode[size];
        }
    };

    public FavoritesBrowserMode()
    {
        // Unlike AllDocsBrowserMode, no withFolderId call is made, so the folder id is whatever
        // the builder leaves. No static options are passed, giving an empty array.
        super(new LibraryContext.Builder().withGroupId(0L).withFavorites(true).withTrashed(false).build());
    }

    @Override
    public int getCode()
    {
        return CODE_FAVORITES;
    }

    @Override
    public String getTrackingName()
    {
        return "Favorites";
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
        // Registers no observer because the string resource text does not depend on stored data.
        return new DataProvider<String>() {
            @Override
            public void registerContentObserver(ContentResolver cr, ContentObserver contentObserver, String currentAccount)
            {
            }

            @Override
            public String get(Context context)
            {
                return context.getString(R.string.favorites);
            }

        };
    }

    @Override
    public SortOrder obtainDefaultSortOrder()
    {
        // Fallback when obtainDocumentsCursorProvider receives a null sort order.
        return new CreationDateSortOrder(false);
    }

    @Override
    public CursorProvider obtainFoldersCursorProvider()
    {
        return new NullCursorProvider();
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

    /**
     * Restores the context and static options through BrowserMode's Parcel constructor. CREATOR
     * calls this constructor.
     */
    public FavoritesBrowserMode(Parcel in)
    {
        super(in);
    }
}

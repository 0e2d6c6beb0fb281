/*
 * Base for the library browser's modes. Each mode states what it lists through a LibraryContext
 * and a set of static option ids, and overrides the title, sorting and the group and folder
 * cursors. Each subclass returns its own CODE_ value from getCode. The shared
 * obtainDocumentsCursorProvider turns the context fields into a DocumentsCursorProvider.
 * writeToParcel is final and writes the context and then the option array, and the Parcel
 * constructor reads them back in that same order, so every subclass round-trips through these two
 * alone.
 */
package com.evmetor.ui.library_navigation.browserMode;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.content.DataProvider;
import com.evmetor.content.cursorProvider.CursorProvider;
import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.content.cursorProvider.documents.DocumentsCursorProvider;

public abstract class BrowserMode implements Parcelable
{
    public static final int CODE_OVERVIEW = 0;
    public static final int CODE_ALL_DOCS = 1;
    public static final int CODE_FAVORITES = 2;

    public static final int CODE_FOLDER = 3;
    public static final int CODE_GROUP = 4;
    public static final int CODE_MY_PUBLICATIONS = 5;
    public static final int CODE_RECENTLY_ADDED = 6;
    public static final int CODE_RECENTLY_READ = 7;
    public static final int CODE_TAG = 8;
    public static final int CODE_TRASH = 9;

    public final LibraryContext libraryContext;

    /**
     * Kept as the caller's array, not a copy. A varargs call with no options gives an empty array.
     */
    public final int[] staticOptions;

    public BrowserMode(LibraryContext libraryContext, int... staticOptions)
    {
        this.libraryContext = libraryContext;
        this.staticOptions = staticOptions;
    }

    /**
     * Reads the length prefix written by writeToParcel, then that many ints. For example, a parcel
     * holding 2, 7, 9 yields {7, 9}.
     */
    public static int[] readIntArray(Parcel in)
    {
        final int size = in.readInt();

        int[] array = new int[size];
        for (int i = 0; i < size; i++) {
            array[i] = in.readInt();
        }
        return array;
    }

    public final LibraryContext getLibraryContext()
    {
        return libraryContext;
    }

    public abstract String getTrackingName();

    public abstract int getCode();

    public abstract boolean persistSortOrderChange();

    public abstract boolean includeSubfolders();

    public abstract DataProvider<String> obtainTitleProvider(Context context);

    public CursorProvider obtainDocumentsCursorProvider(SortOrder sortCriteria)
    {
        // A null sortCriteria falls back to the subclass's obtainDefaultSortOrder. The other
        // arguments come straight from the context, plus includeSubfolders().
        return new DocumentsCursorProvider(
                null,
                libraryContext.localGroupId,
                libraryContext.localFolderId,
                includeSubfolders(),
                libraryContext.tag,
                libraryContext.trashed,
                libraryContext.favorites,
                libraryContext.authored,
                libraryContext.recentlyAdded,
                libraryContext.recentlyRead,
                sortCriteria == null ? obtainDefaultSortOrder() : sortCriteria);
    }

    public abstract SortOrder obtainDefaultSortOrder();

    public abstract CursorProvider obtainGroupsCursorProvider();

    public abstract CursorProvider obtainFoldersCursorProvider();

    public final int[] obtainStaticOptions()
    {
        // Returns the stored array itself, so a caller's change to it also changes this mode and
        // what is parcelled later.
        return staticOptions;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        // Written first because the Parcel constructor reads the context before the option array.
        dest.writeParcelable(libraryContext, 0);

        dest.writeInt(staticOptions.length);
        for (int so : staticOptions) {
            dest.writeInt(so);
        }
    }

    public BrowserMode(Parcel in)
    {
        this((LibraryContext) in.readParcelable(LibraryContext.class.getClassLoader()), readIntArray(in));
    }
}

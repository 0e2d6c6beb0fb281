package com.evmetor.content.cursorProvider;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader.ForceLoadContentObserver;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * CursorLoader base class that can load from any CursorProvider
 */
public class CursorProviderLoader
    extends AsyncTaskLoader<Cursor> {

    private final CursorProvider cursorProvider;
    /**
     * Registered on every loaded cursor. A change notification reloads at once if the loader is
     * started, or flags the content as changed for onStartLoading.
     */
    final ForceLoadContentObserver forceLoadObserver;

    /**
     * Last delivered cursor, owned by this loader. It is closed when replaced or on reset.
     */
    Cursor cursor;

    public CursorProviderLoader(Context context, CursorProvider cursorProvider) {
        super(context);
        this.cursorProvider = cursorProvider;

        forceLoadObserver = new ForceLoadContentObserver(this);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = cursorProvider.getCursor(getContext());
        if (cursor != null) {
            //initialize the cursor by getting the count
            cursor.getCount();
            registerContentObserver(cursor, forceLoadObserver);
        }
        return cursor;
    }

    public void registerContentObserver(Cursor cursor, ContentObserver observer) {
        cursor.registerContentObserver(forceLoadObserver);
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            // An async query came in while the loader is reset
            if (cursor !=null) {
                cursor.close();
            }
            return;
        }
        // The new cursor is delivered before the old one is closed, so clients never hold a closed
        // cursor.
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The identity check matters because onStartLoading redelivers the same cached cursor,
        // which must stay open.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    /**
     * Starts an asynchronous load of the cursor. If a previous load has been completed
     * the cached cursor is delivered immediately.
     */
    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // takeContentChanged also clears the flag. Reload when content changed while stopped, or
        // when nothing is cached yet.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * A cancelled load's cursor is never delivered, so it has to be closed here.
     */
    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        // Once reset, deliverResult closes late async results instead of caching them.
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
    }
}

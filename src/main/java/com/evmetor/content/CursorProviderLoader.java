/*
 * Adds cursor lifetime handling to DataProviderLoader: deliverResult closes the previously held
 * cursor after the new one reaches the callers, onCanceled closes results that will never be
 * delivered, and onReset stops loading and closes the held cursor.
 */
package com.evmetor.content;

import android.content.Context;
import android.database.Cursor;

import com.evmetor.content.cursorProvider.CursorProvider;
import com.evmetor.content.cursorProvider.DataProviderLoader;

/**
 * Loads the cursor of a CursorProvider off the main thread and reloads it when the provider
 * reports a change. It owns the cursors it delivers: a replaced, cancelled or reset cursor is
 * closed.
 */
public class CursorProviderLoader extends DataProviderLoader<Cursor> {

    public CursorProviderLoader(Context context, CursorProvider cursorProvider) {
        super(context, cursorProvider);
    }

    @Override
    public void onJustLoaded(Cursor cursor) {
        // fills the cursor window in the background
        cursor.getCount();
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // Once reset, nothing will read a new cursor, so it is closed instead of delivered.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = getData();
        // The new cursor is handed on before the old one is closed, so the consumer has moved to
        // it before its previous cursor goes away.
        super.deliverResult(cursor);
        // the same cursor is redelivered on start and must stay open
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        Cursor cursor = getData();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        // Cleared so getData no longer returns the closed cursor.
        setData(null);
    }
}

/*
 * Base for providers that yield a Cursor: it keeps the column projection that
 * SqlQueryCursorProvider passes to its query and, by default, watches for changes through the
 * loaded cursor itself.
 */
package com.evmetor.content.cursorProvider;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;

import com.evmetor.content.DataProvider;

public abstract class CursorProvider implements DataProvider<Cursor> {

    public String[] projection;

    public synchronized void setProjection(String[] projection) {
        this.projection = projection;
    }

    public final String[] getProjection() {
        return projection;
    }

    @Override
    public void  registerContentObserver(ContentResolver contentResolver, ContentObserver observer, Cursor data) {
        data.registerContentObserver(observer);
    }
}

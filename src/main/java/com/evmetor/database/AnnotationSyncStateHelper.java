/*
 * Encodes an annotation's pending sync work as bit flags in one long column of the annotations
 * table. Each mask is a single bit, so flags combine with OR and are tested independently through
 * hasFlag. getUpdatedState reads the stored flags for the row named by the URI and ORs new ones
 * in, returning null when no row matches; it does not write the result.
 */
package com.evmetor.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class AnnotationSyncStateHelper
{
    /**
     * Zero means no pending changes; it is also the column default in the annotations table.
     */
    public static final long SYNC_STATE_CLEAN = Integer.parseInt("00000000", 2);

    public static final long SYNC_STATE_MASK_CREATED = Integer.parseInt("00000001", 2);
    public static final long SYNC_STATE_MASK_DELETED = Integer.parseInt("00000010", 2);
    public static final long SYNC_STATE_MASK_UPDATED_BOXES = Integer.parseInt("00001000", 2);
    public static final long SYNC_STATE_MASK_UPDATED_TEXT = Integer.parseInt("00000100", 2);
    public static final long SYNC_STATE_MASK_UPDATED_COLOR = Integer.parseInt("00010000", 2);


    public static boolean isCreatedDirty(long state)
    {
        return hasFlag(state, SYNC_STATE_MASK_CREATED);
    }

    public static boolean isDeletedDirty(long state)
    {
        return hasFlag(state, SYNC_STATE_MASK_DELETED);
    }

    public static boolean isPositionsDirty(long state)
    {
        return hasFlag(state, SYNC_STATE_MASK_UPDATED_BOXES);
    }

    public static boolean isTextDirty(long state)
    {
        return hasFlag(state, SYNC_STATE_MASK_UPDATED_TEXT);
    }

    public static boolean isColorDirty(long state)
    {
        return hasFlag(state, SYNC_STATE_MASK_UPDATED_COLOR);
    }

    public static boolean hasFlag(long state, long flag)
    {
        // Example: state 9 (created plus boxes) & 8 is 8 > 0, so true; 9 & 4 is 0, so false.
        return (state & flag) > SYNC_STATE_CLEAN;
    }

    public static Long getSyncState(SQLiteDatabase db, Uri uri)
    {
        Cursor cursor = null;
        try
        {
            final String[] projection = {AnnotationsTable.COLUMN_SYNC_STATE};
            final String where = AnnotationsTable.COLUMN_LOCAL_ID + " =?";
            // The row's local id is the URI's last path segment, e.g. a last segment of 12 selects
            // _id 12.
            final String[] whereArgs = {uri.getLastPathSegment()};
            if (db instanceof SQLiteDatabase) {
                cursor = SQLiteInstrumentation.query(db, AnnotationsTable.TABLE_NAME, projection, where, whereArgs, null, null, null);
            } else {
                cursor = db.query(AnnotationsTable.TABLE_NAME, projection, where, whereArgs, null, null, null);
            }
            if(!cursor.moveToFirst())
            {
                // No matching row gives null rather than a clean state, so callers can tell a
                // missing annotation apart.
                return null;
            }
            return cursor.getLong(cursor.getColumnIndex(AnnotationsTable.COLUMN_SYNC_STATE));

        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    public static Long getUpdatedState(Uri uri, SQLiteDatabase db, long state)
    {
        Long oldState = getSyncState(db, uri);
        if(oldState == null)
        {
            return null;
        }
        // Example: stored 1 (created) merged with 4 gives 5, keeping the created bit.
        return oldState | state;
    }
}

/*
 * Tracks read-position sync state as bit flags stored in read_position_table. getSyncState reads a
 * row's flags by the local id taken from a URI's last path segment. getUpdatedState ORs new flags
 * into them and leaves writing the result to the caller.
 */
package com.evmetor.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class ReadPositionSyncStateHelper {

    public static final long SYNC_STATE_CLEAN = 0x0; // 00000000
    public static final long SYNC_STATE_MASK_CREATED = 0x1; // 00000001

    /**
     * True when any bit of flag is set in mask; for example, mask 0x3 with flag 0x1 gives 0x1,
     * which is greater than 0.
     */
    public static boolean hasFlag(long mask, long flag) {
        return (mask & flag) > SYNC_STATE_CLEAN;
    }

    public static boolean isCreatedDirty(long mask) {
        return hasFlag(mask, SYNC_STATE_MASK_CREATED);
    }

    /**
     * Returns null when no row matches, so callers can tell a missing row from a clean one (0).
     * For a URI ending in "/12" it looks up local id "12". The cursor is closed in finally even
     * when the query or the read throws.
     */
    public static Long getSyncState(SQLiteDatabase dataBase, Uri uri) {
        Cursor cursor = null;
        try {
            // We read the cursor using the normal selection and selection args.
            String[] projection = {ReadPositionTable.COLUMN_SYNC_STATE};
            String selection = ReadPositionTable.COLUMN_LOCAL_ID + " =?";
            String[] selectionArgs = {uri.getLastPathSegment()};
            if (!(dataBase instanceof SQLiteDatabase)) {
                cursor = dataBase.query(ReadPositionTable.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(dataBase, ReadPositionTable.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
            }

            if (cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndex(ReadPositionTable.COLUMN_SYNC_STATE));
            } else {
                return null;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Only computes the new value. For example, a stored 0x0 with updateMask 0x1 gives 0x1, and
     * bits already set stay set. Returns null when the row does not exist.
     */
    public static Long getUpdatedState(Uri uri, SQLiteDatabase dataBase, long updateMask) {
        // We first obtain the original mask, if the row exists
        Long originalMask = getSyncState(dataBase, uri);

        if (originalMask == null) {
            return null;
        }

        // We apply the new mask
        return originalMask | updateMask;
    }


}

/*
 * Reads and tests the sync-state bit flags kept in the files table. getSyncState fetches a file
 * row's flags by the local id taken from a URI's last segment, and hasFlag with its two wrappers
 * checks single bits in such a value.
 */
package com.evmetor.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class FileSyncStateHelper {
    /**
     * The masks parse to 1 for created and 2 for deleted, and the clean state is 0, which
     * FilesTable also uses as the column default.
     */
    public static final long SYNC_STATE_MASK_CREATED = Integer.parseInt("00000001", 2);
    public static final long SYNC_STATE_MASK_DELETED = Integer.parseInt("00000010", 2);
    public static final long SYNC_STATE_CLEAN = Integer.parseInt("00000000", 2);



    public static boolean hasFlag(long flags, long flag) {
        // A set bit leaves a positive result: flags 3 with flag 2 gives 2, above the clean value
        // 0, so true.
        return (flags & flag) > SYNC_STATE_CLEAN;
    }

    public static Long getSyncState(SQLiteDatabase db, Uri uri) {
        Cursor getStateCursor = null;
        try {
            String[] projection = {FilesTable.COLUMN_SYNC_STATE};
            String selection = FilesTable.COLUMN_LOCAL_ID + " =?";
            // The URI's last segment is used as the local id, so a URI ending in 42 selects the
            // row with local id 42.
            String[] selectionArgs = {uri.getLastPathSegment()};

			if (db instanceof SQLiteDatabase) {
				getStateCursor = SQLiteInstrumentation.query(db, FilesTable.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
			} else {
				getStateCursor = db.query(FilesTable.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
			}
        getStateCursor.moveToFirst();
        if (getStateCursor.moveToFirst()) {
            return getStateCursor.getLong(getStateCursor.getColumnIndex(FilesTable.COLUMN_SYNC_STATE));
        }
        // Null means no row matched that local id; the finally block closes the cursor on both
        // paths.
        return null;
        } finally {
            if (getStateCursor != null) getStateCursor.close();
        }
    }



    public static boolean isCreatedDirty(long syncState) {
        return hasFlag(syncState, SYNC_STATE_MASK_CREATED);
    }

    public static boolean isDeletedDirty(long syncState) {
        return hasFlag(syncState, SYNC_STATE_MASK_DELETED);
    }
}

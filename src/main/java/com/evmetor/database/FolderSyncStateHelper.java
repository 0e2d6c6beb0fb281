/*
 * Reads, combines and tests the sync-state bit flags of folder rows. getSyncState looks up a
 * folder's flags by the local id in a URI's last segment, getUpdatedState ORs one more bit into
 * them, and three checks test single bits through hasFlag.
 */
package com.evmetor.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class FolderSyncStateHelper {

    /**
     * The masks parse to 1, 2 and 4, one bit each, so created, deleted and renamed can be set
     * together, while 0 means clean.
     */
    public static final long SYNC_STATE_MASK_CREATED = Integer.parseInt("00000001", 2);
    public static final long SYNC_STATE_MASK_DELETED = Integer.parseInt("00000010", 2);
    public static final long SYNC_STATE_MASK_UPDATED_NAME = Integer.parseInt("00000100", 2);

    public static final long SYNC_STATE_CLEAN = Integer.parseInt("00000000", 2);



    public static boolean hasFlag(long flags, long flag) {
        return (flags & flag) > SYNC_STATE_CLEAN;
    }

    public static Long getSyncState(SQLiteDatabase db, Uri uri) {
        Cursor getStateCursor = null;
        try {
            String[] projection = {FoldersTable.COLUMN_SYNC_STATE};

            String selection = FoldersTable.COLUMN_LOCAL_ID + " =?";
            String[] selectionArgs = {uri.getLastPathSegment()};

			if (db instanceof SQLiteDatabase) {
				getStateCursor = SQLiteInstrumentation.query(db, FoldersTable.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
			} else {
				getStateCursor = db.query(FoldersTable.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
			}
            if (getStateCursor.moveToFirst()) {
                Long syncState = getStateCursor.getLong(getStateCursor.getColumnIndex(FoldersTable.COLUMN_SYNC_STATE));
                return syncState;
            }
        } finally {
            if (getStateCursor != null) getStateCursor.close();
        }
        // Null is returned when no folder row has that local id, after the finally block has
        // closed the cursor.
        return null;
    }
    /**
     * Computes the new flags without writing them: a stored 1 with updateBit 4 gives 5, a bit
     * already set leaves the value unchanged, and a missing row gives null.
     */
    public static Long getUpdatedState(Uri uri, SQLiteDatabase db, long updateBit) {
        final Long syncState = getSyncState(db, uri);
        if (syncState == null) {
            return null;
        }
        return syncState | updateBit;
    }

    public static boolean isCreatedDirty(long syncState) {
        return hasFlag(syncState, SYNC_STATE_MASK_CREATED);
    }

    public static boolean isDeletedDirty(long syncState) {
        return hasFlag(syncState, SYNC_STATE_MASK_DELETED);
    }

    public static boolean isNameDirty(long syncState) {
        return hasFlag(syncState, SYNC_STATE_MASK_UPDATED_NAME);
    }
}

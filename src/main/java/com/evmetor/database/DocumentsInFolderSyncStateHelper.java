/*
 * Reads and tests the sync flags stored on rows of folder_to_document_table, which mark whether a
 * document's place in a folder was created or deleted locally. The id-based getSyncState builds a
 * selection on document and folder ids and hands it to the general overload, which returns the
 * first matching row's value or null. isCreatedDirty and isDeletedDirty test that value through
 * isDirty.
 */
package com.evmetor.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class DocumentsInFolderSyncStateHelper {

    public static final long SYNC_STATE_CLEAN = Integer.parseInt("00000000", 2);

    /**
     * Same bit values as the document created and deleted flags, 1 and 2, but kept in the link
     * table's own column.
     */
    public static final long SYNC_STATE_MASK_CREATED = Integer.parseInt("0000000000000001", 2);
    public static final long SYNC_STATE_MASK_DELETED = Integer.parseInt("0000000000000010", 2);

    public static Long getSyncState(SQLiteDatabase db, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            String[] projection = new String[]{"folder_to_document_sync_state"};

            if ( !( db instanceof SQLiteDatabase ) ) {
                cursor = db.query("folder_to_document_table", projection, selection, selectionArgs, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, "folder_to_document_table", projection, selection, selectionArgs, null, null, null);
            }

            // No orderBy is passed, so if several rows match, which one comes first is not fixed
            // by this query.
            if (cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndex("folder_to_document_sync_state"));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * For document 7 in folder 3 the arguments are "7" and "3", bound to the two placeholders in
     * that order.
     */
    public static Long getSyncState(SQLiteDatabase db, long documentLocalId, long folderLocalId) {
        String selection = "fk_document_local_id =? AND fk_folder_local_id =?";
        String[] selectionArgs = new String[]{String.valueOf(documentLocalId), String.valueOf(folderLocalId)};

        return getSyncState(db, selection, selectionArgs);
    }

    public static boolean isDirty(long syncState, long syncStateMask) {
        return (syncState & syncStateMask) > SYNC_STATE_CLEAN;
    }

    public static boolean isCreatedDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_CREATED);
    }

    public static boolean isDeletedDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_DELETED);
    }
}

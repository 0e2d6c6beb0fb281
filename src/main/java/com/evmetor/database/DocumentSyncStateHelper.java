/*
 * Keeps a document's pending local changes as a bit set in the documents table's sync-state column
 * and reads that set back. Each flag is one bit: created and deleted take the two lowest bits, and
 * each tracked field edit takes one bit from 4 up to 524288. getSyncState fetches the stored value
 * for one document, and every is...Dirty method tests a value against one mask through isDirty. A
 * value of 0 (SYNC_STATE_CLEAN) means no change is pending.
 */
package com.evmetor.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class DocumentSyncStateHelper {

    /**
     * Zero, which is also the default for the sync-state column in the documents table's CREATE
     * statement, so new rows start with no flag set.
     */
    public static final long SYNC_STATE_CLEAN = Integer.parseInt("00000000", 2);

    /**
     * Each binary literal has exactly one 1, so every flag owns its own bit and flags combine with
     * | without overlap; created is 1 and deleted is 2.
     */
    public static final long SYNC_STATE_MASK_CREATED = Integer.parseInt("00000000000000000001", 2);
    public static final long SYNC_STATE_MASK_DELETED = Integer.parseInt("00000000000000000010", 2);

    /**
     * Field-edit flags run from title at 4 up to notes at 524288 (bit 19); a flag added in this
     * style must stay below bit 31, because parseInt yields an int.
     */
    public static final long SYNC_STATE_MASK_UPDATED_TITLE = Integer.parseInt("00000000000000000100", 2);
    public static final long SYNC_STATE_MASK_UPDATED_ABSTRACT = Integer.parseInt("00000000000000001000", 2);
    public static final long SYNC_STATE_MASK_UPDATED_STARRED = Integer.parseInt("00000000000000010000", 2);
    public static final long SYNC_STATE_MASK_UPDATED_SOURCE = Integer.parseInt("00000000000000100000", 2);
    public static final long SYNC_STATE_MASK_UPDATED_YEAR = Integer.parseInt("00000000000001000000", 2);
    public static final long SYNC_STATE_MASK_UPDATED_VOLUME = Integer.parseInt("00000000000010000000", 2);
    public static final long SYNC_STATE_MASK_UPDATED_ISSUE = Integer.parseInt("00000000000100000000", 2);
    public static final long SYNC_STATE_MASK_UPDATED_PAGES = Integer.parseInt("00000000001000000000", 2);
    public static final long SYNC_STATE_MASK_UPDATED_TRASHED = Integer.parseInt("00000000010000000000", 2);
    public static final long SYNC_STATE_MASK_UPDATED_IDENTIFIERS = Integer.parseInt("00000000100000000000", 2);
    public static final long SYNC_STATE_MASK_UPDATED_TYPE = Integer.parseInt("00000001000000000000", 2);
    public static final long SYNC_STATE_MASK_UPDATED_AUTHORS = Integer.parseInt("00000010000000000000", 2);
    public static final long SYNC_STATE_MASK_UPDATED_TAGS = Integer.parseInt("00000100000000000000", 2);
    public static final long SYNC_STATE_MASK_UPDATED_AUTHORED = Integer.parseInt("00001000000000000000", 2);
    public static final long SYNC_STATE_MASK_UPDATED_READ = Integer.parseInt("00010000000000000000", 2);
    public static final long SYNC_STATE_MASK_UPDATED_WEBSITES = Integer.parseInt("00100000000000000000", 2);
    public static final long SYNC_STATE_MASK_UPDATED_METADATA = Integer.parseInt("01000000000000000000", 2);
    public static final long SYNC_STATE_MASK_UPDATED_NOTES = Integer.parseInt("10000000000000000000", 2);

    /**
     * Union of the field-edit flags with trashed left out, and created and deleted not included;
     * bits 2 to 19 sum to 1048572, less 1024 for trashed gives 1047548. So a state of 1024 alone
     * tests as not pending, while 1028 (trashed plus title) does.
     */
    public static final long SYNC_STATE_MASK_PENDING_TO_BE_PATCHED =
            SYNC_STATE_MASK_UPDATED_TITLE |
                    SYNC_STATE_MASK_UPDATED_ABSTRACT |
                    SYNC_STATE_MASK_UPDATED_STARRED |
                    SYNC_STATE_MASK_UPDATED_SOURCE |
                    SYNC_STATE_MASK_UPDATED_YEAR |
                    SYNC_STATE_MASK_UPDATED_VOLUME |
                    SYNC_STATE_MASK_UPDATED_ISSUE |
                    SYNC_STATE_MASK_UPDATED_PAGES |
                    SYNC_STATE_MASK_UPDATED_IDENTIFIERS |
                    SYNC_STATE_MASK_UPDATED_TYPE |
                    SYNC_STATE_MASK_UPDATED_AUTHORS |
                    SYNC_STATE_MASK_UPDATED_TAGS |
                    SYNC_STATE_MASK_UPDATED_AUTHORED |
                    SYNC_STATE_MASK_UPDATED_READ |
                    SYNC_STATE_MASK_UPDATED_WEBSITES |
                    SYNC_STATE_MASK_UPDATED_METADATA |
                    SYNC_STATE_MASK_UPDATED_NOTES;

    /**
     * Selects the row whose _document_id equals the URI's last path segment, so a URI ending in
     * /42 reads row 42, and returns its sync state, or null when no row matches.
     */
    public static Long getSyncState(SQLiteDatabase db, Uri documentUri) {
        Cursor cursor = null;

        try {
            String[] projection = new String[]{DocumentsTable.COLUMN_SYNC_STATE};
            String selection = DocumentsTable.COLUMN_LOCAL_ID + " =?";
            String[] selectionArgs = new String[]{documentUri.getLastPathSegment()};

            // db is declared SQLiteDatabase, so the instanceof test holds for any non-null db and
            // the query goes through SQLiteInstrumentation.query with the same arguments.
            if ( !( db instanceof SQLiteDatabase ) ) {
                cursor = db.query(DocumentsTable.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, DocumentsTable.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
            }

            // Only the first row is read; moveToFirst returns false on an empty result, which
            // falls through to the null return once the cursor is closed.
            if (cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndex(DocumentsTable.COLUMN_SYNC_STATE));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * ANDs the state with the mask and compares with zero. Example: state 6 (deleted 2 plus title
     * 4) against the title mask 4 gives 4, dirty; against the created mask 1 it gives 0, clean. A
     * mask with several bits reports dirty when any one of them is set.
     */
    public static boolean isDirty(long syncState, long syncStateMask) {
        return (syncState & syncStateMask) > SYNC_STATE_CLEAN;
    }

    public static boolean isCreatedDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_CREATED);
    }

    public static boolean isDeletedDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_DELETED);
    }

    public static boolean isTitleDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_UPDATED_TITLE);
    }

    public static boolean isAbstractDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_UPDATED_ABSTRACT);
    }

    public static boolean isStarredDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_UPDATED_STARRED);
    }

    public static boolean isSourceDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_UPDATED_SOURCE);
    }

    public static boolean isYearDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_UPDATED_YEAR);
    }

    public static boolean isVolumeDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_UPDATED_VOLUME);
    }

    public static boolean isIssueDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_UPDATED_ISSUE);
    }

    public static boolean isPagesDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_UPDATED_PAGES);
    }

    public static boolean isTrashedDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_UPDATED_TRASHED);
    }

    public static boolean isIdentifiersDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_UPDATED_IDENTIFIERS);
    }

    public static boolean isTypeDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_UPDATED_TYPE);
    }

    public static boolean isAuthorsDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_UPDATED_AUTHORS);
    }

    public static boolean isTagsDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_UPDATED_TAGS);
    }

    public static boolean isAuthoredDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_UPDATED_AUTHORED);
    }

    public static boolean isReadDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_UPDATED_READ);
    }

    public static boolean isWebsitesDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_UPDATED_WEBSITES);
    }

    public static boolean isMetadataDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_UPDATED_METADATA);
    }

    public static boolean isNotesDirty(long syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_UPDATED_NOTES);
    }

    /**
     * Takes an int, which widens to long before masking; true when at least one field-edit flag
     * other than trashed is set, whatever the created and deleted bits hold.
     */
    public static boolean isPendingToBePatchedDirty(int syncState) {
        return isDirty(syncState, SYNC_STATE_MASK_PENDING_TO_BE_PATCHED);
    }
}

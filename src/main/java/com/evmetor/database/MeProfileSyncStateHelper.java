/*
 * Tracks which profile fields are marked as changed, as bits in a long read from the
 * profile_sync_state column of profiles_table. getSyncState reads that value, and getUpdatedState
 * ORs new flags into it without writing anything back. The dirty checks test one flag, or a group
 * of flags, through hasSyncFlag.
 */
package com.evmetor.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class MeProfileSyncStateHelper {
	
	/**
	 * The binary strings parse to 0, 1, 2, 4, 8 and 16, so each mask holds one distinct bit.
	 */
	public static final long SYNC_STATE_CLEAN = Integer.parseInt("00000000", 2);
	public static final long SYNC_STATE_MASK_UPDATED_FIRST_NAME = Integer.parseInt("00000001", 2);
	public static final long SYNC_STATE_MASK_UPDATED_LAST_NAME = Integer.parseInt("00000010", 2);
	public static final long SYNC_STATE_MASK_UPDATED_TITLE = Integer.parseInt("00000100", 2);
	public static final long SYNC_STATE_MASK_UPDATED_ACADEMIC_STATUS = Integer.parseInt("00001000", 2);
	public static final long SYNC_STATE_MASK_UPDATED_PHOTO = Integer.parseInt("00010000", 2);
	
	/**
	 * Combines the four field bits into 15. The photo bit, 16, is left out, so a photo-only change
	 * does not count as a profile details change.
	 */
	public static final long SYNC_STATE_MASK_PROFILE_DETAILS_PENDING_TO_BE_PATCHED = SYNC_STATE_MASK_UPDATED_FIRST_NAME |
			SYNC_STATE_MASK_UPDATED_LAST_NAME |
			SYNC_STATE_MASK_UPDATED_TITLE |
			SYNC_STATE_MASK_UPDATED_ACADEMIC_STATUS;

	public static boolean hasSyncFlag(final long mask, final long flag) {
		// True when any bit of flag is set in mask: mask 6 with flag 15 gives 6 and true, while
		// mask 16 with flag 15 gives 0 and false.
		return (mask & flag) > SYNC_STATE_CLEAN;
	}
	
	public static Long getSyncState(SQLiteDatabase db) {
		Cursor cursor = null;
		try {
            String[] projection = new String[]{"profile_sync_state"};
            String selection = "me=?";
            String[]  selectionArgs = new String[] {String.valueOf(1)};
            if ( ! ( db instanceof SQLiteDatabase) ) {
                cursor = db.query("profiles_table", projection, selection, selectionArgs, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, "profiles_table", projection, selection, selectionArgs, null, null, null);
            }

			// Only the first row where me is 1 is read. With no such row the method falls through
			// to return null, and the finally block closes the cursor in both cases.
			if (cursor.moveToFirst()) {
				return cursor.getLong(cursor.getColumnIndex("profile_sync_state"));
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

    public static Long getUpdatedState(SQLiteDatabase db, long flags) {
        Long currentState = getSyncState(db);
        if (currentState == null) {
            return null;
        }
        // Example: a stored state of 1 with flags 16 gives 17.
        return currentState | flags;
    }

	public static boolean isAcademicStatusDirty(final long mask) {
		return hasSyncFlag(mask, SYNC_STATE_MASK_UPDATED_ACADEMIC_STATUS);
	}
	
	public static boolean isFirstNameDirty(final long mask) {
		return hasSyncFlag(mask, SYNC_STATE_MASK_UPDATED_FIRST_NAME);
	}
	
	public static boolean isLastNameDirty(final long mask) {
		return hasSyncFlag(mask, SYNC_STATE_MASK_UPDATED_LAST_NAME);
	}
	
	public static boolean isPhotoDirty(final long mask) {
		return hasSyncFlag(mask, SYNC_STATE_MASK_UPDATED_PHOTO);
	}
	
	public static boolean isProfileDetailsDirty(final long mask) {
		return hasSyncFlag(mask, SYNC_STATE_MASK_PROFILE_DETAILS_PENDING_TO_BE_PATCHED);
	}
	
	public static boolean isTitleDirty(final long mask) {
		return hasSyncFlag(mask, SYNC_STATE_MASK_UPDATED_TITLE);
	}
}

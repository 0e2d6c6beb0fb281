/*
 * Reads named string columns from a cursor.
 */
package com.evmetor.util;

import android.database.Cursor;

/**
 * Reads the values of one folder row (folders_table joined with its groups_table row) from a
 * cursor, at its current row or, before the first row, at the first one.
 */
public class CursorUtils {

    public static String extractRemoteFolderId(Cursor cursor) {
        return getString(cursor, "folder_remote_id");
    }

    public static String extractRemoteGroupId(Cursor cursor) {
        return getString(cursor, "group_id");
    }

    public static String extractName(Cursor cursor) {
        return getString(cursor, "name");
    }

    /**
     * Moves a cursor that has not started yet to its first row, which changes the caller's
     * position; later calls then read that same row. getColumnIndexOrThrow fails with
     * IllegalArgumentException when the column is not in the projection.
     */
    private static String getString(Cursor cursor, String column) {
        if (cursor.isBeforeFirst()) {
            cursor.moveToFirst();
        }
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}

package com.evmetor.util;

import android.database.Cursor;

/**
 * Reads the folder fields of a cursor's current row (the rows of
 * DatabaseUpdater.getLastUsedFolderCursors).
 */
public class CursorUtils {

    public static String extractRemoteFolderId(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("folder_remote_id"));
    }

    public static String extractRemoteGroupId(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("group_id"));
    }

    public static String extractName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
    }
}

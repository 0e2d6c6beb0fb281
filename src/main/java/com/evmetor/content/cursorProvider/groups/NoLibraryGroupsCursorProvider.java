/*
 * Queries the groups URI for all groups except the one with group_id 0, ordered by name ignoring
 * case, with the base class's projection; ContentResolver.query may hand back null.
 */
package com.evmetor.content.cursorProvider.groups;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evmetor.content.cursorProvider.CursorProvider;
import com.evmetor.database.EvmetorContentProvider;

public class NoLibraryGroupsCursorProvider extends CursorProvider {
    public final Uri contentUri = EvmetorContentProvider.GROUPS_CONTENT_URI;

    @Override
    public Cursor get(Context context) {
        String selection = "group_id" + " <> ?";

        // Binds 0 as the string "0" to the single placeholder.
        String[] selectionArgs = {
            String.valueOf(0)
        };

        String sortOrder = "name" + " COLLATE NOCASE ASC";

        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.query(contentUri, getProjection(), selection, selectionArgs, sortOrder);
    }
}

/*
 * Queries the groups URI for groups other than group_id 0 whose role is not the follower value,
 * sorted by name ignoring case, with the base class's projection; ContentResolver.query may return
 * null.
 */
package com.evmetor.content.cursorProvider.groups;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evmetor.content.cursorProvider.CursorProvider;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.sdk.model.Group;

public class GroupsWithWritePermissionCursorProvider extends CursorProvider {
    public final Uri contentUri = EvmetorContentProvider.GROUPS_CONTENT_URI;

    @Override
    public Cursor get(Context context) {

        // Both tests must hold; the id is bound as "0", while the role is inlined as a quoted
        // literal.
        String selection = "group_id" + " <> ?" +
                " AND " +
                "role" + " <> '" + Group.Role.FOLLOWER.toValue() + "'";

        String[] selectionArgs = {
                String.valueOf(0)
        };

        String sortOrder = "name" + " COLLATE NOCASE ASC";

        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.query(contentUri, getProjection(), selection, selectionArgs, sortOrder);
    }
}

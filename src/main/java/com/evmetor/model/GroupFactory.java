/*
 * Maps a cursor row to an SDK Group, reading the columns listed in GROUP_PROJECTION and converting
 * the role text with Group.Role.fromValue.
 */
package com.evmetor.model;

import android.database.Cursor;

import com.evmetor.sdk.model.Group;

public class GroupFactory {
    /**
     * The columns a query must select so that createGroup finds every column it reads.
     */
    public static final String[] GROUP_PROJECTION = new String[] {
            "group_id",
            "name",
            "description",
            "role",
            "photo_url"
    };

    public static Group createGroup(Cursor c) {
        String id =            c.getString(c.getColumnIndex("group_id"));
        String name =        c.getString(c.getColumnIndex("name"));
        String description = c.getString(c.getColumnIndex("description"));

        String roleStr =     c.getString(c.getColumnIndex("role"));
        Group.Role role = Group.Role.fromValue(roleStr);

        String photoUrl =    c.getString(c.getColumnIndex("photo_url"));
        // Only the photo URL column is stored; the first two Photo arguments are passed as null.
        Group.Photo photo = new Group.Photo(null, null, photoUrl);

        return new Group.Builder()
                .setId(id)
                .setName(name)
                .setDescription(description)
                .setRole(role)
                .setPhoto(photo)
                .build();
    }
}

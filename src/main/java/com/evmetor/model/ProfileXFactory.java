/*
 * Builds a ProfileX from the current row of a profile cursor through its builder, reading exactly
 * the seven columns the projection lists.
 */
package com.evmetor.model;

import android.database.Cursor;

import com.evmetor.content.ProfileX;

public class ProfileXFactory {

    public static final String[] PROFILE_PROJECTION = new String[] {
            "profile_id",
            "email",
            "first_name",
            "last_name",
            "display_name",
            "photo_url",
            "link"
    };

    /**
     * Unlike the box factory, this has no empty-cursor check, so the cursor must be positioned on
     * a row; each field is read as a string.
     */
    public ProfileX createProfile(Cursor cursor) {
        ProfileX profile = new ProfileX.Builder()
                .setId(cursor.getString(cursor.getColumnIndex("profile_id")))
                .setEmail(cursor.getString(cursor.getColumnIndex("email")))
                .setFirstName(cursor.getString(cursor.getColumnIndex("first_name")))
                .setLastName(cursor.getString(cursor.getColumnIndex("last_name")))
                .setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")))
                .setLink(cursor.getString(cursor.getColumnIndex("link")))
                .setPhotoUrl(cursor.getString(cursor.getColumnIndex("photo_url")))
                .build();

        return profile;
    }
}

/*
 * Looks up one profile by id in the local profiles table and builds it from the first matching
 * row. A missing row, a null cursor or a query error yields ProfilesTable.DELETED_PROFILE, never
 * null or an exception.
 */
package com.evmetor.interactor;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.database.ProfilesTable;
import com.evmetor.model.ProfileFactory;
import com.evmetor.sdk.model.Profile;

public class ProfileGetInteractor extends Interactor<String, Profile> {

    public ProfileGetInteractor(Context context) {
        super(context);
    }

    @Override
    public Profile doExecuteBlocking(String uuid) throws Exception {
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(EvmetorContentProvider.PROFILES_CONTENT_URI, ProfileFactory.PROFILE_PROJECTION, "profile_id=?", new String[]{uuid}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return new ProfileFactory().createProfile(cursor);
            }
        } catch (Exception e) {
            // The error is logged and control falls through to the deleted-profile result; the
            // finally block still closes the cursor.
            Log.e(TAG, "doExecuteBlocking: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ProfilesTable.DELETED_PROFILE;
    }
}

/*
 * Looks up one profile by its profile_id and returns it as a ProfileX. It falls back to the shared
 * DELETED_PROFILEX when the id is null or empty or when no row matches, so the annotation loaders
 * get a placeholder author instead of null in those cases.
 */
package com.evmetor.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.text.TextUtils;

import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.ProfileXFactory;

public class ProfileXLoader extends CustomAsyncTaskLoader<ProfileX> {

    private final String profileId;

    public ProfileXLoader(Context context, String profileId) {
        super(context);
        this.profileId = profileId;
    }

    @Override
    public ProfileX load() {
        return loadProfileX(getContext().getContentResolver(), profileId);
    }

    public static ProfileX loadProfileX(ContentResolver contentResolver, String profileId) {
        ProfileX profile;
        // A null or empty id skips the query entirely.
        if (TextUtils.isEmpty(profileId)) {
            profile = ProfileX.DELETED_PROFILEX;

        } else {
            Cursor profileCursor = null;
            try {
                profileCursor = contentResolver.query(EvmetorContentProvider.PROFILES_CONTENT_URI, ProfileXFactory.PROFILE_PROJECTION, "profile_id = ?", new String[]{profileId}, null);
                // Only the first matching row is read, even if several rows share the id.
                if (profileCursor.moveToNext()) {
                    profile = new ProfileXFactory().createProfile(profileCursor);
                } else {
                    profile = ProfileX.DELETED_PROFILEX;
                }
            } finally {
                if (profileCursor != null) {
                    profileCursor.close();
                }
            }
        }

        return profile;
    }

    @Override
    public void releaseResources(ProfileX data) {
    }

    @Override
    public void registerContentObserver(ContentResolver contentResolver, ContentObserver observer) {
        // The whole profiles table is watched, so a change to any profile triggers the observer.
        contentResolver.registerContentObserver(EvmetorContentProvider.PROFILES_CONTENT_URI, true, observer);
    }
}

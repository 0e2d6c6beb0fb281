/*
 * Loads the single profile row behind PROFILE_ME_CONTENT_URI and turns it into a ProfileX,
 * returning null when the provider yields no row. load() delegates to the static method, and the
 * loader watches that uri for changes.
 */
package com.evmetor.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.ProfileXFactory;

public class MeProfileXLoader extends CustomAsyncTaskLoader<ProfileX> {

    public MeProfileXLoader(Context context) {
        super(context);
    }

    @Override
    public ProfileX load() {
        return loadMeProfileX(getContext().getContentResolver());
    }

    public static ProfileX loadMeProfileX(ContentResolver contentResolver) {
        Cursor profileCursor = null;
        try {
            profileCursor = contentResolver.query(EvmetorContentProvider.PROFILE_ME_CONTENT_URI, ProfileXFactory.PROFILE_PROJECTION, null, null, null);
            // On a fresh cursor moveToNext moves to the first row, so at most one profile is read.
            if (profileCursor.moveToNext()) {
                // The returned value is built before the finally block closes the cursor.
                return new ProfileXFactory().createProfile(profileCursor);
            }
        } finally {
            if (profileCursor != null) {
                profileCursor.close();
            }
        }
        return null;
    }

    @Override
    public void releaseResources(ProfileX data) {
    }

    @Override
    public void registerContentObserver(ContentResolver contentResolver, ContentObserver observer) {
        contentResolver.registerContentObserver(EvmetorContentProvider.PROFILE_ME_CONTENT_URI, true, observer);
    }
}

/*
 * Reads a Profile from the profiles table either by content URI or by its profile_id string. The
 * string overload first maps profile_id to the row's local _id with getProfileLocalId, then builds
 * the row URI and reuses the URI overload. Both overloads return null when nothing matches. The
 * loader reloads when anything under its URI changes.
 */
package com.evmetor.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.ProfileFactory;
import com.evmetor.sdk.model.Profile;

public class ProfileLoader extends CustomAsyncTaskLoader<Profile> {

    public final Uri uri;

    public ProfileLoader(Context context, Uri uri) {
        super(context);

        this.uri = uri;
    }

    @Override
    public void registerContentObserver(ContentResolver contentResolver, ContentObserver observer) {
        contentResolver.registerContentObserver(uri, true, observer);
    }

    @Override
    public void releaseResources(Profile data) {

    }

    @Override
    public Profile load() {
        return loadProfile(getContext().getContentResolver(), uri);
    }

    @Nullable
    public static Profile loadProfile(ContentResolver contentResolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri,
                    ProfileFactory.PROFILE_PROJECTION,
                    null, null, null);

            // A null cursor or a cursor without rows yields null; if several rows match, only the
            // first is used.
            if (cursor != null && cursor.moveToNext()) {
                return new ProfileFactory().createProfile(cursor);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Nullable
    public static Profile loadProfile(ContentResolver contentResolver, String profileId) {

        // Null or empty IDs return at once without querying.
        if (TextUtils.isEmpty(profileId)) {
            return null;
        }

        Long profileLocalId = getProfileLocalId(contentResolver, profileId);

        if (profileLocalId == null) {
            return null;
        }

        // A local ID of 12 gives the profiles URI with /12 appended, which the URI overload then
        // queries.
        return loadProfile(contentResolver, ContentUris.withAppendedId(EvmetorContentProvider.PROFILES_CONTENT_URI, profileLocalId));
    }

    public static Long getProfileLocalId(ContentResolver contentResolver, String profileId) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(EvmetorContentProvider.PROFILES_CONTENT_URI,
                    new String[]{"_id"},
                    "profile_id = ?",
                    new String[]{profileId}, null);
            // A boxed Long lets "no matching row" be returned as null rather than a number such as
            // 0; only the first match is read.
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(cursor.getColumnIndex("_id"));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}

/*
 * Pushes the local "me" profile to the server. doSync reads the profiles_table row where me = 1
 * and its profile_sync_state bits. It then calls pushProfileDetails and pushProfilePhoto in that
 * order, handing the state returned by the first to the second. Each push runs only when its dirty
 * bits are set and sends a request through the RequestsFactoryEx. It writes the server's answer
 * back through the DatabaseUpdater with a change notice on the me-profile URI, then clears its own
 * bits and saves the whole state value back to the row.
 */
package com.evmetor.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.evmetor.R;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.MeProfileSyncStateHelper;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.exceptions.EvmetorException;
import com.evmetor.sdk.model.Profile;
import com.evmetor.util.PlatformUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@Instrumented
public class MeProfilePushRequest extends SyncRequest {

    public static final String logTag = "Sync." + MeProfilePushRequest.class.getSimpleName();

    public final Context context;
    public final DatabaseUpdater databaseUpdater;

    /**
     * Creates a top-level request with no parent.
     */
    public MeProfilePushRequest(Context context, RequestsFactoryEx requestsFactory, DatabaseUpdater databaseUpdater) {
        this(context, requestsFactory, null, databaseUpdater);
    }

    public MeProfilePushRequest(Context context, RequestsFactoryEx requestsFactory, SyncRequest parent,
                                DatabaseUpdater databaseUpdater) {
        super(requestsFactory, parent);
        this.context = context;
        this.databaseUpdater = databaseUpdater;
    }

    /**
     * Picks the stream by URI scheme: content URIs go through the context's ContentResolver, file
     * URIs are read from their path, and any other scheme throws IllegalArgumentException. A URI
     * with no scheme makes the switch on a null string throw NullPointerException. In
     * pushProfilePhoto both cases end in the generic catch.
     */
    public final InputStream openPhotoStream(Uri photoUri) throws FileNotFoundException {
        String scheme = photoUri.getScheme();
        switch (scheme) {
            case "content":
                ContentResolver contentResolver = context.getContentResolver();
                return contentResolver.openInputStream(photoUri);
            case "file":
                return new FileInputStream(new File(photoUri.getPath()));
            default:
                throw new IllegalArgumentException("Invalid scheme for picture: " + photoUri);
        }
    }

    /**
     * Reads first_name and passes it, with the limit from the profile_max_length_first_name
     * integer resource, to PlatformUtils.limitStringLengthAndClean; readLastName and readTitle do
     * the same with their own column and resource.
     */
    public final String readFirstName(Cursor profileCursor) {
        int maxLength = context.getResources().getInteger(R.integer.profile_max_length_first_name);
        return PlatformUtils.limitStringLengthAndClean(profileCursor.getString(profileCursor.getColumnIndex("first_name")), maxLength);
    }

    public final String readLastName(Cursor profileCursor) {
        int maxLength = context.getResources().getInteger(R.integer.profile_max_length_last_name);
        return PlatformUtils.limitStringLengthAndClean(profileCursor.getString(profileCursor.getColumnIndex("last_name")), maxLength);
    }

    @Override
    public void doSync() throws Throwable{
        SQLiteDatabase db = databaseUpdater.getDatabase();

        Cursor profileCursor = null;
        try {
            String[] selectionArgs = new String[]{1 + ""};
            profileCursor = !(db instanceof SQLiteDatabase)
                    ? db.query("profiles_table", null, "me =?", selectionArgs, null, null, null)
                    : SQLiteInstrumentation.query(db, "profiles_table", null, "me =?", selectionArgs, null, null, null);

            if (profileCursor.moveToFirst()) {
                // Read as int and widened to long; the push methods test and clear bits of this
                // value through MeProfileSyncStateHelper.
                long syncState = profileCursor.getInt(profileCursor.getColumnIndex("profile_sync_state"));

                // The photo push starts from the value the details push returns, with its bits
                // already cleared, because saveSyncState writes the whole value: passing the
                // original state would store the details bits as dirty again.
                syncState = pushProfileDetails(profileCursor, db, syncState);
                pushProfilePhoto(profileCursor, db, syncState);
            }
        }
        finally {
            if (profileCursor != null) profileCursor.close();
        }
    }

    /**
     * Returns the state unchanged when no detail is dirty. Otherwise only the fields whose dirty
     * bit is set are put on the builder, the patch is sent, and the returned profile, when not
     * null, is stored locally. If the request throws, the exception propagates before the state is
     * saved, so the details stay pending for a later sync.
     */
    public final long pushProfileDetails(Cursor profileCursor, SQLiteDatabase db, long syncState) throws EvmetorException {

        if (!MeProfileSyncStateHelper.isProfileDetailsDirty(syncState)) {
            return syncState;
        }

        Log.d(logTag, "Patching me profile");

        Profile.Builder pb = new Profile.Builder();

        if (MeProfileSyncStateHelper.isFirstNameDirty(syncState)) {
            pb.setFirstName(readFirstName(profileCursor));
        }

        if (MeProfileSyncStateHelper.isLastNameDirty(syncState)) {
            pb.setLastName(readLastName(profileCursor));
        }

        if (MeProfileSyncStateHelper.isTitleDirty(syncState)) {
            pb.setTitle(readTitle(profileCursor));
        }

        if (MeProfileSyncStateHelper.isAcademicStatusDirty(syncState)) {
            pb.setAcademicStatus(profileCursor.getString(profileCursor.getColumnIndex("academic_status")));
        }

        Profile profile = getRequestsFactoryEx().newPatchMeProfileRequest(pb.build()).run().resource;

        if (profile != null) storeProfileDetails(profile);

        // Cleared even when the server returned no profile body.
        syncState &= ~MeProfileSyncStateHelper.SYNC_STATE_MASK_PROFILE_DETAILS_PENDING_TO_BE_PATCHED;
        saveSyncState(db, syncState);
        return syncState;
    }

    /**
     * A failure while opening the photo is logged and swallowed, and the photo bit is cleared. If
     * the upload request throws, the bit stays set and the exception propagates, so the upload is
     * retried on a later sync.
     */
    public final long pushProfilePhoto(Cursor profileCursor, SQLiteDatabase db, long syncState) throws EvmetorException {

        if (!MeProfileSyncStateHelper.isPhotoDirty(syncState)) {
            return syncState;
        }

        InputStream photoInputstream = null;

        try {
            Log.d(logTag, "Patching me profile image");

            int idxPhotoUrl = profileCursor.getColumnIndex("original_photo_url");
            String photoPath = profileCursor.getString(idxPhotoUrl);
            Uri photoUri = Uri.parse(photoPath);

            photoInputstream = openPhotoStream(photoUri);

            // The MIME type is looked up from the extension at the end of the URI string;
            // MimeTypeMap returns null when that extension has no mapping.
            String mimetype = MimeTypeMap.getSingleton().
                    getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(photoUri.toString()));

            List<Profile.Photo> photo = getRequestsFactoryEx().newPostMePhotoRequest(mimetype, photoInputstream).run().resource;

            if (photo != null) {
                storeProfilePhoto(photo);
            }

        } catch (EvmetorException ex) {
            // This catch must stay before catch Exception, or an EvmetorException would be
            // swallowed there and the photo bit cleared.
            throw ex;
        } catch (Exception ex) {
            Log.e(logTag, "Image file not found");
        } finally {
            if (photoInputstream != null) {
                try {
                    photoInputstream.close();
                } catch (IOException ignored) {
                }
            }
        }

        syncState &= ~MeProfileSyncStateHelper.SYNC_STATE_MASK_UPDATED_PHOTO;
        saveSyncState(db, syncState);
        return syncState;
    }

    /**
     * Writes the patched profile, then notifies observers of PROFILE_ME_CONTENT_URI of the change.
     */
    public final void storeProfileDetails(Profile newMeProfile) {
        databaseUpdater.updateMeProfileDetails(newMeProfile);
        databaseUpdater.getContentResolver().notifyChange(EvmetorContentProvider.PROFILE_ME_CONTENT_URI, null);
    }

    public final void storeProfilePhoto(List<Profile.Photo> photo) {
        databaseUpdater.updateMeProfileImage(photo);
        databaseUpdater.getContentResolver().notifyChange(EvmetorContentProvider.PROFILE_ME_CONTENT_URI, null);
    }

    /**
     * Overwrites profile_sync_state with the full value passed in, on the row where me = 1, the
     * same row doSync reads.
     */
    public final void saveSyncState(SQLiteDatabase db, long syncState) {
        ContentValues values = new ContentValues();
        values.put("profile_sync_state", syncState);
        String[] whereArgs = new String[]{1 + ""};
        if (!(db instanceof SQLiteDatabase)) {
            db.update("profiles_table", values, "me =?", whereArgs);
        } else {
            SQLiteInstrumentation.update(db, "profiles_table", values, "me =?", whereArgs);
        }
    }

    public final String readTitle(Cursor profileCursor) {
        int maxLength = context.getResources().getInteger(R.integer.profile_max_length_title);
        return PlatformUtils.limitStringLengthAndClean(profileCursor.getString(profileCursor.getColumnIndex("title")), maxLength);
    }
}

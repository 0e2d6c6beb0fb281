/*
 * Applies a partial edit to the stored "me" profile and then, if a row changed, pushes the profile
 * to the server. onLocalDbOperation reads the current profile from PROFILE_ME_CONTENT_URI and
 * passes it to updateLocalProfile. That method writes only fields that are non-empty in the new
 * profile and differ from the stored one. Its boolean becomes the result handed to
 * onRemoteSyncOperation. The base class runs that step on its remote executor only when the device
 * is online, and it logs and drops any error the step throws.
 */
package com.evmetor.interactor;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.evmetor.content.ProfileLoader;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.ProfilePhotoSelector;
import com.evmetor.sdk.model.Profile;
import com.evmetor.sdk.util.NullableList;
import com.evmetor.sync.MeProfilePushRequest;

import java.util.concurrent.Executor;

public class ProfileMeUpdateInteractor extends SyncOperationInteractor<Profile, Boolean> {

    /**
     * No-op implementation of the Boolean callback, so a caller can override only the method it
     * cares about.
     */
    public static class CallbackAdapter implements Callback<Boolean> {

        @Override
        public void onSuccess(Boolean result) {

        }

        @Override
        public void onFailure(Exception exception) {

        }
    }

    /**
     * Uses the base defaults: AsyncTask.SERIAL_EXECUTOR for local work, the shared single-thread
     * backgroundExecutor for remote work, and a main-looper Handler for callbacks.
     */
    public ProfileMeUpdateInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context, requestsFactory);
    }

    public ProfileMeUpdateInteractor(
            Context context,
            RequestsFactoryEx requestsFactory,
            Executor backgroundExecutor,
            Executor remoteExecutor,
            Handler callbackHandler) {
        super(context, requestsFactory, backgroundExecutor, remoteExecutor, callbackHandler);
    }

    @Override
    public Boolean onLocalDbOperation(Profile newProfile) {
        // Reads the stored row on every call, so the comparisons in updateLocalProfile are made
        // against the current database state.
        final Profile readerProfile = ProfileLoader.loadProfile(
                getContext().getContentResolver(),
                EvmetorContentProvider.PROFILE_ME_CONTENT_URI);

        return updateLocalProfile(readerProfile, newProfile);
    }

    @Override
    public void onRemoteSyncOperation(Profile newProfile, Boolean result) throws Throwable {
        // False means newProfile was null, nothing differed, or the update touched no rows; in
        // each case no push request is made.
        if (result) {
            final MeProfilePushRequest meProfilePushRequest =
                    new MeProfilePushRequest(
                        getContext(),
                        getRequestFactory(),
                        new DatabaseUpdater(getContext()));

            meProfilePushRequest.sync();
        }
    }

    /**
     * An empty or null field in newProfile means "keep the stored value", so this method can never
     * clear a field. For example, if the new firstName is "Ana", the stored one is "Ana" and the
     * new lastName is "", nothing is put, and the method returns false without writing.
     */
    public final boolean updateLocalProfile(Profile currentProfile, Profile newProfile) {
        final ContentValues cv = new ContentValues();

        if (newProfile == null) {
            return false;
        }

        if (!TextUtils.isEmpty(newProfile.firstName)
                && !newProfile.firstName.equals(currentProfile.firstName)) {
            Log.d(TAG, "Updating profile first name locally");
            cv.put("first_name", newProfile.firstName);
        }

        if (!TextUtils.isEmpty(newProfile.lastName)
                && !newProfile.lastName.equals(currentProfile.lastName)) {
            Log.d(TAG, "Updating profile last name locally");
            cv.put("last_name", newProfile.lastName);
        }

        if (!TextUtils.isEmpty(newProfile.title)
                && !newProfile.title.equals(currentProfile.title)) {
            Log.d(TAG, "Updating title locally");
            cv.put("title", newProfile.title);
        }

        if (!TextUtils.isEmpty(newProfile.academicStatus)
                && !newProfile.academicStatus.equals(currentProfile.academicStatus)) {
            Log.d(TAG, "Updating profile academic status");
            cv.put("academic_status", newProfile.academicStatus);
        }

        final NullableList<Profile.Photo> photos = newProfile.photos;
        if ((photos != null) && !photos.isEmpty()) {
            // Only the original URL of a square photo is considered, and it is compared with the
            // same selection from the stored profile's photos.
            final String originalSquarePhotoUrl = ProfilePhotoSelector.getOriginalPhotoUrl(newProfile.photos, true /* only square */);
            final boolean squarePhotoUrlIsEmpty = TextUtils.isEmpty(originalSquarePhotoUrl);

            if (!squarePhotoUrlIsEmpty && !originalSquarePhotoUrl.equals(ProfilePhotoSelector.getOriginalPhotoUrl(currentProfile.photos, true /* only square */))) {
                Log.d(TAG, "Updating profile square photo locally");
                cv.put("original_photo_url", originalSquarePhotoUrl);
            }
        }

        // When no field changed, the database write is skipped. Otherwise the method returns true
        // only if the provider reports at least one updated row.
        if (cv.size() == 0) {
            return false;
        }
        else {
            return getContext().getContentResolver().update(EvmetorContentProvider.PROFILE_ME_CONTENT_URI, cv, null, null) > 0;
        }
    }
}

/*
 * Fetches one profile by profileId and stores it through the DatabaseUpdater with the flag false,
 * where MeProfileSyncRequest passes true. A 404 answer is logged as a warning and ends the request
 * without error. Any other HTTP error status, and any other exception, propagates to the caller.
 */
package com.evmetor.sync;

import android.util.Log;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.exceptions.HttpResponseException;
import com.evmetor.sdk.model.Profile;

import java.net.HttpURLConnection;

public class ProfilesSyncRequest extends SyncRequest {

    public final DatabaseUpdater databaseUpdater;
    public final String profileId;

    public ProfilesSyncRequest(RequestsFactoryEx requestsFactoryEx,
                               SyncRequest parentRequest,
                               DatabaseUpdater databaseUpdater,
                               String profileId) {

        super(requestsFactoryEx, parentRequest);
        this.databaseUpdater = databaseUpdater;
        this.profileId = profileId;
    }

    public final void storeProfile(Profile profile) {
        if (profile != null) {
            databaseUpdater.insertProfile(profile, false);
        }
    }

    @Override
    public void doSync() throws Throwable {
        try {
            Profile profile = getRequestsFactoryEx().newGetProfileRequest(profileId).run().resource;
            storeProfile(profile);
        } catch (HttpResponseException e) {
            // On 404 doSync returns normally and nothing is stored, so a missing profile is not
            // reported as a failure.
            if (e.httpReturnCode == HttpURLConnection.HTTP_NOT_FOUND) {
                Log.w("Sync", e.getMessage() + " when trying to get profile " + profileId);
            } else {
                throw e;
            }
        }
    }
}

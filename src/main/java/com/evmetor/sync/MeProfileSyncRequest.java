/*
 * Fetches the caller's own profile from the server in doSync and inserts it through the
 * DatabaseUpdater with the flag set to true; a null resource is skipped.
 */
package com.evmetor.sync;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.model.Profile;

public class MeProfileSyncRequest extends SyncRequest {

    public final DatabaseUpdater databaseUpdater;

    public MeProfileSyncRequest(RequestsFactoryEx requestsFactoryEx, SyncRequest parent, DatabaseUpdater databaseUpdater) {
        super(requestsFactoryEx, parent);
        this.databaseUpdater = databaseUpdater;
    }

    /**
     * A null response leaves the local table untouched.
     */
    public final void storeProfile(Profile profile) {
        if (profile != null) {
            databaseUpdater.insertProfile(profile, true);
        }
    }

    @Override
    public void doSync() throws Throwable {
        Profile profile = getRequestsFactoryEx().newGetMyProfileRequest().run().resource;
        storeProfile(profile);
    }
}

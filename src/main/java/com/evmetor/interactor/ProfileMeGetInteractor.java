/*
 * Fetches the current user's profile from the server on the calling thread and, when the response
 * holds one, saves it to the local database before returning it. A null resource is returned as
 * is, and request errors propagate to the caller.
 */
package com.evmetor.interactor;

import android.content.Context;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.model.Profile;

public class ProfileMeGetInteractor extends Interactor<Void, Profile> {

    public final RequestsFactoryEx requestFactory;

    public ProfileMeGetInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context);
        this.requestFactory = requestsFactory;
    }

    @Override
    public Profile doExecuteBlocking(Void param) throws Exception {
        Profile profile = requestFactory.newGetMyProfileRequest().run().resource;
        if (profile != null) {
            new DatabaseUpdater(getContext()).insertProfile(profile, true);
        }

        return profile;
    }
}

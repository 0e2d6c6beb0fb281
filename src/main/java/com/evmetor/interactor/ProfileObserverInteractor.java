/*
 * Supplies a ProfileLoader for the profile URI passed as params. The context, LoaderManager and
 * loader id given to the constructor go to LoaderObserverInteractor unchanged.
 */
package com.evmetor.interactor;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.evmetor.content.ProfileLoader;
import com.evmetor.sdk.model.Profile;

public class ProfileObserverInteractor extends LoaderObserverInteractor<Uri, Profile> {

    public ProfileObserverInteractor(Context context, LoaderManager loaderManager, int loaderId) {
        super(context, loaderManager, loaderId);
    }

    @Override
    public Loader<Profile> createLoader(int id, Bundle args, Uri params) {
        return new ProfileLoader(getContext(), params);
    }
}

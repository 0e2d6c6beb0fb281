/*
 * Loads a Profile for the URI passed as params through ProfileLoader.loadProfile, and registers
 * for changes under PROFILES_CONTENT_URI so the base observer logic can reload it.
 */
package com.evmetor.interactor;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import com.evmetor.content.ProfileLoader;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.sdk.model.Profile;

public class ProfileObserverBaseInteractor extends BaseObserverInteractor<Uri, Profile> {

    public interface Callback extends BaseObserverCallback {
        void onLoadFinished(Profile result);
    }

    public ProfileObserverBaseInteractor(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public void registerContentObserver(ContentResolver contentResolver, ContentObserver contentObserver) {
        // Passing true also delivers notifications for descendant URIs, so a change to any profile
        // row under this URI triggers the observer.
        contentResolver.registerContentObserver(EvmetorContentProvider.PROFILES_CONTENT_URI, true, contentObserver);
    }

    @Override
    public Profile load(ContentResolver contentResolver, Uri params) {
        return ProfileLoader.loadProfile(contentResolver, params);
    }
}

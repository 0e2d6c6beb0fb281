/*
 * Watches the application-features content URI and keeps a list of feature strings up to date. The
 * base class registers the observer, loads the list in the background and passes it to the
 * callback; no load parameters are needed, hence Void.
 */
package com.evmetor.interactor;

import android.content.ContentResolver;
import android.database.ContentObserver;

import com.evmetor.content.ApplicationFeaturesLoader;
import com.evmetor.database.EvmetorContentProvider;

import java.util.List;

public class ApplicationFeaturesObserverInteractor extends BaseObserverInteractor<Void, List<String>> {

    public ApplicationFeaturesObserverInteractor(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public void registerContentObserver(ContentResolver resolver, ContentObserver observer) {
        // Passing true for notifyForDescendants means a change to any URI beneath the features URI
        // also triggers a reload.
        resolver.registerContentObserver(EvmetorContentProvider.APPLICATION_FEATURES_CONTENT_URI, true, observer);
    }

    @Override
    public List<String> load(ContentResolver resolver, Void params) {
        return ApplicationFeaturesLoader.loadApplicationFeatures(resolver);
    }

    public static interface BaseObserverCallback<Resource> extends BaseObserverInteractor.BaseObserverCallback<Resource> {
        public void onLoadFinished(Resource availableValues);
    }
}

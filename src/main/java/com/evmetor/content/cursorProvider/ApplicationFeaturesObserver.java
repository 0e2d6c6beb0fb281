/*
 * Watches the application features content URI and hands loaded feature lists to a subclass
 * through onApplicationFeaturesLoaded. The constructor registers the content observer at once, so
 * changes are watched even before init() launches the loader task.
 */
package com.evmetor.content.cursorProvider;

import android.content.ContentResolver;
import android.os.Handler;

import com.evmetor.database.EvmetorContentProvider;

import java.util.List;

import unnamed.ApplicationFeaturesContentObserver;
import unnamed.ApplicationFeaturesLoaderTask;

/**
 * An abstract observer on the application features.
 * This is useful when we want to react to the ApplicationFeatures changes in any condition.
 *
 */
public abstract class ApplicationFeaturesObserver {

    private final ContentResolver contentResolver;

    public static ContentResolver getContentResolver(ApplicationFeaturesObserver observer) {
        return observer.contentResolver;
    }

    public ApplicationFeaturesObserver(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
        registerObserver();
    }

    public final void init() {
        new ApplicationFeaturesLoaderTask(this).execute();
    }

    private void registerObserver() {
        // The no-argument Handler binds to the calling thread's Looper, so the constructor must
        // run on a thread that has one, and the observer's callbacks are dispatched on that
        // thread.
        ApplicationFeaturesContentObserver contentObserver = new ApplicationFeaturesContentObserver(this, new Handler());
        contentResolver.registerContentObserver(EvmetorContentProvider.APPLICATION_FEATURES_CONTENT_URI,
                /* notifyForDescendants */true,
                contentObserver);
    }

    public abstract void onApplicationFeaturesLoaded(List<String> applicationFeatures);
}

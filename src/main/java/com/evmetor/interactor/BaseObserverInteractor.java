/*
 * Keeps a loaded resource in step with a content provider. A ContentObserver starts a fresh
 * background load on every change notification, and each load's result goes to whatever callback
 * is set when that load finishes. onInit and onRestart register the observer and then load once
 * straight away, and stop unregisters it. Subclasses supply only the URI registration and the
 * blocking load.
 */
package com.evmetor.interactor;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;

import com.evmetor.ui.AsyncJob;

public abstract class BaseObserverInteractor<Params, Resource> extends ObserverInteractor<Params, BaseObserverInteractor.BaseObserverCallback> {

    public final ContentObserver observer;
    public final ContentResolver resolver;

    public BaseObserverInteractor(ContentResolver resolver) {
        super();
        this.resolver = resolver;
        // The no-argument Handler binds to the constructing thread's Looper, so that thread must
        // have one; onChange is delivered on it.
        this.observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // A change-triggered reload uses the parameters returned by getParams(), not the
                // ones that were passed to onInit or onRestart.
                loadInBackground(getParams());
            }
        };
    }

    public abstract void registerContentObserver(ContentResolver resolver, ContentObserver observer);

    public abstract Resource load(ContentResolver resolver, Params params);

    public final void loadInBackground(final Params params) {
        new AsyncJob<Resource>() {
            @Override
            public void consumeResult(Resource resource) {
                // The callback is read when the result arrives, not when the job starts, so a
                // callback cleared in between receives nothing.
                BaseObserverCallback callback = getCallback();
                if(callback != null) {
                    callback.onLoadFinished(resource);
                }
            }

            @Override
            public Resource doInBackground() {
                return load(resolver, params);
            }
        }.execute();
    }

    @Override
    public final void onInit(final Params params) {
        registerContentObserver(resolver, observer);
        loadInBackground(params);
    }


    @Override
    public void onRestart(Params params) {
        registerContentObserver(resolver, observer);
        loadInBackground(params);
    }

    @Override
    public final void stop() {
        resolver.unregisterContentObserver(observer);
    }

    public static interface BaseObserverCallback<Resource> extends ObserverCallback {

        public void onLoadFinished(Resource resource);
    }
}

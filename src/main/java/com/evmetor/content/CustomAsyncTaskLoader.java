package com.evmetor.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import androidx.loader.content.AsyncTaskLoader;

/**
 * @param <T> is the result type returned in {@link CustomAsyncTaskLoader#load()}
 */
public abstract class CustomAsyncTaskLoader<T> extends AsyncTaskLoader<T> {
    /**
     * Last delivered data. It is re-delivered at once when loading restarts.
     */
    public T result;
    /**
     * new Handler() binds to the constructing thread's Looper. Observer callbacks run on that
     * thread, and constructing on a thread without a Looper throws.
     */
    public final ContentObserver observer = new ReloadObserver(new Handler());

    public CustomAsyncTaskLoader(Context context) {
        super(context);
    }

    /**
     * Called by {@link #loadInBackground()} to load the data.
     * @return loaded result. Return null on error.
     */
    public abstract T load();

    /**
     * Called whenever a result is discarded, e.g. by {@link #onReset()}. {@code data} is the result from
     * {@link #loadInBackground()}
     * @param data the result from {@link #loadInBackground()}
     */
    public abstract void releaseResources(T data);

    /**
     * Registers the observers that should trigger a reload
     * @param contentResolver to be used
     * @param contentObserver to observe changes
     */
    public abstract void registerContentObserver(ContentResolver contentResolver, final ContentObserver contentObserver);

    /**
     * Processes the result from {@link #load()} on a background thread. {@link #deliverResult(Object)} is called when the data
     * is returned on the UI thread
     * @return result from {@link #load()}
     */
    @Override
    public T loadInBackground() {
        return load();
    }

    @Override
    public void onCanceled(T data) {
        super.onCanceled(data);
        releaseResources(data);
    }

    /**
     * Runs on the UI thread. Registers the content observer to track any changes in data.
     */
    @Override
    public void onStartLoading() {
        // Cached data goes out at once. A reload follows only if content changed while stopped or
        // nothing is cached yet.
        if (result != null) {
            deliverResult(result);
        }
        // Registered again on each start. Unregistration happens only in onReset.
        registerContentObserver(getContext().getContentResolver(), observer);

        if (takeContentChanged() || result == null) {
            forceLoad();
        }
   }

    /**
     * Runs on the UI thread. Empties the data set. Unregisters {@link #observer}
     */
    @Override
    public void onReset() {
        // Any running load is cancelled first, then the cached data is released.
        onStopLoading();

        if (result != null) {
            releaseResources(result);
            result = null;
        }
        unregisterObserver();
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void deliverResult(T data) {
        // A result arriving after reset is released instead of cached.
        if (isReset()) {
            releaseResources(data);
            return;
        }
        T oldData = result;
        result = data;

        // The result is cached even while stopped, and delivered on the next start.
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The old data is released only if it is a different object. Delivering the same instance
        // twice does not release it.
        if (oldData != null && oldData != data) {
            releaseResources(oldData);
        }
    }

    public class ReloadObserver extends ContentObserver {
        public ReloadObserver(Handler h) {
            super(h);
        }

        /**
         * Calls {@link androidx.loader.content.Loader#forceLoad()} when data changes. This method is called here so
         * that registering the content observer outside of the loader is possible
         * @param selfChane
         */
        @Override
        public void onChange(boolean selfChane) {
            // Routed to the two-argument form so both callbacks behave the same.
            this.onChange(selfChane, (Uri) null);
        }

        /**
         * Calls {@link androidx.loader.content.Loader#forceLoad()} when data changes. This method is called here so
         * that registering the content observer outside of the loader is possible
         * @param selfChange
         * @param uri
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Every change reloads, whatever the uri or selfChange value.
            forceLoad();
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }
    }

    public final void unregisterObserver() {
        getContext().getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Lets a subclass add observers for uris it only learns during load.
     */
    public final void invalidateContentObserver() {
        registerContentObserver(getContext().getContentResolver(), observer);
    }
}

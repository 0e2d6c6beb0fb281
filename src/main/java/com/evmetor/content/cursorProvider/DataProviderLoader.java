/*
 * Runs a DataProvider on a worker thread through AsyncTaskLoader, caches the last result in data,
 * and reloads when content changes. loadInBackground fetches a result and hooks the loader's
 * ForceLoadContentObserver to it. That observer forces a new load while the loader is started, or
 * marks content as changed while it is stopped, and onStartLoading picks that flag up.
 */
package com.evmetor.content.cursorProvider;

import android.content.Context;
import android.database.ContentObserver;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.evmetor.content.DataProvider;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class DataProviderLoader<Resource>  extends AsyncTaskLoader<Resource> {

    public final DataProvider<Resource> dataProvider;

    public final Loader<Resource>.ForceLoadContentObserver contentObserver;

    public Resource data;

    public DataProviderLoader(Context context, DataProvider<Resource> dataProvider) {
        super(context);
        this.dataProvider = dataProvider;

        contentObserver = new ForceLoadContentObserver();
    }

    @Override
    public void deliverResult(Resource data) {
        // Results that arrive after reset are dropped without being cached.
        if (isReset()) {
            return;
        }
        // The result is cached even while stopped, so onStartLoading can hand it out at once on
        // the next start.
        setData(data);

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
    }

    public final DataProvider<Resource> getDataProvider() {
        return dataProvider;
    }

    @Override
    public final Resource loadInBackground() {

        Resource result = getDataProvider().get(getContext());

        // A null result gets neither the hook nor an observer, but it is still returned.
        if (result != null) {
            onJustLoaded(result);
            registerContentObserver(result, contentObserver);
        }

        return result;
    }

    public void onJustLoaded(Resource result) {

    }

    @Override
    public final void onStartLoading() {
        if (getData() != null) {
            deliverResult(getData());
        }

        // Reloads when the observer fired while stopped or when nothing has been cached yet;
        // otherwise the cached data alone is shown.
        if (takeContentChanged() || getData() == null) {
            forceLoad();
        }
    }

    @Override
    public final void onStopLoading() {
        // Cancels any load in flight; the cached data is kept.
        cancelLoad();
    }

    public final void registerContentObserver(Resource data, ContentObserver observer) {
        getDataProvider().registerContentObserver(getContext().getContentResolver(), observer, data);
    }

    public final Resource getData() {
        return data;
    }

    public final void setData(Resource data) {
        this.data = data;
    }
}

/*
 * Watches a single document file by URI through a Loader, reporting each loaded DocumentFile to a
 * callback.
 */
package com.evmetor.interactor;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.evmetor.content.DocumentFileLoader;
import com.evmetor.model.DocumentFile;

public class FileObserverInteractor extends LoaderObserverInteractor<Uri, DocumentFile> {

    /**
     * Empty callback, so callers override only the loader events they need.
     */
    public static class CallbackAdapter implements Callback<DocumentFile> {
        @Override public void onLoadFinished(int loaderId, DocumentFile file) {}
        @Override public void onLoadReset(int loaderId) {}
        @Override public void onNoResult() {}
    }

    public FileObserverInteractor(Context context, LoaderManager loaderManager, int loaderId) {
        super(context, loaderManager, loaderId);
    }

    /**
     * The URI argument selects which file the new DocumentFileLoader loads.
     */
    @Override public Loader<DocumentFile> createLoader(int loaderId, Bundle args, Uri fileUri) {
        return new DocumentFileLoader(getContext(), fileUri);
    }

}

/*
 * Observes a single DocumentX through the LoaderObserverInteractor base. The Uri given as params
 * reaches createLoader, which builds a DocumentXLoader for it with the stored context.
 */
package com.evmetor.interactor;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.evmetor.content.DocumentXLoader;
import com.evmetor.model.DocumentX;

public class DocumentObserverInteractor extends LoaderObserverInteractor<Uri, DocumentX> {

	public DocumentObserverInteractor(Context context, LoaderManager loaderManager, int loaderId) {
		super(context, loaderManager, loaderId);
	}

	@Override
	public Loader<DocumentX> createLoader(int loaderId, Bundle args, Uri uri) {
        return new DocumentXLoader(getContext(), uri);
	}

    /**
     * Abstract adapter with no-op handlers, so subclasses override only the events they use.
     */
    public static abstract class CallbackAdapter implements Callback<DocumentX> {

		@Override
		public void onLoadFinished(int loaderId, DocumentX result) {
		}

		@Override
		public void onLoadReset(int loaderId) {
		}

		@Override
		public void onNoResult() {
		}
	}
}

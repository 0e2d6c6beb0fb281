/*
 * Watches document identifier data through the LoaderObserverInteractor base, which is given the
 * LoaderManager and loader id. createLoader ignores its Void params and supplies a
 * DocumentIdentifiersLoader that yields a SortedMap of string keys to string values.
 */
package com.evmetor.interactor;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.evmetor.content.DocumentIdentifiersLoader;

import java.util.SortedMap;

public class DocumentIdentifiersObserverInteractor extends LoaderObserverInteractor<Void, SortedMap<String, String>> {

	public DocumentIdentifiersObserverInteractor(Context context, LoaderManager loaderManager, int loaderId) {
		super(context, loaderManager, loaderId);
	}

	@Override
	public Loader<SortedMap<String, String>> createLoader(int loaderId, Bundle args, Void params) {
		return new DocumentIdentifiersLoader(getContext());
	}

	/**
	 * Handlers that do nothing, for callers that need only some of the loader events.
	 */
	public static class CallbackAdapter implements LoaderObserverInteractor.Callback<SortedMap<String, String>> {

		@Override
		public void onLoadFinished(int loaderId, SortedMap<String, String> identifiers) {
		}

		@Override
		public void onLoadReset(int loaderId) {
		}

		@Override
		public void onNoResult() {
		}
	}
}

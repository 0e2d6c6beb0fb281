/*
 * Plugs a DocumentTypesLoader into LoaderObserverInteractor so observers receive the available
 * document types as a SortedMap of strings. The constructor only passes the context, loader
 * manager and loader id on to the base class.
 */
package com.evmetor.interactor;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.evmetor.content.DocumentTypesLoader;

import java.util.SortedMap;

/**
 * Gets a map with all the available document types and their identifiers
 */
public class DocumentTypesObserverInteractor extends LoaderObserverInteractor<Void, SortedMap<String,String>> {

    public DocumentTypesObserverInteractor(Context context, LoaderManager loaderManager, int loaderId) {
        super(context, loaderManager, loaderId);
    }

    @Override
    public Loader<SortedMap<String, String>> createLoader(int id, Bundle args, Void params) {
        // id, args and params are ignored; every call builds a new loader from the context alone.
        return new DocumentTypesLoader(getContext());
    }

    /**
     * No-op callbacks for load finished, reset and no result, so callers override only what they
     * need.
     */
    public static class CallbackAdapter implements LoaderObserverInteractor.Callback<SortedMap<String,String>> {

        @Override
        public void onLoadFinished(int loaderId, SortedMap<String,String> data) {

        }

        @Override
        public void onLoadReset(int loaderId) {

        }

        @Override
        public void onNoResult() {

        }
    }
}

/*
 * Plugs a TagsLoader into LoaderObserverInteractor so observers receive the user's existing tags
 * as a List<String>. The constructor only passes the context, loader manager and loader id on to
 * the base class.
 */
package com.evmetor.interactor;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.evmetor.content.TagsLoader;

import java.util.List;

/**
 * Finds the existent tags available for this user
 */
public class DocumentTagsObserverInteractor extends LoaderObserverInteractor<Void,List<String>> {

    public DocumentTagsObserverInteractor(Context context, LoaderManager loaderManager, int loaderId) {
        super(context, loaderManager, loaderId);
    }

    /**
     * No-op callbacks for load finished, reset and no result, for callers that override only some
     * of them.
     */
    public static class CallbackAdapter implements LoaderObserverInteractor.Callback<List<String>> {

        @Override
        public void onLoadFinished(int loaderId, List<String> data) {

        }

        @Override
        public void onLoadReset(int loaderId) {

        }

        @Override
        public void onNoResult() {

        }
    }

    @Override
    public Loader<List<String>> createLoader(int id, Bundle args, Void params) {
        // id, args and params are ignored; every call builds a new loader from the context alone.
        return new TagsLoader(getContext());
    }
}

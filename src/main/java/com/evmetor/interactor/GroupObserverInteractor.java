/*
 * Watches one group by URI through a Loader and hands each loaded Group to a callback.
 */
package com.evmetor.interactor;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.evmetor.content.GroupLoader;
import com.evmetor.sdk.model.Group;

public class GroupObserverInteractor extends LoaderObserverInteractor<Uri, Group> {

    /**
     * Empty callback, so callers override only the loader events they need.
     */
    public static class CallbackAdapter implements Callback<Group> {
        @Override public void onLoadFinished(int loaderId, Group group) {}
        @Override public void onLoadReset(int loaderId) {}
        @Override public void onNoResult() {}
    }

    public GroupObserverInteractor(Context context, LoaderManager loaderManager, int loaderId) {
        super(context, loaderManager, loaderId);
    }


    /**
     * The groupUri argument selects which group the new GroupLoader loads.
     */
    @Override public Loader<Group> createLoader(int loaderId, Bundle args, Uri groupUri) {
        return new GroupLoader(getContext(), groupUri);
    }

}

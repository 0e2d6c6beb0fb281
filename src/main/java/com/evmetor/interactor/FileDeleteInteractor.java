/*
 * Deletes one file record through the content resolver, then pushes the deletion to the server.
 * onLocalDbOperation removes whatever the given uri addresses. onRemoteSyncOperation passes the
 * same uri, the request factory and a new DatabaseUpdater to a FilePushRequest and syncs it.
 */
package com.evmetor.interactor;

import android.content.Context;
import android.net.Uri;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sync.FilePushRequest;

/**
 * Deletes a file, locally and from the server
 */
public class FileDeleteInteractor extends SyncOperationInteractor<Uri,Void> {

    public FileDeleteInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context, requestsFactory);
    }

    /**
     * No-op callbacks, so callers override only the outcome they need.
     */
    public static class CallbackAdapter implements Interactor.Callback<Void> {

        @Override
        public void onSuccess(Void result) {

        }

        @Override
        public void onFailure(Exception ex) {

        }
    }

    @Override
    public Void onLocalDbOperation(Uri uri) throws Exception {
        // No selection is given, so the provider deletes whatever the uri itself addresses.
        getContext().getContentResolver().delete(uri, null, null);
        return null;
    }

    @Override
    public void onRemoteSyncOperation(Uri uri, Void result) throws Throwable {
        // Gets the same uri that was just deleted locally and passes it to FilePushRequest.
        new FilePushRequest(getRequestFactory(),new DatabaseUpdater(getContext()),uri).sync();
    }

}

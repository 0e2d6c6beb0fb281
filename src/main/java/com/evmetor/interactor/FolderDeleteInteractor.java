/*
 * Deletes a folder row through the content provider, then pushes the same folder URI to the remote
 * side with a FolderPushRequest.
 */
package com.evmetor.interactor;

import android.content.Context;
import android.net.Uri;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sync.FolderPushRequest;

public class FolderDeleteInteractor extends SyncOperationInteractor<Uri, Void> {

    public static class CallbackAdapter implements Callback<Void> {
        @Override public void onSuccess(Void value) {}
        @Override public void onFailure(Exception exception) {}
    }

    /**
     * Kept so the Context can be passed into each FolderPushRequest.
     */
    public final Context context;

    public FolderDeleteInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context, requestsFactory);
        this.context = context;
    }

    @Override public Void onLocalDbOperation(Uri folderUri) throws Exception {
        // The deleted-row count is discarded, and the Void result is always null.
        getContext().getContentResolver().delete(folderUri, null, null);
        return null;
    }

    @Override public void onRemoteSyncOperation(Uri folderUri, Void result) throws Throwable {
        new FolderPushRequest(context, getRequestFactory(), new DatabaseUpdater(getContext()), folderUri).sync();
    }

}

/*
 * Renames a folder locally and then pushes the renamed folder to the remote side. updateName
 * writes only the name column of the row addressed by the URI. onRemoteSyncOperation sends that
 * same URI through a FolderPushRequest.
 */
package com.evmetor.interactor;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sync.FolderPushRequest;

public class FolderUpdateInteractor extends SyncOperationInteractor<FolderUpdateInteractor.Params, Uri> {

    public static class Params {

        public final Uri folderUri;
        public final String name;

        public Params(Uri folderUri, String name) {
            this.folderUri = folderUri;
            this.name = name;
        }

    }

    public static class CallbackAdapter implements Callback<Uri> {
        @Override public void onSuccess(Uri value) {}
        @Override public void onFailure(Exception exception) {}
    }

    public final Context context;

    public FolderUpdateInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context, requestsFactory);
        this.context = context;
    }

    public final Uri updateName(Uri folderUri, String folderName){
        ContentValues values = new ContentValues();
        values.put("name", folderName);
        // No selection is passed, so the URI alone picks the row; the updated-row count is
        // ignored, so a URI matching no row still returns normally.
        getContext().getContentResolver().update(folderUri, values, null, null);
        return folderUri;
    }

    @Override public Uri onLocalDbOperation(Params params) throws Exception {
        Uri folderUri = params.folderUri;
        updateName(folderUri, params.name);
        // Returns the input URI unchanged rather than anything reported by the provider.
        return folderUri;
    }

    @Override public void onRemoteSyncOperation(Params params, Uri folderUri) throws Throwable {
        new FolderPushRequest(context, getRequestFactory(), new DatabaseUpdater(getContext()), folderUri).sync();
    }

}

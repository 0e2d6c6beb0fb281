/*
 * Creates a folder row locally and then pushes it to the remote side. onLocalDbOperation delegates
 * to insertFolder, which stamps the current time and links a parent when one is given. The
 * resulting row URI is what onRemoteSyncOperation sends through a FolderPushRequest.
 */
package com.evmetor.interactor;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.FoldersTable;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.util.DateUtils;
import com.evmetor.sync.FolderPushRequest;

import java.util.Date;

public class FolderInsertInteractor extends SyncOperationInteractor<FolderInsertInteractor.Params, Uri> {

    public static class Params {

        public final String name;
        public final long groupLocalId;
        /**
         * May equal FoldersTable.NON_FOLDER_LOCAL_ID to mean the folder has no parent.
         */
        public final long parentLocalId;

        public Params(String name, long groupLocalId, long parentLocalId) {
            this.name = name;
            this.groupLocalId = groupLocalId;
            this.parentLocalId = parentLocalId;
        }

    }

    public static class CallbackAdapter implements Callback<Uri> {
        @Override public void onSuccess(Uri value) {}
        @Override public void onFailure(Exception exception) {}
    }

    public final Context context;

    public FolderInsertInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context, requestsFactory);
        this.context = context;
    }

    public final Uri insertFolder(String folderName, long groupLocalId, long parentLocalId){
        ContentValues values = new ContentValues();
        values.put("name", folderName);
        values.put("group_local_id", groupLocalId);
        // The creation time is taken when the row is built and formatted with the API timestamp
        // format.
        values.put("added", DateUtils.formatEvmetorApiTimestamp(new Date(System.currentTimeMillis())));
        // parentLocalId is boxed for equals; when it matches NON_FOLDER_LOCAL_ID, the
        // parent_local_id column is left out of the insert entirely.
        if (!FoldersTable.NON_FOLDER_LOCAL_ID.equals(parentLocalId)) {
            values.put("parent_local_id", parentLocalId);
        }
        // Returns the provider's URI for the new row, which becomes the folderUri pushed later.
        return getContext().getContentResolver().insert(EvmetorContentProvider.FOLDERS_CONTENT_URI, values);
    }

    @Override public Uri onLocalDbOperation(Params params) throws Exception {
        return insertFolder(params.name, params.groupLocalId, params.parentLocalId);
    }

    @Override public void onRemoteSyncOperation(Params params, Uri folderUri) throws Throwable {
        new FolderPushRequest(context, getRequestFactory(), new DatabaseUpdater(getContext()), folderUri).sync();
    }

}

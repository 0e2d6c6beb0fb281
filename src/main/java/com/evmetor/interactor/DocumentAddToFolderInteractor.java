/*
 * Adds a document to a folder by supplying the two steps SyncOperationInteractor calls. The local
 * step inserts a document-to-folder link row through the content provider and returns the folder
 * reloaded from its URI. The remote step pushes the same document and folder pair through a
 * DocumentInFolderPushRequest. It receives the local result but does not use it.
 */
package com.evmetor.interactor;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.evmetor.content.cursorProvider.FolderLoader;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.model.Folder;
import com.evmetor.sync.DocumentInFolderPushRequest;

public class DocumentAddToFolderInteractor extends SyncOperationInteractor<DocumentAddToFolderInteractor.Params, Folder> {

    public DocumentAddToFolderInteractor(Context context, RequestsFactoryEx requestsFactoryEx) {
        super(context, requestsFactoryEx);
    }


    @Override
    public Folder onLocalDbOperation(Params params) {
        // Both ids are local ids, stored as the foreign keys of the link row.
        ContentValues values = new ContentValues();
        values.put("fk_document_local_id", params.documentId);
        values.put("fk_folder_local_id", params.folderId);

        getContext().getContentResolver().insert(EvmetorContentProvider.FOLDER_TO_DOCUMENT_CONTENT_URI, values);

        // The folder is read back after the insert, so the returned Folder reflects the new link.
        return loadFolder(params.folderId);
    }

    @Override
    public void onRemoteSyncOperation(Params params, Folder folder) throws Throwable {

        Context context = getContext();
        new DocumentInFolderPushRequest(getRequestFactory(), new DatabaseUpdater(context), params.documentId, params.folderId).sync();
    }

    public final Folder loadFolder(long folderId) {
        // The folder's URI is the folders content URI with the local id appended.
        Uri folderUri = ContentUris.withAppendedId(EvmetorContentProvider.FOLDERS_CONTENT_URI, folderId);
        return FolderLoader.loadFolder(getContext(), folderUri);
    }

    public static class Params {

        public final long documentId;
        public final long folderId;

        public Params(long documentId, long folderId) {
            this.documentId = documentId;
            this.folderId = folderId;
        }
    }

    /**
     * No-op callback, so callers override only the outcome they care about.
     */
    public static class CallbackAdapter implements Interactor.Callback<Folder> {

        @Override
        public void onSuccess(Folder result) {}

        @Override
        public void onFailure(Exception e) {}
    }

}

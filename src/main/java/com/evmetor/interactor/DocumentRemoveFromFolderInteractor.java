/*
 * Removes a document from a folder locally and then syncs that change. Params holds the local ids
 * of the document and the folder. The local step deletes the matching folder-to-document link row,
 * and the remote step builds a DocumentInFolderPushRequest from the same two local ids.
 */
package com.evmetor.interactor;

import android.content.ContentResolver;
import android.content.Context;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sync.DocumentInFolderPushRequest;

public class DocumentRemoveFromFolderInteractor extends SyncOperationInteractor<DocumentRemoveFromFolderInteractor.Params, Void> {

    public static class Params {

        public final long documentLocalId;

        public final long folderLocalId;

        public Params(long documentLocalId, long folderLocalId) {
            this.documentLocalId = documentLocalId;
            this.folderLocalId = folderLocalId;
        }
    }

	public DocumentRemoveFromFolderInteractor(Context context, RequestsFactoryEx requestFactory) {
		super(context, requestFactory);
	}

	@Override
	public Void onLocalDbOperation(Params params) {

		ContentResolver contentResolver = getContext().getContentResolver();
        // Both ids must match, so only the link between this document and this folder is removed,
        // and other folders keep the document. The ids are bound as string selection arguments.
        contentResolver.delete(EvmetorContentProvider.FOLDER_TO_DOCUMENT_CONTENT_URI,
                "fk_document_local_id=? AND fk_folder_local_id=?",
                new String[]{String.valueOf(params.documentLocalId), String.valueOf(params.folderLocalId)});
		return null;
	}

	@Override
	public void onRemoteSyncOperation(Params params, Void aVoid) throws Throwable {
        new DocumentInFolderPushRequest(getRequestFactory(), new DatabaseUpdater(getContext())
                , params.documentLocalId, params.folderLocalId).sync();
	}

}

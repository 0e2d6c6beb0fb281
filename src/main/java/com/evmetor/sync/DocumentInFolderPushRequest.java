/*
 * Pushes one pending document-to-folder change to the server for a single pair of local document
 * and folder ids. doSync reads that pair's row from folder_to_document_table and looks up both
 * remote ids through the DatabaseUpdater. Depending on the row's sync state, it either sends a
 * delete request and then removes the local row, or sends an add request and then marks the row
 * clean. A 4xx HTTP reply is logged and swallowed and leaves the row unchanged, while other HTTP
 * failures propagate to the caller.
 */
package com.evmetor.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.DocumentsInFolderSyncStateHelper;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.exceptions.HttpResponseException;
import com.evmetor.sdk.exceptions.EvmetorException;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class DocumentInFolderPushRequest extends SyncRequest {

    public static final String logTag = "Sync." + DocumentInFolderPushRequest.class
            .getSimpleName();
    public final DatabaseUpdater databaseUpdater;
    public final long documentLocalId;
    public final long folderLocalId;

    /**
     * nextSyncRequest is handed to SyncRequest unchanged; the shorter constructor passes null for
     * it.
     */
    public DocumentInFolderPushRequest(RequestsFactoryEx requestsFactory, SyncRequest
            nextSyncRequest, DatabaseUpdater databaseUpdater, long documentLocalId, long
            folderLocalId) {
        super(requestsFactory, nextSyncRequest);
        this.databaseUpdater = databaseUpdater;
        this.documentLocalId = documentLocalId;
        this.folderLocalId = folderLocalId;
    }

    public DocumentInFolderPushRequest(RequestsFactoryEx requestsFactory, DatabaseUpdater databaseUpdater,
                                long documentLocalId, long folderLocalId) {
        this(requestsFactory, null, databaseUpdater, documentLocalId, folderLocalId);
    }

    /**
     * Runs only after the add request returns without an exception, so a failed push leaves the
     * row dirty for a later sync.
     */
    public final void markAsSynced(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("folder_to_document_sync_state",
                Long.valueOf(DocumentsInFolderSyncStateHelper.SYNC_STATE_CLEAN));
        String where = "fk_document_local_id =? AND fk_folder_local_id =?";
        String[] args = new String[]{String.valueOf(documentLocalId),
                String.valueOf(folderLocalId)};
        if (db instanceof SQLiteDatabase) {
            SQLiteInstrumentation.update(db, "folder_to_document_table", values, where, args);
            return;
        }
        db.update("folder_to_document_table", values, where, args);
    }

    /**
     * Removes the link row itself rather than marking it, and only after the server delete has
     * succeeded.
     */
    public final void deleteFolderLink(SQLiteDatabase db) {
        String where = "fk_document_local_id =? AND fk_folder_local_id =?";
        String[] args = new String[]{String.valueOf(documentLocalId),
                String.valueOf(folderLocalId)};
        if (db instanceof SQLiteDatabase) {
            SQLiteInstrumentation.delete(db, "folder_to_document_table", where, args);
            return;
        }
        db.delete("folder_to_document_table", where, args);
    }

    public final void postDocumentToFolder(SQLiteDatabase database, String documentRemoteId,
                                      String folderRemoteId)
            throws EvmetorException {
        Log.d(logTag, "Posting document: " + documentRemoteId + " to Folder: " +
                folderRemoteId);
        try {
            getRequestsFactoryEx().newPostDocumentToFolderRequest(folderRemoteId,
                    documentRemoteId).run();
            markAsSynced(database);
        } catch (HttpResponseException e) {
            // The range is inclusive: a 404 is logged and the method returns normally without
            // calling markAsSynced, so the row stays created-dirty. A 500 is rethrown. Other
            // EvmetorException types pass through untouched.
            if (e.httpReturnCode >= 400 && e.httpReturnCode <= 499) {
                Log.w(logTag, "40X received when trying to add document " + documentLocalId +
                        " to folder " + folderLocalId, e);
            } else {
                throw e;
            }
        }
    }

    public final void deleteDocumentFromFolder(SQLiteDatabase database, String documentRemoteId,
                                          String folderRemoteId)
            throws EvmetorException {
        Log.d(logTag, "Deleting document: " + documentRemoteId + " in Folder: " +
                folderRemoteId);
        try {
            getRequestsFactoryEx().newDeleteDocumentFromFolderRequest(folderRemoteId,
                    documentRemoteId).run();
            deleteFolderLink(database);
        } catch (HttpResponseException e) {
            // As with adding, a 4xx such as 403 keeps the local row in its deleted-dirty state
            // instead of removing it, while codes outside 400–499 are rethrown.
            if (e.httpReturnCode >= 400 && e.httpReturnCode <= 499) {
                Log.w(logTag, "40X received when trying to delete document " + documentLocalId +
                        " in folder " + folderLocalId, e);
            } else {
                throw e;
            }
        }
    }

    /**
     * If no row exists for the pair, nothing is sent. The network request runs while the cursor is
     * still open, and the finally block closes it even when the request throws.
     */
    @Override
    public void doSync()
            throws Throwable {
        SQLiteDatabase db = databaseUpdater.getDatabase();
        Cursor c = null;
        try {
            String where = "fk_document_local_id =? AND fk_folder_local_id =?";
            String[] args = new String[]{String.valueOf(documentLocalId),
                    String.valueOf(folderLocalId)};
            if (db instanceof SQLiteDatabase) {
                // A null column list selects every column, which covers the sync state read below.
                c = SQLiteInstrumentation.query(db, "folder_to_document_table", null, where, args, null, null, null);
            } else {
                c = db.query("folder_to_document_table", null, where, args, null, null, null);
            }
            // Only the first matching row is used.
            if (c.moveToFirst()) {
                int currentSyncState =
                        c.getInt(c.getColumnIndex("folder_to_document_sync_state"));
                // grab the remote IDs we are interested in
                String documentRemoteId = databaseUpdater.getDocumentRemoteId(documentLocalId);
                String folderRemoteId = databaseUpdater.getFolderRemoteId(folderLocalId);

                // The deleted state is checked before the created state, so a state that satisfies
                // both is treated as a delete. A state that satisfies neither sends nothing.
                if (DocumentsInFolderSyncStateHelper.isDeletedDirty
                        (currentSyncState)) {
                    deleteDocumentFromFolder(db, documentRemoteId, folderRemoteId);
                } else if (DocumentsInFolderSyncStateHelper.isCreatedDirty
                        (currentSyncState)) {
                    postDocumentToFolder(db, documentRemoteId, folderRemoteId);
                }
            }
        } finally {
            if (c != null) c.close();
        }
    }
}

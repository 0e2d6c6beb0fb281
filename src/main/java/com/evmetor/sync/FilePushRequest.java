/*
 * Pushes one local file row, named by the last path segment of `uri`, to the server. `doSync`
 * reads the row joined with its document and checks the deleted bit first, then the created bit. A
 * deletion removes the remote file, if it has a remote id, and then the local row. A creation
 * first tries to link the file by its content ticket and falls back to uploading the bytes from
 * the current files folder. After a successful link or upload it stores the remote id and notifies
 * observers, then marks the row clean and empties its ticket.
 */
package com.evmetor.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.FileSyncStateHelper;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.exceptions.HttpResponseException;
import com.evmetor.sdk.exceptions.EvmetorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;

public class FilePushRequest extends SyncRequest {
    public static final String TAG = "Sync." + FilePushRequest.class.getSimpleName();
    public final DatabaseUpdater updater;
    /**
     * The last path segment is the local file id used in every selection below.
     */
    public final Uri uri;

    public FilePushRequest(RequestsFactoryEx requestsFactory, DatabaseUpdater updater, Uri uri) {
        this(requestsFactory, null, updater, uri);
    }

    public FilePushRequest(RequestsFactoryEx requestsFactory, SyncRequest parentRequest, DatabaseUpdater updater, Uri uri) {
        super(requestsFactory, parentRequest);
        this.updater = updater;
        this.uri = uri;
    }

    public final void markFileSynced(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("file_sync_state", FileSyncStateHelper.SYNC_STATE_CLEAN);
        // Emptying the ticket means a later push of this row uploads the binary rather than
        // reusing the ticket.
        values.put("content_ticket", "");

        String selectClause = "_file_id =?";
        String[] selectArgs = new String[]{uri.getLastPathSegment()};
        db.update("files_table", values, selectClause, selectArgs);
    }

    /**
     * Unlike `deleteFileRow`, this also notifies observers of `uri`; it is used when the file's
     * bytes are missing from disk.
     */
    public final void deleteFileRecord(SQLiteDatabase db) {
        final String selectClause;
        final String[] selectArgs;

        selectClause = "_file_id =?";
        selectArgs = new String[]{uri.getLastPathSegment()};

        db.delete("files_table", selectClause, selectArgs);
        updater.getContentResolver().notifyChange(uri, null);
    }

    public final void deleteFileRow(SQLiteDatabase db) {
        final String selectClause;
        final String[] selectArgs;

        selectClause = "_file_id =?";
        selectArgs = new String[]{uri.getLastPathSegment()};
        db.delete("files_table", selectClause, selectArgs);

    }

    @Override
    public void doSync() throws Throwable {
        String[] projection = new String[]{
                "documents_table.document_remote_id",
                "files_table.file_name",
                "files_table.file_system_name",
                "files_table.mime_type",
                "files_table.file_sync_state",
                "files_table.fk_document_local_id",
                "files_table.content_ticket",
                "files_table.file_remote_id",
        };

        Cursor cursor = null;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The filter on `_file_id` keeps only rows where a file matched, so each row also carries
        // the owning document's remote id.
        qb.setTables("documents_table LEFT JOIN files_table ON documents_table._document_id = files_table.fk_document_local_id");
        try {
            cursor = qb.query(updater.getDatabase(), projection, "files_table._file_id =?",
                    new String[]{uri.getLastPathSegment()}, null, null, null);

            if (cursor.moveToFirst()) {

                long syncState = cursor.getInt(cursor.getColumnIndex("file_sync_state"));
                // Deletion wins over creation: with both bits set, only the delete runs and the
                // file is never uploaded.
                if (FileSyncStateHelper.isDeletedDirty(syncState)) {
                    String fileRemoteId = cursor.getString(cursor.getColumnIndex("file_remote_id"));
                    deleteFile(updater.getDatabase(), fileRemoteId);
                } else if (FileSyncStateHelper.isCreatedDirty(syncState)) {
                    postFile(updater.getDatabase(), cursor);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final void postFile(SQLiteDatabase db, Cursor cursor) throws EvmetorException {
        Log.d(TAG, "Posting file " + uri);

        String docRemoteId = cursor.getString(cursor.getColumnIndex("document_remote_id"));
        long docLocalId = cursor.getLong(cursor.getColumnIndex("fk_document_local_id"));
        String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
        // ".pdf" is always appended, whatever the mime type, e.g. a stored name "paper" is sent as
        // "paper.pdf".
        String fileName =
                cursor.getString(cursor.getColumnIndex("file_name")) + ".pdf";
        String systemFileName =
                cursor.getString(cursor.getColumnIndex("file_system_name"));

        File file = new File(EvmetorApplication.getConfigurationManager().getCurrentFilesFolder(), systemFileName);

        String ticket = cursor.getString(cursor.getColumnIndex("content_ticket"));
        com.evmetor.sdk.model.File remoteFile = null;

        // A ticket link that fails with an HTTP error is only logged, and the binary upload below
        // is tried; other exceptions propagate.
        if (!TextUtils.isEmpty(ticket)) {
            try {
                remoteFile = postFileWithTicket(docRemoteId, fileName, ticket);
            } catch (HttpResponseException ex) {
                Log.e(TAG, "Could not link document to file using file ticket", ex);
            }
        }

        if (remoteFile == null) {
            // Returns null when the file is missing on disk or the server reports it already
            // exists; both cases are handled inside that method.
            remoteFile = postFileWithBinary(db, docRemoteId, mimeType, fileName, file);
        }

        if (remoteFile != null) {
            saveFileRemoteId(db, remoteFile);

            updater.getContentResolver().notifyChange(uri, null);
            Uri document = ContentUris.withAppendedId(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, docLocalId);
            updater.getContentResolver().notifyChange(document, null);
        }

        // Runs even when no remote file was returned; if the row was already deleted because the
        // file was missing, the update matches no row.
        markFileSynced(db);
    }

    public final void deleteFile(SQLiteDatabase db, String fileRemoteId) throws EvmetorException {
        try {
            Log.d(TAG, "Deleting file: " + fileRemoteId);
            // A file without a remote id was never uploaded, so only the local row is removed.
            if (!TextUtils.isEmpty(fileRemoteId)) {
                getRequestsFactoryEx().newDeleteFileRequest(fileRemoteId).run();
            }
            deleteFileRow(db);
        } catch (HttpResponseException e) {
            // On a 404 the remote copy is already gone, so the local row is removed too. Other
            // HTTP errors propagate.
            if (e.httpReturnCode == HttpURLConnection.HTTP_NOT_FOUND) {
                Log.w(TAG, "404 received when trying to delete " + uri);
                deleteFileRow(db);
            } else {
                throw e;
            }
        }
    }

    /**
     * Asks the server to attach content already known by `ticket` to the document, without sending
     * any bytes.
     */
    public final com.evmetor.sdk.model.File postFileWithTicket(String docRemoteId, String fileName, String ticket) throws EvmetorException {
        Log.d(TAG, "Posting file using Ticket Content Id... ");

        com.evmetor.sdk.model.File remoteFile = getRequestsFactoryEx()
                .newPostFileWithContentTicketRequest(docRemoteId, ticket, fileName).run().resource;

        return remoteFile;
    }

    public final com.evmetor.sdk.model.File postFileWithBinary(SQLiteDatabase db,
                                    String docRemoteId, String mimeType, String fileName, File file) throws EvmetorException {
        Log.d(TAG, "Posting file uploading its binary data... ");

        com.evmetor.sdk.model.File remoteFile = null;

        try {
            // Opening the stream throws FileNotFoundException when the file is missing from disk,
            // which is handled below.
            remoteFile = getRequestsFactoryEx().newPostFileWithBinaryRequest(mimeType,
                    docRemoteId,
                    new FileInputStream(file), fileName).run().resource;
        } catch (FileNotFoundException ex) {
            Log.w(TAG, "Could not post file " + file.getAbsolutePath() + " because was not found in file system. " +
                    "Deleting file metadata...");
            // The file cannot be uploaded, so its metadata row is dropped and null is returned.
            deleteFileRecord(db);
        } catch (HttpResponseException ex) {
            // A 400 whose message contains "already exists" means the server already has this file
            // for the document, so the row is marked clean and null is returned; any other HTTP
            // error propagates.
            if (ex.httpReturnCode == HttpURLConnection.HTTP_BAD_REQUEST &&
                    ex.getMessage().contains("already exists")) {
                Log.w(TAG, "Could not push the file as it already exist for that document " + uri);
                markFileSynced(db);
                remoteFile = null;
            } else {
                throw ex;
            }
        }
        return remoteFile;
    }

    public final void saveFileRemoteId(SQLiteDatabase db, com.evmetor.sdk.model.File remoteFile) {
        ContentValues values = new ContentValues();
        // Stores the server's id so that a later deletion can address the remote file.
        values.put("file_remote_id", remoteFile.id);

        String selectClause = "_file_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(uri.getLastPathSegment())};
        db.update("files_table", values, selectClause, selectionArgs);
    }
}

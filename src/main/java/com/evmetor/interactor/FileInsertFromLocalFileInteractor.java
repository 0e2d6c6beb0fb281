/*
 * Records a file that is, or will be, in the app's current files folder as a row of the files
 * table, then pushes that row to the remote side. onLocalDbOperation builds the row from Params
 * and returns the new row's URI. It marks the row downloaded or not downloaded by whether the
 * named file already exists on disk. onRemoteSyncOperation receives that URI and passes it to
 * pushFile, which runs a FilePushRequest. Params is the only input and its fields are final.
 */
package com.evmetor.interactor;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.database.FilesTable;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sync.FilePushRequest;

import java.io.File;

public class FileInsertFromLocalFileInteractor
        extends SyncOperationInteractor<FileInsertFromLocalFileInteractor.Params, Uri> {

    /**
     * Immutable description of one file row; fileSystemName is both the on-disk name under the
     * current files folder and the source of the stored file_name.
     */
    public static class Params {

        public final long documentLocalId;
        public final String mimeType;
        public final String fileHash;
        public final int fileSize;
        public final String fileSystemName;
        public final String contentTicket;

        public Params(long documentLocalId, String mimeType, String fileHash, int fileSize,
                String fileSystemName, String contentTicket) {
            this.documentLocalId = documentLocalId;
            this.mimeType = mimeType;
            this.fileHash = fileHash;
            this.fileSize = fileSize;
            this.fileSystemName = fileSystemName;
            this.contentTicket = contentTicket;
        }

    }

    /**
     * No-op callback, so a caller can subclass it and override only the outcome it cares about.
     */
    public static class CallbackAdapter implements Callback<Uri> {
        @Override public void onSuccess(Uri value) {}
        @Override public void onFailure(Exception exception) {}
    }

    public FileInsertFromLocalFileInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context, requestsFactory);
    }

    /**
     * Pushes the file entry to remote.
     * @param fileUri The URI of the file entry to push to remote
     */
    public void pushFile(Uri fileUri) throws Throwable {
        // Builds a fresh request and DatabaseUpdater on every call; anything sync throws reaches
        // the caller unchanged.
        new FilePushRequest(getRequestFactory(), new DatabaseUpdater(getContext()), fileUri).sync();
    }

    @Override public Uri onLocalDbOperation(Params params) throws Exception {
        File fileObject = new File(EvmetorApplication.getConfigurationManager().getCurrentFilesFolder(), params.fileSystemName);
        // Checked once, before the insert, so a file written to disk afterwards is not reflected
        // in download_progress.
        boolean downloadedAlready = fileObject.exists();
        ContentValues values = new ContentValues();
        values.put("file_size", params.fileSize);
        values.put("mime_type", params.mimeType);
        values.put("file_hash", params.fileHash);
        values.put("fk_document_local_id", params.documentLocalId);
        values.put("file_system_name", params.fileSystemName);
        // 101 when the file is already on disk, -1 otherwise
        values.put("download_progress", downloadedAlready ? FilesTable.PROGRESS_DOWNLOADED : FilesTable.PROGRESS_NOT_DOWNLOADED);
        values.put("content_ticket", params.contentTicket);
        // file_name is the decimal String.hashCode of fileSystemName, so it can be negative; for
        // the name "a" it is "97".
        values.put("file_name", String.valueOf(params.fileSystemName.hashCode()));
        // The provider's URI for the new row is logged and handed back as the result.
        Uri insertedDocumentFileUri = getContext().getContentResolver().insert(EvmetorContentProvider.FILES_CONTENT_URI, values);
        Log.d(TAG, "File inserted locally: " + insertedDocumentFileUri + " to document " + params.documentLocalId);
        return insertedDocumentFileUri;
    }

    @Override public void onRemoteSyncOperation(Params params, Uri insertedDocumentFileUri) throws Throwable {
        pushFile(insertedDocumentFileUri);
    }

}

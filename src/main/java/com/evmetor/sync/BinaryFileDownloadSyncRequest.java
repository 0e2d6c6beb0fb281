/*
 * Downloads the binary of one file row synchronously. doSync first reports progress, then looks up
 * the row's remote id and file-system name by local id through the content resolver. It hands both
 * to the application's downloader and blocks until the download finishes. The network request is
 * kept in fileRequest so that onCancelled can cancel it while it runs. The object is built with no
 * requests factory; its parent passes itself in as childSyncRequest.
 */
package com.evmetor.sync;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.sdk.Request;
import com.evmetor.sdk.request.endpoint.FilesEndpoint;

/**
 * Synchronously downloads one file. Publishes progress via {@link ProgressPublisher.ProgressPublisherListener} interface.
 *
 */
public class BinaryFileDownloadSyncRequest extends SyncRequest implements ProgressPublisher {

    public final long fileId;
    public final ContentResolver contentResolver;
    /**
     * Set only when doSync builds the request and null before that, which is why onCancelled
     * checks it.
     */
    public FilesEndpoint.GetFileBinaryRequest fileRequest;

    public ProgressPublisher.ProgressPublisherListener listener;

    public BinaryFileDownloadSyncRequest(SyncRequest childSyncRequest,
                                         ContentResolver cr, long fileId) {
        super(null, childSyncRequest);
        this.contentResolver = cr;
        this.fileId = fileId;
    }

    public final String[] queryFileInfo(long fileId) {
        final String selection = "_file_id=?";
        final String[] selectionArgs = {String.valueOf(fileId)};
        final String[] projection = {
                "file_remote_id",
                "file_system_name"
        };
        Cursor c = null;
        try {
            c = contentResolver.query(EvmetorContentProvider.FILES_CONTENT_URI,
                    projection, selection, selectionArgs, null);

            // If no row has this id, moveToFirst returns false and the getString calls below
            // throw.
            c.moveToFirst();
            String fileRemoteId = c.getString(c.getColumnIndex("file_remote_id"));
            String fileSystemName = c.getString(c.getColumnIndex("file_system_name"));
            return new String[]{fileRemoteId, fileSystemName};
        } finally {
            if (c != null)
                c.close();
        }
    }

    @Override
    public String getMessage(Resources resources) {
        //progress messages are provided by BinaryFilesDownloadSyncRequest
        throw new RuntimeException("not called - not needed - not implemented");
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // Copying the field to a local means the null check and cancel use the same reference,
        // even if doSync assigns it in the meantime.
        Request request = fileRequest;
        if (request != null) request.cancel();
    }

    @Override
    public void doSync() throws Throwable {
        Log.d("Sync", "Downloading file: " + fileId);
        // Progress is reported at the start, so the parent counts this file when its download
        // begins, not when it ends.
        if (listener != null && !isInterrupted())
            listener.onProgress(this);
        String[] fileInfo = queryFileInfo(fileId);
        String fileRemoteId = fileInfo[0];
        String fileSystemName = fileInfo[1];
        fileRequest = EvmetorApplication.getDownloader()
                .createGetFileNetworkRequest(fileRemoteId, fileSystemName);
        EvmetorApplication.getDownloader().downloadFileSync(fileRequest);
    }

    @Override
    public void setListener(ProgressPublisherListener listener) {
        this.listener = listener;
    }
}

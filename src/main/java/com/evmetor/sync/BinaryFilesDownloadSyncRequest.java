/*
 * Downloads every file row whose download_progress is -1, four at a time. doSync queues one
 * single-file request per row on a fixed pool of four threads, with this object as each child's
 * parent and progress listener. It then shuts the pool down and waits for the queued work to
 * finish. Each child's progress report increments downloadedCount and is forwarded to this
 * request's own listener, and getMessage builds its text from downloadedCount and totalCount. An
 * error in one file is logged and does not stop the others.
 */
package com.evmetor.sync;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;

import com.evmetor.R;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Synchronously downloads all binary files whose download progress is -1. Updates progress
 * via {@link ProgressPublisher} interface and listens to the progress of each single-file download.
 */

public class BinaryFilesDownloadSyncRequest extends SyncRequest implements ProgressPublisher, ProgressPublisher.ProgressPublisherListener {

    /** thread pool to download files concurrently */
    public final ExecutorService executor;
    public final DatabaseUpdater databaseUpdater;
    public int downloadedCount;
    public int totalCount;

    public ProgressPublisherListener listener;

    public BinaryFilesDownloadSyncRequest(RequestsFactoryEx mRequestsFactory, SyncRequest childSyncRequest,
                                          DatabaseUpdater databaseUpdater) {
        super(mRequestsFactory, childSyncRequest);
        this.databaseUpdater = databaseUpdater;
        // Core and maximum sizes are both 4 and the queue is unbounded, so at most four downloads
        // run at once and the rest wait their turn.
        this.executor = new ThreadPoolExecutor(4, 4, 120, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
    }

    @Override
    public void doSync() throws Throwable {

        queueDownloads();

        try {
            // shutdown lets queued downloads finish but refuses new ones, so queueDownloads must
            // run first, and a second doSync on this object would have its tasks rejected.
            this.executor.shutdown();
            // Blocks for up to one day; an interrupt ends the wait and doSync returns normally,
            // even though downloads may still be running.
            this.executor.awaitTermination(1, TimeUnit.DAYS);
        } catch (InterruptedException stopped) {
        }
    }

    @Override
    public String getMessage(Resources resources) {
        return resources.getString(R.string.sync_notification_text_downloading_files,
                downloadedCount, totalCount);
    }

    @Override
    public void onProgress(ProgressPublisher status) {
        // Called by each child at the start of its download, so the count rises as downloads
        // begin; the message therefore reads, for example, 3 of 10 while the third is still
        // downloading.
        ++downloadedCount;
        if (listener != null && !isInterrupted())
            listener.onProgress(this);
    }

    @Override
    public void setListener(ProgressPublisherListener listener) {
        this.listener = listener;
    }

    /**
     * Queries all files whose download progress is -1 and queues a download for each of them.
     */
    public final void queueDownloads() {
        final String selection = "download_progress=?";
        final String[] selectionAgrs = {String.valueOf(-1)};
        final String sortOrder = "_file_id ASC";
        final String[] projection = {"_file_id"};
        final ContentResolver cr = databaseUpdater.getContentResolver();
        Cursor c = cr.query(EvmetorContentProvider.FILES_CONTENT_URI,
                projection, selection, selectionAgrs, sortOrder);

        int idx = c.getColumnIndex("_file_id");
        totalCount = c.getCount();
        // The first report is sent before anything is queued, giving the listener 0 of totalCount;
        // nothing is reported when there are no files.
        if (listener != null && !isInterrupted() && totalCount > 0)
            listener.onProgress(this);
        c.moveToFirst();
        // Queuing stops on interrupt; tasks already queued check isInterrupted themselves and
        // return without downloading.
        while (!c.isAfterLast() && !isInterrupted()) {
            long fileId = c.getLong(idx);
            downloadFile(fileId);
            c.moveToNext();
        }
        c.close();

    }

    public final void downloadFile(final long fileId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (isInterrupted()) return;
                try {
                    BinaryFileDownloadSyncRequest bfdr = new BinaryFileDownloadSyncRequest(
                            BinaryFilesDownloadSyncRequest.this, databaseUpdater.getContentResolver(),
                            fileId);
                    bfdr.setListener(BinaryFilesDownloadSyncRequest.this);
                    bfdr.sync();
                } catch (Throwable throwable) {
                    // Catching Throwable keeps one failed file from ending its worker task or
                    // affecting the other downloads; the failure is only logged.
                    Log.e("Sync", "Error downloading file: "+ throwable);
                }
            }
        });
    }

}

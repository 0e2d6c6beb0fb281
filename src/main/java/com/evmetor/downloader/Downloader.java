/*
 * Runs file downloads keyed by file id, either on a four-thread pool or on the caller's thread,
 * and reports progress through tasks queued on a separate single-thread pool. A synchronized map
 * of in-flight procedures lets each id download at most once at a time: both start methods return
 * early when the id is present, and performDownload, cancelDownload and deleteFile remove it.
 * Progress 0 is posted when a download is registered.
 */
package com.evmetor.downloader;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.api.exceptions.EvmetorException;
import com.evmetor.api.impl.DefaultEvmetorSdk;
import com.evmetor.api.network.procedure.GetFileNetworkProcedure;
import com.evmetor.model.DocumentFile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.FileDownloadTask;
import unnamed.UpdateDownloadProgressTask;
import android.support.annotation.NonNull;

public class Downloader {

    public static final String TAG = Downloader.class.getSimpleName();

    // file id -> procedure of the download in progress
    private final Map<String, GetFileNetworkProcedure> pendingDownloads = new HashMap<>();
    /**
     * Up to four downloads run at once, and further tasks wait in the unbounded queue.
     */
    private final Executor downloadExecutor = new ThreadPoolExecutor(4, 4, 120L, TimeUnit.SECONDS, new LinkedBlockingDeque());
    /**
     * One thread runs progress updates in the order they were queued, so the 0 for a file is
     * applied before its later -1 or 101.
     */
    private final Executor progressExecutor = new ThreadPoolExecutor(1, 1, 120L, TimeUnit.SECONDS, new LinkedBlockingDeque());
    private final ContentResolver contentResolver;

    public static ContentResolver getContentResolver(Downloader downloader) {
        return downloader.contentResolver;
    }

    /**
     * Gives code outside this class a way to run the private performDownload.
     */
    public static void performDownload(Downloader downloader, GetFileNetworkProcedure procedure) throws EvmetorException {
        downloader.performDownload(procedure);
    }

    public Downloader(Context context) {
        contentResolver = context.getContentResolver();
    }

    public void downloadFileAsync(String fileId, String fileName, Downloader.OnFileDownloadCallback callback) {
        GetFileNetworkProcedure procedure;
        // Checking and registering under one lock stops two callers from both starting the same
        // id; a duplicate request returns without calling the callback.
        synchronized (pendingDownloads) {
            if (pendingDownloads.containsKey(fileId)) {
                return;
            }
            procedure = createGetFileNetworkProcedure(fileId, fileName);
            pendingDownloads.put(fileId, procedure);
            updateDownloadProgress(fileId, 0);
        }
        new FileDownloadTask(this, procedure, callback, fileId).executeOnExecutor(downloadExecutor);
    }

    /**
     * Downloads on the calling thread. When the id is already in flight it returns at once,
     * without waiting for the other download and without throwing.
     */
    public void downloadFileSync(GetFileNetworkProcedure procedure) throws EvmetorException {
        synchronized (pendingDownloads) {
            String fileId = procedure.getFileId();
            if (pendingDownloads.containsKey(fileId)) {
                return;
            }
            pendingDownloads.put(fileId, procedure);
            updateDownloadProgress(procedure.getFileId(), 0);
        }
        performDownload(procedure);
    }

    // Progress -1 marks a failed or cancelled download, 101 a finished one
    private void performDownload(GetFileNetworkProcedure procedure) throws EvmetorException {
        // The finally frees the id while this procedure still holds it, on success, cancellation
        // or failure, so the same file can be requested again.
        try {
            procedure.checkedRun();
            updateDownloadProgress(procedure.getFileId(), procedure.isCancelled() ? -1 : 101);
        } catch (EvmetorException e) {
            Log.e(TAG, "Error downloading file: " + procedure.getFileId(), e);
            updateDownloadProgress(procedure.getFileId(), -1);
            throw e;
        } finally {
            synchronized (pendingDownloads) {
                // Removes only its own entry. If cancelDownload removed procedure A and a new
                // request then registered B for the same id, A finishing must not remove B.
                if (pendingDownloads.get(procedure.getFileId()) == procedure) {
                    pendingDownloads.remove(procedure.getFileId());
                }
            }
        }
    }

    /**
     * Posts -1 even when no download is pending. The entry is removed before cancel is called, so
     * the id is free for a new request at once, and cancel runs outside the lock.
     */
    public void cancelDownload(String fileId) {
        Log.i(TAG, "cancel download of file id:" + fileId);
        updateDownloadProgress(fileId, -1);
        GetFileNetworkProcedure procedure;
        synchronized (pendingDownloads) {
            procedure = pendingDownloads.remove(fileId);
        }
        if (procedure == null) {
            Log.w(TAG, "File was not being downloaded");
        } else {
            procedure.cancel();
        }
    }

    /**
     * Deletes the local copy from the current files folder, drops any in-flight entry for the
     * file's remote id so that it can be requested again, and posts -1 for it.
     */
    public void deleteFile(DocumentFile file) {
        Log.i(TAG, "Deleting file:" + file.getPhysicalFileName());
        File localFile = new File(EvmetorApplication.getConfigurationManager().getCurrentFilesFolder(),
                file.getPhysicalFileName());
        if (localFile.exists()) {
            localFile.delete();
        }
        synchronized (pendingDownloads) {
            pendingDownloads.remove(file.getRemoteId());
        }
        updateDownloadProgress(file.getRemoteId(), -1);
    }

    private void updateDownloadProgress(String fileId, int progress) {
        new UpdateDownloadProgressTask(this, progress, fileId).executeOnExecutor(progressExecutor);
    }

    /**
     * Builds a procedure that writes to fileName in the current files folder and authenticates
     * through the SDK singleton's authentication manager.
     */
    public GetFileNetworkProcedure createGetFileNetworkProcedure(String fileId, String fileName) {
        return new GetFileNetworkProcedure(fileId,
                new File(EvmetorApplication.getConfigurationManager().getCurrentFilesFolder(), fileName),
                DefaultEvmetorSdk.getInstance().getAuthenticationManager());
    }

    public interface OnFileDownloadCallback {

        void onFileDownloaded(String fileId);
        void onFileDownloadFailure(String fileId);
        void onFileDownloadFailedDueToNoConnectivity(String fileId);
        void onFileDownloadFailedDueToInvalidTokenError(String fileId);
        void onFileDownloadFailedDueToCopyRightError(String fileId, @NonNull String message);
        void onFileDownloadFailedDueToFilesFolderNotAvailable(String fileId);
    }
}

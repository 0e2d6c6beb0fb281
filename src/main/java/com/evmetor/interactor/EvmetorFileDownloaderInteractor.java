/*
 * Downloads file binaries into the current files folder and mirrors each download's state into the
 * download_progress column of the files table. A file id sits in pendingRequests, guarded by the
 * map's own lock, from the moment a download is registered until it finishes, is cancelled or its
 * binary is cleared, and a second download for the same id is refused while one is pending.
 * downloadFileAsync and downloadFileSync both register the request and then call performDownload,
 * which writes the final progress. Failures on the async path go to handleDownloadError, which
 * picks a notification from the cause's type or reports the cause to NewRelic. Progress writes are
 * handed to databaseExecutor and do not run on the caller's thread.
 */
package com.evmetor.interactor;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.database.FilesTable;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.DocumentFile;
import com.evmetor.notifications.file_download.FileDownloadNotificationsHelper;
import com.evmetor.sdk.RequestsFactory;
import com.evmetor.sdk.exceptions.HttpResponseException;
import com.evmetor.sdk.exceptions.EvmetorException;
import com.evmetor.sdk.exceptions.UserCancelledException;
import com.evmetor.sdk.request.endpoint.FilesEndpoint;
import com.evmetor.ui.AsyncJob;
import com.evmetor.util.PlatformUtils;
import com.newrelic.agent.android.NewRelic;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EvmetorFileDownloaderInteractor {

    public static final String TAG = EvmetorFileDownloaderInteractor.class.getSimpleName();
    public final Executor downloadExecutor;
    public final Executor databaseExecutor;

    public final RequestsFactory requestsFactory;
    public final FileDownloadNotificationsHelper notificationsHelper;
    public final ContentResolver contentResolver;

    /**
     * Maps a remote file id to its in-flight request. Every read and write takes the map's own
     * lock, because registration, completion, cancel and clear can happen on different threads.
     */
    public final Map<String, FilesEndpoint.GetFileBinaryRequest> pendingRequests = new HashMap<>();

    public interface OnFileDownloadCallback {
        void onFileDownloaded(String fileId);

        void onFileDownloadFailure(String fileId);
    }

    public EvmetorFileDownloaderInteractor(Context context, RequestsFactory requestsFactory) {
        this.requestsFactory = requestsFactory;
        // Four fixed threads over an unbounded queue: at most four downloads run at once, and
        // later ones wait their turn in order.
        downloadExecutor = new ThreadPoolExecutor(4, 4, 120, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
        // One thread over an unbounded FIFO queue, so progress writes reach the database in the
        // order they are handed in, e.g. 0 before the final value for one download.
        databaseExecutor = new ThreadPoolExecutor(1, 1, 120, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
        contentResolver = context.getContentResolver();
        notificationsHelper = new FileDownloadNotificationsHelper();
    }

    /**
     * Marks the file not downloaded before looking for a request, so -1 is queued even when
     * nothing was pending. The entry is removed under the lock and cancel is called outside it.
     * performDownload then sees the request as cancelled and leaves -1 in place.
     */
    public void cancelDownload(String fileId) {
        Log.i(TAG, "cancel download of file id:" + fileId);
        updateDownloadProgress(fileId, FilesTable.PROGRESS_NOT_DOWNLOADED);

        FilesEndpoint.GetFileBinaryRequest request;
        synchronized (pendingRequests) {
            request = pendingRequests.remove(fileId);
        }
        if (request == null) {
            Log.w(TAG, "File was not being downloaded");
            return;
        }

        request.cancel();
    }

    /**
     * Deletes the local binary if it exists and drops any pending entry for the remote id. It then
     * resets progress to -1, matching rows by file_system_name rather than by file_remote_id.
     */
    public void clearFileBinary(DocumentFile file) {
        Log.i(TAG, "Deleting file:" + file.getPhysicalFileName());

        File toDeletePhysicalFile = new File(EvmetorApplication.getConfigurationManager().getCurrentFilesFolder(), file.getPhysicalFileName());

        if (toDeletePhysicalFile.exists()) {
            toDeletePhysicalFile.delete();
        }

        synchronized (pendingRequests) {
            pendingRequests.remove(file.getRemoteId());
        }

        updateFileDownloadStatusInDatabaseForFileName(file.getPhysicalFileName(), FilesTable.PROGRESS_NOT_DOWNLOADED);
    }

    /**
     * Builds, but neither runs nor registers, a request whose target File is newFileName inside
     * the current files folder.
     */
    public FilesEndpoint.GetFileBinaryRequest createGetFileNetworkRequest(String fileId, String newFileName) {
        File filesFolder = EvmetorApplication.getConfigurationManager().getCurrentFilesFolder();

        return requestsFactory.newGetFileBinaryRequest(fileId, new File(filesFolder, newFileName));
    }

    /**
     * The request's own entry in pendingRequests is removed on every outcome. A UserCancelledException
     * leaves progress as cancelDownload set it; any other EvmetorException sets -1 and is
     * rethrown.
     */
    public final void performDownload(FilesEndpoint.GetFileBinaryRequest request) throws EvmetorException {
        try {
            request.run();
            // -1: not downloaded, 101: download completed
            int progress = request.isCancelled() ? FilesTable.PROGRESS_NOT_DOWNLOADED : FilesTable.PROGRESS_DOWNLOADED;
            updateDownloadProgress(request.getFileId(), progress);

        } catch (UserCancelledException e) {
            // no-op: the download was cancelled on request
        } catch (EvmetorException e) {
            // errors are rethrown so that the caller can report them
            Log.e(TAG, "Error downloading file: " + request.getFileId(), e);
            updateDownloadProgress(request.getFileId(), FilesTable.PROGRESS_NOT_DOWNLOADED);
            throw e;
        } finally {
            synchronized (pendingRequests) {
                // Identity check: if a cancel removed this request and a newer download for the
                // same id has since registered its own request, the newer entry is kept.
                if (pendingRequests.get(request.getFileId()) == request) {
                    pendingRequests.remove(request.getFileId());
                }
            }
        }
    }

    /**
     * The duplicate check, the registration and the queued 0 progress all happen under one lock.
     * If two calls arrive for the same id, only one registers; the other returns without ever
     * calling the callback.
     */
    public void downloadFileAsync(final String fileId, final String newFileName, final OnFileDownloadCallback callback) {
        final FilesEndpoint.GetFileBinaryRequest request;
        synchronized (pendingRequests) {
            if (pendingRequests.containsKey(fileId)) {
                return;
            }

            request = createGetFileNetworkRequest(fileId, newFileName);
            pendingRequests.put(fileId, request);
            updateDownloadProgress(fileId, 0);
        }

        // doInBackground returns the exception instead of throwing it, so consumeResult can choose
        // between the two callbacks.
        new AsyncJob<EvmetorException>() {
            @Override
            public EvmetorException doInBackground() {
                try {
                    performDownload(request);
                    return null;
                } catch (EvmetorException e) {
                    return e;
                }
            }

            @Override
            public void consumeResult(EvmetorException e) {
                if (e == null) {
                    callback.onFileDownloaded(fileId);
                } else {
                    callback.onFileDownloadFailure(fileId);
                    // Error handling runs after the failure callback has been called.
                    handleDownloadError(e, fileId);
                }
            }
        }.executeOnExecutor(downloadExecutor);
    }

    /**
     * Rethrows the cause so the catch clauses pick a handler by its type; an exception with no
     * cause is dropped silently. A missing files folder, a 451 whose body parses, an invalid token
     * or no connection each end in a notification. A FileNotFoundException with an existing folder
     * returns quietly. Everything else is reported to NewRelic, including other HTTP codes and a
     * 451 body without a message string.
     */
    public final void handleDownloadError(EvmetorException e, String fileId) {
        Throwable innerException = e.getCause();
        if (innerException == null) {
            return;
        }

        try {
            throw innerException;

        } catch (FileNotFoundException fileException) {
            File configurationFilesFolder = EvmetorApplication.getConfigurationManager().getCurrentFilesFolder();

            if (configurationFilesFolder == null || !configurationFilesFolder.exists()) {
                showFolderUnavailableFailure();
            }
            return;

        } catch (HttpResponseException httpException) {
            // 451: unavailable for legal reasons
            if (httpException.httpReturnCode == 451) {
                // If the body is not JSON or has no message string, the JSONException is swallowed
                // and control falls through to the NewRelic report below.
                try {
                    showCopyrightedFileFailure(httpException);
                    return;
                } catch (JSONException ignored) {
                }
            }

        } catch (Throwable throwable) {
            if (PlatformUtils.isExceptionCausedByInvalidTokenError(throwable)) {
                showRefreshTokenFailure();
                return;

            } else if (PlatformUtils.isExceptionCausedByNoInternetConnection(throwable)) {
                showNoInternetFailure();
                return;
            }
        }

        NewRelic.recordHandledException(new Exception(innerException));
    }

    /**
     * Expects httpResponse to be a JSON object with a message field, whose text is shown in the
     * notification. Any other body throws JSONException to the caller.
     */
    public final void showCopyrightedFileFailure(HttpResponseException httpException) throws JSONException {
        Context context = EvmetorApplication.get();
        JSONObject json = new JSONObject(httpException.httpResponse);
        String message = json.getString("message");
        notificationsHelper.showFileDownloadFailedDueToCopyRightedFile(context, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE), message);
    }

    /**
     * Applies the same duplicate guard as downloadFileAsync, but to a request the caller built,
     * and runs it on the caller's thread. If the id is already pending it returns at once, without
     * downloading or throwing. Errors from performDownload propagate and are not passed to
     * handleDownloadError.
     */
    public void downloadFileSync(final FilesEndpoint.GetFileBinaryRequest request) throws EvmetorException {
        synchronized (pendingRequests) {
            String fileId = request.getFileId();
            if (pendingRequests.containsKey(fileId)) {
                return;
            }

            pendingRequests.put(fileId, request);
            updateDownloadProgress(request.getFileId(), 0);
        }

        performDownload(request);
    }

    /**
     * Each show method looks up the application context and NotificationManager at call time, so
     * none of them depends on the constructor's Context.
     */
    public final void showFolderUnavailableFailure() {
        Context context = EvmetorApplication.get();
        notificationsHelper.showFileDownloadFailedDueToFolderUnavailableNotification(context, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public final void showNoInternetFailure() {
        Context context = EvmetorApplication.get();
        notificationsHelper.showFileDownloadFailedDueToNoInternetConnection(context, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public final void showRefreshTokenFailure() {
        Context context = EvmetorApplication.get();
        notificationsHelper.showFileDownloadFailedDueToRefreshTokenErrorNotification(context, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Sets download_progress on rows whose file_remote_id equals fileId; the values used in this
     * class are -1, 0 and the downloaded value. The write is queued, so the row may not have
     * changed yet when this method returns.
     */
    public final void updateDownloadProgress(final String fileId, final int progress) {
        new AsyncJob<Void>() {
            @Override
            public Void doInBackground() {
                ContentValues values = new ContentValues();
                values.put("download_progress", progress);
                contentResolver.update(EvmetorContentProvider.FILES_CONTENT_URI, values, "file_remote_id =?", new String[]{fileId});
                return null;
            }

            @Override
            public void consumeResult(Void result) {
            }
        }.executeOnExecutor(databaseExecutor);
    }

    /**
     * Same as updateDownloadProgress, but matches rows by file_system_name, the physical name that
     * clearFileBinary has at hand.
     */
    public void updateFileDownloadStatusInDatabaseForFileName(final String fileName, final int progress) {
        new AsyncJob<Void>() {
            @Override
            public Void doInBackground() {
                ContentValues values = new ContentValues();
                values.put("download_progress", progress);
                contentResolver.update(EvmetorContentProvider.FILES_CONTENT_URI, values, "file_system_name =?", new String[]{fileName});
                return null;
            }

            @Override
            public void consumeResult(Void result) {
            }
        }.executeOnExecutor(databaseExecutor);
    }
}

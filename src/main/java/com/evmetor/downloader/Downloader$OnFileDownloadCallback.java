package com.evmetor.downloader;

import android.support.annotation.NonNull;

/**
 * Reports how a download started by downloadFileAsync ended; every method receives that download's
 * file id.
 */
public interface Downloader$OnFileDownloadCallback {

    void onFileDownloaded(String fileId);
    void onFileDownloadFailure(String fileId);
    void onFileDownloadFailedDueToNoConnectivity(String fileId);
    void onFileDownloadFailedDueToInvalidTokenError(String fileId);
    void onFileDownloadFailedDueToCopyRightError(String fileId, @NonNull String message);
    void onFileDownloadFailedDueToFilesFolderNotAvailable(String fileId);
}

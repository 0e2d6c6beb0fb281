/*
 * Picks a file-download notifier for the running Android version once, in the constructor, and
 * forwards each failure call to it unchanged. On API 26 (O) and above it uses the channel-based
 * notifier, and below that the compat-builder notifier. The caller supplies its own Context and
 * NotificationManager on every call, so the only state held here is the chosen delegate.
 */
package com.evmetor.notifications.file_download;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.FileDownloadNotifier;

public class FileDownloadNotificationsHelper implements FileDownloadNotifier {

    /**
     * Assigned once in the constructor and never reassigned, so every call made through this
     * helper reaches the same implementation.
     */
    public final FileDownloadNotifier notifier;


    public FileDownloadNotificationsHelper(){
        // The check runs against the device's runtime SDK level. FileDownloadONotifier is marked
        // RequiresApi O, so it is only created on the branch where that holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifier = new FileDownloadONotifier();
        } else {
            notifier = new FileDownloadPreONotifier();
        }
    }

    /**
     * fileName may be null; it is passed through as is and becomes the notification's text and
     * ticker.
     */
    @Override
    public void showFileDownloadFailedDueToCopyRightedFile(@NonNull Context context, @NonNull NotificationManager notificationManager, @Nullable String fileName) {
        notifier.showFileDownloadFailedDueToCopyRightedFile(context, notificationManager, fileName);
    }

    @Override
    public void showFileDownloadFailedDueToFolderUnavailableNotification(@NonNull Context context, @NonNull NotificationManager notificationManager) {
        notifier.showFileDownloadFailedDueToFolderUnavailableNotification(context, notificationManager);
    }

    @Override
    public void showFileDownloadFailedDueToNoInternetConnection(Context context, NotificationManager notificationManager) {
        notifier.showFileDownloadFailedDueToNoInternetConnection(context, notificationManager);
    }

    @Override
    public void showFileDownloadFailedDueToRefreshTokenErrorNotification(Context context, NotificationManager notificationManager) {
        notifier.showFileDownloadFailedDueToRefreshTokenErrorNotification(context, notificationManager);
    }
}

/*
 * Builds the same four file-download failure notifications as the API 26 notifier, but with
 * NotificationCompat.Builder and no channel, for devices below O. Each show method sets up its own
 * builder inline rather than through a shared factory. The common look (warning icon, brand color,
 * auto-cancel, timestamp and a cleared delete intent) is therefore repeated in all four, and a
 * change to it has to be made in every one. Notifications are posted through postNotification
 * under a fixed id, so each new failure replaces the previous one.
 */
package com.evmetor.notifications.file_download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.ui.root.EvmetorRootActivity;
import com.evmetor.ui.settings.SettingsActivity;

import java.io.File;

import unnamed.FileDownloadNotifier;

public class FileDownloadPreONotifier implements FileDownloadNotifier
{
    /**
     * Holds the same value as FileDownloadONotifier's id but is a separate mutable static field.
     * Keeping the two equal means both notifiers replace the same slot.
     */
    public static int FILE_DOWNLOAD_NOTIFICATION_ID = 143583;

    /**
     * Same logic as the API 26 version: a non-cancellable notification gets the ongoing and
     * no-clear flags before it is posted under the fixed id. Every caller here passes true.
     */
    public final void postNotification(NotificationManager notificationManager, boolean isCancellable, Notification notification)
    {
        if(!isCancellable)
        {
            notification.flags |= (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);
        }
        notificationManager.notify(FILE_DOWNLOAD_NOTIFICATION_ID, notification);
    }

    @Override
    public void showFileDownloadFailedDueToCopyRightedFile(@NonNull Context context, @NonNull NotificationManager notificationManager, @Nullable String fileName)
    {
        // This constructor takes no channel id, which is enough below API 26 because channels do
        // not exist there.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Notification categories were added in API 21, so on older devices the category is left
        // unset rather than applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        }

        builder.setContentTitle(context.getString(R.string.error_file_download))
                .setColor(context.getResources().getColor(R.color.red_evmetor))
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setAutoCancel(true)
                .setContentText(fileName)
                .setTicker(fileName)
                .setContentIntent(PendingIntent.getActivity(context, 0, EvmetorRootActivity.createIntent(context, false, false), 0))
                .setWhen(System.currentTimeMillis())
                .setDeleteIntent(null);

        // The notification is auto-cancelled and dismissible. Tapping it opens the root activity
        // through a request-code-0 PendingIntent, which the system may share with the other
        // methods' identical intents.
        postNotification(notificationManager, true, builder.build());
    }

    @Override
    public void showFileDownloadFailedDueToFolderUnavailableNotification(@NonNull Context context, @NonNull NotificationManager notificationManager)
    {
        File filesFolder = EvmetorApplication.getConfigurationManager().getCurrentFilesFolder();
        // Picks the strings the same way as the API 26 notifier: a match with the built-in storage
        // folder means "cannot access", and anything else means the SD card was not found.
        boolean isInternalStorage = EvmetorApplication.getConfigurationManager().getNonRemovableFilesFolder().equals(filesFolder);
        int errorTextId = isInternalStorage?R.string.files_folder_cannot_access_description : R.string.files_folder_sd_card_not_found_description;
        int errorTitleId = isInternalStorage?R.string.files_folder_cannot_access : R.string.files_folder_sd_card_not_found;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
            }

        builder.setContentTitle(context.getString(errorTitleId))
                .setColor(context.getResources().getColor(R.color.red_evmetor))
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setAutoCancel(true)
                .setContentText(context.getText(errorTextId))
                .setTicker(context.getText(errorTextId));

        PendingIntent contentAction = PendingIntent.getActivity(context, 0, new Intent(context, SettingsActivity.class), 0);
        builder.setContentIntent(contentAction);
        // The compat addAction takes a drawable resource id instead of an Icon, because the Icon
        // class only exists from API 23.
        builder.addAction(R.drawable.ic_folder, context.getString(R.string.files_folder_change_storage),
                contentAction);
        // The timestamp and delete intent are set after the action here, but the builder only
        // reads its state at build(), so this order gives the same result as the other methods.
        builder.setWhen(System.currentTimeMillis())
               .setDeleteIntent(null);

        postNotification(notificationManager, true, builder.build());
    }

    @Override
    public void showFileDownloadFailedDueToNoInternetConnection(Context context, NotificationManager notificationManager)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
            }

        // Unlike the folder and token cases, this one adds no action button; the only way out is
        // the tap intent to the root activity.
        builder.setContentTitle(context.getString(R.string.error_file_download))
                .setColor(context.getResources().getColor(R.color.red_evmetor))
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setAutoCancel(true)
                .setContentText(context.getString(R.string.error_no_connection))
                .setTicker(context.getString(R.string.error_no_connection))
                .setContentIntent(PendingIntent.getActivity(context, 0, EvmetorRootActivity.createIntent(context, false, false), 0))
                .setWhen(System.currentTimeMillis())
                .setDeleteIntent(null);

        postNotification(notificationManager, true, builder.build());
    }

    @Override
    public void showFileDownloadFailedDueToRefreshTokenErrorNotification(Context context, NotificationManager notificationManager)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
            }

        builder.setContentTitle(context.getString(R.string.error_file_download))
               .setColor(context.getResources().getColor(R.color.red_evmetor))
               .setSmallIcon(android.R.drawable.stat_sys_warning)
               .setAutoCancel(true)
               .setContentText(context.getText(R.string.error_invalid_token))
               .setTicker(context.getText(R.string.error_invalid_token));

        // It also uses request code 0 and flags 0. If an existing PendingIntent matches this one
        // apart from extras, the system returns that one with its old extras.
        PendingIntent signInContentAction = PendingIntent.getActivity(context, 0, EvmetorRootActivity.createIntent(context, true, false), 0);
        builder.setContentIntent(signInContentAction);
        // The sign-in button shares the PendingIntent used for the body tap, so both open the same
        // screen.
        builder.addAction(R.drawable.ic_signin, context.getString(R.string.sign_in), signInContentAction);
        builder.setWhen(System.currentTimeMillis())
               .setDeleteIntent(null);

        postNotification(notificationManager, true, builder.build());
    }
}

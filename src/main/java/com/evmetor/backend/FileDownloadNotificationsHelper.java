package com.evmetor.backend;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.ui.root.EvmetorRootActivity;
import com.evmetor.ui.settings.SettingsActivity;

import java.io.File;

public class FileDownloadNotificationsHelper {

    /**
     * Shared by all four notifications; being public and static, it lets other code target or
     * cancel the same slot.
     */
    @SuppressWarnings("WeakerAccess")
    public static int FILE_DOWNLOAD_NOTIFICATION_ID = 143583;

    /**
     * Tapping the notification and tapping its sign-in action fire the same PendingIntent into the
     * root activity.
     */
    public void showFileDownloadFailedDueToRefreshTokenErrorNotification(Context context, NotificationManager mNotificationManager) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // The category is only set on Lollipop and later; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        }

        builder.setContentTitle(context.getString(R.string.error_file_download));
        builder.setColor(context.getResources().getColor(R.color.red_evmetor));
        builder.setSmallIcon(android.R.drawable.stat_sys_warning);
        builder.setAutoCancel(true);
        builder.setContentText(context.getText(R.string.error_invalid_token));
        builder.setTicker(context.getText(R.string.error_invalid_token));

        Intent notificationIntent = EvmetorRootActivity.createIntent(context, true, false);
        // Request code 0 with no flags: if a matching PendingIntent already exists (extras are not
        // compared), that existing one is returned unchanged.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        builder.setContentIntent(contentIntent);

        // Add log in action
        builder.addAction(R.drawable.ic_signin, context.getString(R.string.sign_in), contentIntent);
        builder.setWhen(System.currentTimeMillis());
        // No intent fires when the user swipes the notification away.
        builder.setDeleteIntent(null);

        notifyFileDownload(mNotificationManager, true, builder.build());
    }

    public void showFileDownloadFailedDueToFolderUnavailableNotification(Context context, NotificationManager mNotificationManager) {

        File storageDir = EvmetorApplication.getConfigurationManager().getCurrentFilesFolder();
        // The folder counts as internal when the current files folder equals the non-removable
        // one; otherwise the messages say the SD card was not found.
        boolean internalApp = EvmetorApplication.getConfigurationManager().getNonRemovableFilesFolder().equals(storageDir);
        int errorMessageResource = (internalApp ? R.string.files_folder_cannot_access_description : R.string.files_folder_sd_card_not_found_description);

        // For example, a current folder that differs from the non-removable one gives internalApp
        // false, so both title and text use the sd_card_not_found strings.
        int notificationTitle = internalApp ? R.string.files_folder_cannot_access : R.string.files_folder_sd_card_not_found;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        }

        builder.setContentTitle(context.getString(notificationTitle));
        builder.setColor(context.getResources().getColor(R.color.red_evmetor));
        builder.setSmallIcon(android.R.drawable.stat_sys_warning);
        builder.setAutoCancel(true);
        builder.setContentText(context.getText(errorMessageResource));
        builder.setTicker(context.getText(errorMessageResource));

        // Both the tap and the change-storage action open the settings screen, where another
        // folder can be picked.
        Intent notificationIntent = new Intent(context, SettingsActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        builder.setContentIntent(contentIntent);

        // Add change storage location action
        builder.addAction(R.drawable.ic_folder, context.getString(R.string.files_folder_change_storage), contentIntent);
        builder.setWhen(System.currentTimeMillis());
        builder.setDeleteIntent(null);

        notifyFileDownload(mNotificationManager, true, builder.build());
    }

    /**
     * The caller's message is shown verbatim as both the text and the ticker.
     */
    public void showFileDownloadFailedDueToCopyRightedFile(Context context, NotificationManager mNotificationManager, String message) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        }

        builder.setContentTitle(context.getString(R.string.error_file_download));
        builder.setColor(context.getResources().getColor(R.color.red_evmetor));
        builder.setSmallIcon(android.R.drawable.stat_sys_warning);
        builder.setAutoCancel(true);
        builder.setContentText(message);
        builder.setTicker(message);

        Intent notificationIntent = EvmetorRootActivity.createIntent(context, false, false);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        builder.setContentIntent(contentIntent);

        builder.setWhen(System.currentTimeMillis());
        builder.setDeleteIntent(null);

        notifyFileDownload(mNotificationManager, true, builder.build());
    }

    /**
     * Unlike the token case, this notification offers no action button; tapping it just opens the
     * root activity.
     */
    public void showFileDownloadFailedDueToNoInternetConnection(Context context, NotificationManager mNotificationManager) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        }

        builder.setContentTitle(context.getString(R.string.error_file_download));
        builder.setColor(context.getResources().getColor(R.color.red_evmetor));
        builder.setSmallIcon(android.R.drawable.stat_sys_warning);
        builder.setAutoCancel(true);
        builder.setContentText(context.getString(R.string.error_no_connection));
        builder.setTicker(context.getString(R.string.error_no_connection));

        Intent notificationIntent = EvmetorRootActivity.createIntent(context, false, false);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        builder.setContentIntent(contentIntent);

        builder.setWhen(System.currentTimeMillis());
        builder.setDeleteIntent(null);

        notifyFileDownload(mNotificationManager, true, builder.build());
    }

    /**
     * Only a non-cancelable notification gets the ongoing and no-clear flags. Every caller here
     * passes true, so these notifications stay dismissable.
     */
    private void notifyFileDownload(NotificationManager notificationManager, boolean cancelable, Notification notification) {
        if (!cancelable) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        }
        notificationManager.notify(FILE_DOWNLOAD_NOTIFICATION_ID, notification);
    }
}

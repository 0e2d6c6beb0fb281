/*
 * Builds and posts file-download failure notifications with the API 26 Notification.Builder on a
 * fixed channel id. Each show method starts from createBuilder, which sets the shared icon,
 * timestamp, auto-cancel, category and color. The method then adds its own title, text and tap
 * intent before handing the built Notification to postNotification. All of them post under one id,
 * so a new failure replaces any file-download notification already showing. Every show method
 * passes isCancellable true, so the ongoing flags in postNotification are never applied on these
 * paths.
 */
package com.evmetor.notifications.file_download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.ui.root.EvmetorRootActivity;
import com.evmetor.ui.settings.SettingsActivity;

import java.io.File;

import unnamed.FileDownloadNotifier;

@RequiresApi(api = Build.VERSION_CODES.O)
public class FileDownloadONotifier implements FileDownloadNotifier
{
    /**
     * Holds the same value as the id in FileDownloadPreONotifier, but it is a separate, non-final
     * static field, so changing one does not change the other.
     */
    public static int FILE_DOWNLOAD_NOTIFICATION_ID = 143583;

    @NonNull
    public final Notification.Builder createBuilder(Context context)
    {
        // On API 26 and above a notification needs a channel, and the system drops one whose
        // channel has not been created. This class uses "FileDownloadChannelId" but does not
        // create it.
        Notification.Builder builder = new Notification.Builder(context, "FileDownloadChannelId");
        builder.setSmallIcon(android.R.drawable.stat_sys_warning)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDeleteIntent(null)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setColor(context.getResources().getColor(R.color.red_evmetor));
        return builder;
    }

    /**
     * When isCancellable is false, the ongoing and no-clear flags are ORed into the notification
     * so the user cannot swipe it away. Posting under the fixed id replaces whatever is already
     * shown with that id.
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
        Notification.Builder builder = createBuilder(context);
        builder.setContentTitle(context.getString(R.string.error_file_download));
        // A null fileName leaves the text and ticker unset, so only the title appears.
        builder.setContentText(fileName);
        builder.setTicker(fileName);
        // With request code 0 and flags 0, the system hands back any existing PendingIntent whose
        // intent matches this one apart from extras, and that intent keeps its earlier extras.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, EvmetorRootActivity.createIntent(context, false, false), 0));

        postNotification(notificationManager, true, builder.build());
    }

    @Override
    public void showFileDownloadFailedDueToFolderUnavailableNotification(@NonNull Context context, @NonNull NotificationManager notificationManager)
    {
        File filesFolder = EvmetorApplication.getConfigurationManager().getCurrentFilesFolder();
        // File.equals compares paths. When the current folder is the built-in storage folder, the
        // "cannot access" strings are shown; any other folder gets the SD-card-not-found strings.
        boolean isInternalStorage = EvmetorApplication.getConfigurationManager().getNonRemovableFilesFolder().equals(filesFolder);
        int errorTextId = isInternalStorage?R.string.files_folder_cannot_access_description : R.string.files_folder_sd_card_not_found_description;
        int errorTitleId = isInternalStorage?R.string.files_folder_cannot_access : R.string.files_folder_sd_card_not_found;

        Notification.Builder builder = createBuilder(context);
        builder.setContentTitle(context.getString(errorTitleId));
        builder.setContentText(context.getText(errorTextId));
        builder.setTicker(context.getText(errorTextId));

        // One PendingIntent serves both the body tap and the change-storage button, and both open
        // SettingsActivity.
        PendingIntent contentAction = PendingIntent.getActivity(context, 0, new Intent(context, SettingsActivity.class), 0);
        builder.setContentIntent(contentAction);
        builder.addAction(new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_folder),
                context.getString(R.string.files_folder_change_storage), contentAction).build());

        postNotification(notificationManager, true, builder.build());
    }

    @Override
    public void showFileDownloadFailedDueToNoInternetConnection(Context context, NotificationManager notificationManager)
    {
        Notification.Builder builder = createBuilder(context);
        builder.setContentTitle(context.getString(R.string.error_file_download));
        builder.setContentText(context.getString(R.string.error_no_connection));
        builder.setTicker(context.getString(R.string.error_no_connection));
        builder.setContentIntent(PendingIntent.getActivity(context, 0, EvmetorRootActivity.createIntent(context, false, false), 0));

        postNotification(notificationManager, true, builder.build());
    }

    @Override
    public void showFileDownloadFailedDueToRefreshTokenErrorNotification(Context context, NotificationManager notificationManager)
    {
        Notification.Builder builder = createBuilder(context);
        builder.setContentTitle(context.getString(R.string.error_file_download));
        builder.setContentText(context.getText(R.string.error_invalid_token));
        builder.setTicker(context.getText(R.string.error_invalid_token));

        // Created with createIntent's first flag true, unlike the root intent the other failures
        // use. It is attached both to the body tap and to the sign-in button.
        PendingIntent signInPendingIntent = PendingIntent.getActivity(context, 0, EvmetorRootActivity.createIntent(context, true, false), 0);
        builder.setContentIntent(signInPendingIntent);
        builder.addAction(new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_signin),
                context.getString(R.string.sign_in), signInPendingIntent).build());

        postNotification(notificationManager, true, builder.build());
    }
}

/*
 * Registers the app's sync and file download notification channels on Android O and later. It
 * wraps a Context so that string resources and the notification service resolve against that base.
 * The NotificationManager is cached after the first lookup. initChannels is the entry point and
 * makes the version check that createChannel requires.
 */
package com.evmetor.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.evmetor.R;

public class NotificationChannelsHelper extends ContextWrapper {

    public static final String SYNC_CHANNEL_ID = "SyncChannelId";
    public static final String FILE_DOWNLOAD_CHANNEL_ID = "FileDownloadChannelId";
    /**
     * Filled lazily by getNotificationManager and null until then, so read it through that method.
     */
    public NotificationManager notificationManager;

    public NotificationChannelsHelper(Context base) {
        super(base);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public final void createChannel(String channelId, int channelName,
                                    int channelDescription) {
        // Name and description arrive as string resource ids and are resolved through this
        // wrapper; private lockscreen visibility limits what the lock screen shows.
        NotificationChannel channel = new NotificationChannel(channelId,
                                                              getString(channelName), NotificationManager.IMPORTANCE_DEFAULT
        );

        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setDescription(getString(channelDescription));

        getNotificationManager().createNotificationChannel(channel);
    }

    public final NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        }

        return notificationManager;
    }

    public void initChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(
                    SYNC_CHANNEL_ID, R.string.sync_channel_name,
                    R.string.sync_channel_description
            );
            createChannel(
                    FILE_DOWNLOAD_CHANNEL_ID, R.string.file_download_channel_name,
                    R.string.file_download_channel_description
            );
        }
    }
}

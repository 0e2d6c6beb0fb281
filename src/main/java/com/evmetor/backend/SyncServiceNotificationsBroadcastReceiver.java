/*
 * Turns each sync event into a notification through SyncServiceNotificationsHelper. Start and
 * progress events only update the notification. Each terminal event (completed, cancelled and
 * every failure kind) also calls enablePinnedShortcuts on API 25 and above. That method acts only
 * while the shared BaseActivity.isEnablePinnedShortcuts flag is set, clears it first, and
 * re-enables the pinned shortcuts whose intent carries the signed-in profile's id.
 */
package com.evmetor.backend;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.evmetor.R;
import com.evmetor.content.ProfileLoader;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.notifications.sync.SyncServiceNotificationsHelper;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SyncServiceNotificationsBroadcastReceiver extends SyncServiceBroadcaster.SyncServiceBroadcastReceiver {

    /**
     * Created in the no-argument constructor, which the system needs so that it can instantiate a
     * receiver declared in the manifest.
     */
    public final SyncServiceNotificationsHelper notificationsHelper;

    public SyncServiceNotificationsBroadcastReceiver() {
        this.notificationsHelper = new SyncServiceNotificationsHelper();
    }

    public final NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @RequiresApi(Build.VERSION_CODES.N_MR1)
    public final void enablePinnedShortcuts(Context context) {
        // The flag is cleared before any early return, so an empty shortcut list or a run with no
        // matching shortcut still uses up the pass until code elsewhere sets the flag again.
        if (BaseActivity.isEnablePinnedShortcuts) {
            BaseActivity.isEnablePinnedShortcuts = false;

            // The profile is loaded before the shortcut list is read, and profile.id is read in
            // the loop only for shortcuts whose intent has a profile id extra.
            Profile profile = ProfileLoader.loadProfile(context.getContentResolver(), EvmetorContentProvider.PROFILE_ME_CONTENT_URI);

            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            List<ShortcutInfo> pinnedShortcuts = shortcutManager.getPinnedShortcuts();
            if (pinnedShortcuts.isEmpty()) {
                return;
            }
            List<String> shortcutsToEnable = new ArrayList<>(pinnedShortcuts.size());
            for (ShortcutInfo pinnedShortcut : pinnedShortcuts) {
                String pinnedShortcutProfileId = pinnedShortcut.getIntent().getStringExtra("com.evmetor.PROFILE.ID");
                // Example: shortcuts A, B and C are pinned. A carries this profile's id, B carries
                // another id, and C carries this id but is immutable. Only A ends up in the list
                // to enable.
                if (pinnedShortcutProfileId != null && pinnedShortcutProfileId.equals(profile.id) && !pinnedShortcut.isImmutable()) {
                    shortcutsToEnable.add(pinnedShortcut.getId());
                }
            }

            if (shortcutsToEnable.isEmpty()) {
                return;
            }
            shortcutManager.enableShortcuts(shortcutsToEnable);
        }
    }

    @Override
    public void onSyncCancelled(Context context) {
        notificationsHelper.clearNotifications(context, getNotificationManager(context));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            enablePinnedShortcuts(context);
        }
    }

    @Override
    public void onSyncCompleted(Context context) {
        notificationsHelper.showSyncCompletedNotification(context, getNotificationManager(context));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            enablePinnedShortcuts(context);
        }
    }

    @Override
    public void onSyncFailed(Context context, String errorMessage) {
        // The last argument, true here and false in the no-connection case, is the only difference
        // between the two generic failure calls; what it controls is decided inside the helper.
        notificationsHelper.showSyncFailedNotification(context, getNotificationManager(context), errorMessage, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            enablePinnedShortcuts(context);
        }
    }

    @Override
    public void onSyncFailedDueToInvalidTokenError(Context context) {
        // This event carries no message, so the text comes from a string resource instead of the
        // broadcast.
        notificationsHelper.showSyncFailedRefreshTokenErrorNotification(context, getNotificationManager(context), context.getString(R.string.error_invalid_token));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            enablePinnedShortcuts(context);
        }
    }

    @Override
    public void onSyncFailedDueToNoConnection(Context context) {
        notificationsHelper.showSyncFailedNotification(context, getNotificationManager(context), context.getString(R.string.error_no_connection), false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            enablePinnedShortcuts(context);
        }
    }

    @Override
    public void onSyncFailedDueToServerError(Context context, String errorMessage) {
        notificationsHelper.showSyncFailedServerErrorNotification(context, getNotificationManager(context), errorMessage);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            enablePinnedShortcuts(context);
        }
    }

    @Override
    public void onSyncProgressChanged(Context context, String progressMsg) {
        // Start and progress events do not touch shortcuts; shortcuts are re-enabled only after a
        // sync has ended in one of the terminal ways.
        notificationsHelper.showSyncStartProgressChangedNotification(context, getNotificationManager(context), progressMsg);
    }

    @Override
    public void onSyncStarted(Context context) {
        notificationsHelper.showSyncStartNotification(context, getNotificationManager(context));
    }
}

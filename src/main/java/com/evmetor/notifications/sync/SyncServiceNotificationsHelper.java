/*
 * Picks a sync notifier for the running Android version once, in the constructor, and forwards
 * every sync-status call to it. API 26 and above get SyncServiceONotifier; older devices get
 * SyncServicePreONotifier. The API 26 notifier posts every state under one id, so each call
 * replaces the last state shown there, and clearNotifications removes it. The helper holds no
 * state beyond the chosen delegate.
 */
package com.evmetor.notifications.sync;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unnamed.SyncNotifier;

public class SyncServiceNotificationsHelper implements SyncNotifier {

    /**
     * Final and set only in the constructor, so every method here forwards to the same instance
     * for the helper's whole life.
     */
    public final SyncNotifier notifier;

    public SyncServiceNotificationsHelper(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifier = new SyncServiceONotifier();
        } else {
            notifier = new SyncServicePreONotifier();
        }
    }

    @Override
    public void clearNotifications(@NonNull Context context, @NonNull NotificationManager notificationManager) {
        notifier.clearNotifications(context, notificationManager);
    }

    @Override
    public void showSyncCancelledNotification(@NonNull Context context, @NonNull NotificationManager notificationManager) {
        notifier.showSyncCancelledNotification(context, notificationManager);
    }

    @Override
    public void showSyncCompletedNotification(@NonNull Context context, @NonNull NotificationManager notificationManager) {
        notifier.showSyncCompletedNotification(context, notificationManager);
    }

    /**
     * The API 26 notifier reads this boolean as whether to add a contact-support button; it never
     * adds a cancel action from it.
     */
    @Override
    public void showSyncFailedNotification(@NonNull Context context, @NonNull NotificationManager notificationManager, @Nullable String errorMessage, boolean shouldShowCancel) {
        notifier.showSyncFailedNotification(context, notificationManager, errorMessage, shouldShowCancel);

    }

    @Override
    public void showSyncFailedRefreshTokenErrorNotification(@NonNull Context context, @NonNull NotificationManager notificationManager, @Nullable String errorMessage) {
        // errorMessage is forwarded as is. The API 26 notifier shows it directly as the
        // notification text, without formatting it into a template.
        notifier.showSyncFailedRefreshTokenErrorNotification(context, notificationManager, errorMessage);
    }

    @Override
    public void showSyncFailedServerErrorNotification(@NonNull Context context, @NonNull NotificationManager notificationManager, @Nullable String errorMessage) {
        notifier.showSyncFailedServerErrorNotification(context, notificationManager, errorMessage);
    }

    @Override
    public void showSyncStartNotification(@NonNull Context context, @NonNull NotificationManager notificationManager) {
        notifier.showSyncStartNotification(context, notificationManager);
    }

    /**
     * The text is passed straight through and shown as the progress notification's text and
     * ticker.
     */
    @Override
    public void showSyncStartProgressChangedNotification(@NonNull Context context, @NonNull NotificationManager notificationManager, @NonNull String text) {
        notifier.showSyncStartProgressChangedNotification(context, notificationManager, text);
    }
}

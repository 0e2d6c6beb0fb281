/*
 * Turns each sync event into a call on SyncNotificationsHelper and fetches the system
 * NotificationManager for every call. The helper posts all notifications under one shared id, so
 * each event replaces the previous notification, and cancellation simply removes it.
 */
package com.evmetor.sync;

import android.app.NotificationManager;
import android.content.Context;

import com.evmetor.R;

/**
 * A {@link android.content.BroadcastReceiver} that listens to messages broadcasted by the {@link SyncControllerBroadcaster}
 * and displays notifications according to the received broadcasts.
 */
public class SyncControllerNotificationsBroadcastReceiver extends SyncControllerBroadcastReceiver {

	private final SyncNotificationsHelper notificationsHelper;
	
	/**
	 * The helper holds no instance state, so each receiver instance can create its own.
	 */
	public SyncControllerNotificationsBroadcastReceiver() {
		super();
		this.notificationsHelper = new SyncNotificationsHelper();
	}
	
	@Override
	protected void onSyncStarted(Context context) {
		notificationsHelper.showSyncStartNotification(context, getNotificationManager(context));
	}

	@Override
	protected void onSyncProgressChanged(Context context, String progressMessage) {
		notificationsHelper.showSyncStartProgressChangedNotification(context, getNotificationManager(context), progressMessage);
	}

	/**
	 * Cancellation clears the sync notification instead of showing the helper's cancelled
	 * notification.
	 */
	@Override
	protected void onSyncCancelled(Context context) {
		notificationsHelper.clearNotifications(context, getNotificationManager(context));
	}

	@Override
	protected void onSyncCompleted(Context context) {
		notificationsHelper.showSyncCompletedNotification(context, getNotificationManager(context));
	}

	@Override
	protected void onSyncFailed(Context context, String errorMessage) {
		// Passing true adds an email action whose message carries the error text and diagnostic
		// details.
		notificationsHelper.showSyncFailedNotification(context, getNotificationManager(context), errorMessage, true);
	}

	@Override
	protected void onSyncFailedDueToServerError(Context context, String errorMessage) {
		notificationsHelper.showSyncFailedServerErrorNotification(context, getNotificationManager(context), errorMessage, true);
	}

	@Override
	protected void onSyncFailedDueToNoConnection(Context context) {
		// No-connection failures pass false, so no email action is added, and they use a fixed
		// resource string as the message.
		notificationsHelper.showSyncFailedNotification(context, getNotificationManager(context), context.getString(R.string.sync_notifications_failed_with_no_connection), false);
	}
	
	@Override
	protected void onSyncFailedDueToInvalidTokenError(Context context) {
		// The token error uses its own helper call, which adds a sign-in action and makes it the
		// tap target.
		notificationsHelper.showSyncFailedRefreshTokenErrorNotification(context, getNotificationManager(context), context.getString(R.string.sync_status_refresh_token_error));
	}

	private NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}

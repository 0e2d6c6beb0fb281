package com.evmetor.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat$Builder;

import com.evmetor.R;
import com.evmetor.ui.EvmetorActivity;
import com.evmetor.util.PlatformUtils;

/**
 * Displays system notifications when a sync event occurs.
 * The events can be started, cancelled, completed, failed.
 * Cancelled, completed and failed notifications are cleared when tapped.
 */

public class SyncNotificationsHelper {

	/**
	 * Every sync notification uses this one id, so each new one replaces the previous and
	 * clearNotifications removes whichever is shown.
	 */
	static int notificationId = 329503; 
	
	/**
	 * Displays a notification for the start of a sync.
	 * The notification can be cleared when the sync is completed or cancelled.
	 * 
	 * @see SyncNotificationsHelper#showSyncCancelledNotification(Context, NotificationManager)
	 * @see SyncNotificationsHelper#showSyncCompletedNotification(Context, NotificationManager)
	 */
	public void showSyncStartNotification(Context context, NotificationManager notificationManager) {
		// Not auto-cleared, so it is made ongoing and cannot be swiped away while the sync runs.
		showNotification(context, notificationManager, R.drawable.ic_sync_in_progress, context.getString(R.string.sync_notifications_started), null, false, false, false, false);
	}

	/**
	 * Displays a notification describing the progress of an ongoing sync process.
	 * The notification can be cleared when the sync is completed or cancelled or failed.
	 * 
	 * @see SyncNotificationsHelper#showSyncCancelledNotification(Context, NotificationManager)
	 * @see SyncNotificationsHelper#showSyncCompletedNotification(Context, NotificationManager)
	 * @see SyncNotificationsHelper#showSyncFailedNotification(Context, NotificationManager, String, boolean)
	 */
	public void showSyncStartProgressChangedNotification(Context context, NotificationManager notificationManager, String progressMessage) {
		showNotification(context, notificationManager, R.drawable.ic_sync_in_progress, progressMessage, null, false, false, false, false);
	}
	
	/**
	 * Displays a notification for the completion of a sync.
	 * @see SyncNotificationsHelper#showSyncFailedNotification(Context, NotificationManager, String, boolean)
	 */
	public void showSyncCompletedNotification(Context context, NotificationManager notificationManager) {
		showNotification(context, notificationManager, R.drawable.ic_sync_success, context.getString(R.string.sync_notifications_completed), null, true, false, false, false);
	}

	/**
	 * Displays a notification for the cancellation of a sync.
	 * @see SyncNotificationsHelper#showSyncFailedNotification(Context, NotificationManager, String, boolean)
	 */
	public void showSyncCancelledNotification(Context context, NotificationManager notificationManager) {
		showNotification(context, notificationManager, android.R.drawable.stat_sys_download_done, context.getString(R.string.sync_notifications_cancelled), null, true, false, false, false);
	}

	/**
	 * Displays a notification for the failure of a sync.
	 * The notification can be cleared when the sync is completed or cancelled.
	 * @see SyncNotificationsHelper#showSyncCancelledNotification(Context, NotificationManager)
	 * @see SyncNotificationsHelper#showSyncCompletedNotification(Context, NotificationManager)
	 */
	public void showSyncFailedNotification(Context context, NotificationManager notificationManager, String errorMessage, boolean reportError) {
		String message = context.getString(R.string.sync_notifications_failed, errorMessage);
		// The formatted message is both the visible text and the body of the email report.
		showNotification(context, notificationManager, android.R.drawable.stat_sys_warning, message, message, true, reportError, true, false);
	}
	
	/**
	 * Displays a notification for the failure of a sync due to a server error.
	 * The notification can be cleared when the sync is completed or cancelled.
	 * @see SyncNotificationsHelper#showSyncCancelledNotification(Context, NotificationManager)
	 * @see SyncNotificationsHelper#showSyncCompletedNotification(Context, NotificationManager)
	 */
	public void showSyncFailedServerErrorNotification(Context context, NotificationManager notificationManager, String errorMessage, boolean reportError) {
		String serverTitleMessage = context.getString(R.string.sync_notifications_failed_server_error);
		String serverErrorMessage = context.getString(R.string.sync_notifications_failed, errorMessage);
		// The title string is what is shown; the formatted error message only goes into the email
		// report.
		showNotification(context, notificationManager, android.R.drawable.stat_sys_warning, serverTitleMessage, serverErrorMessage, true, reportError, true, false);
	}
	
	/**
	 * Displays a notification for the failure of a sync because refresh token is invalid.
	 */
	public void showSyncFailedRefreshTokenErrorNotification(Context context, NotificationManager notificationManager, String errorMessage) {
		showNotification(context, notificationManager, android.R.drawable.stat_sys_warning, errorMessage, errorMessage, true, false, true, true);
	}

	
	public void clearNotifications(Context context, NotificationManager notificationManager) {
		notificationManager.cancel(notificationId);
	}
	
	/**
	 * automaticallyClearNotification lets a tap dismiss the notification, otherwise it is made
	 * ongoing. reportProblem adds an email action and startApp a sync action. signIn adds a
	 * sign-in action that also becomes the tap target.
	 */
	private void showNotification(Context context, NotificationManager notificationManager, int smallIcon, String text, String longText, boolean automaticallyClearNotification, boolean reportProblem, boolean startApp, boolean signIn) {
		
		String productName = context.getString(R.string.product_name);

        Intent intent = new Intent(context, EvmetorActivity.class);
        // If the activity is already in the task, the activities above it are cleared and it
        // receives the intent instead of a new instance starting.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat$Builder builder = new NotificationCompat$Builder(context).setSmallIcon(smallIcon).setColor(context.getResources().getColor(R.color.sync_notification_colour)).
                setContentTitle(productName).setContentText(text).setTicker(text).setAutoCancel(automaticallyClearNotification).setContentIntent(pendingIntent);

		if (reportProblem) {

			// Two blank lines lead the body, followed by the long text and the diagnostic details.
			String message = "\n"+"\n"+
					longText+
					PlatformUtils.getDiagonsticInformationDetails(context);

			Intent sendEmailIntent = PlatformUtils.getEmailIntent(context.getString(R.string.report_bug_email_recipient), context.getString(R.string.report_bug_email_subject) + PlatformUtils.getAppVersion(context), message);

			// The request codes 431678, 431679 and 431680 differ, so the three action intents stay
			// separate PendingIntents. FLAG_UPDATE_CURRENT refreshes each one's extras on every
			// notification.
			PendingIntent emailPendingIntent2 = PendingIntent.getActivity(context, 431678, sendEmailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.addAction(2130837507, context.getString(R.string.sync_notifications_email), emailPendingIntent2);
			
			builder.setWhen(System.currentTimeMillis());
		}
        if (signIn) {
        	
        	// Copy of the tap intent plus a flag extra. It differs from the sync intent only by
        	// extras, so it relies on its own request code.
        	Intent signInActivity = new Intent(intent);
        	signInActivity.putExtra("sign_in", true);
        	
        	int signInRequestCode = 431680;
        	
        	PendingIntent signInPendingIntent = PendingIntent.getActivity(context, signInRequestCode, signInActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        	
        	builder.addAction(R.drawable.ic_sync_session_expired, context.getString(R.string.sync_now), signInPendingIntent);
        	
        	builder.setWhen(System.currentTimeMillis());
        	
        	// Must come after the builder's setContentIntent above, replacing the default tap
        	// target with sign-in.
        	builder.setContentIntent(signInPendingIntent);
        	builder.setDeleteIntent(null);

        }
        if (startApp) {
        	
        	Intent syncActivity = new Intent(intent);
        	syncActivity.putExtra("sync_on_start", true);
        	
        	int syncRequestCode = 431679;
        	
        	PendingIntent syncPendingIntent = PendingIntent.getActivity(context, syncRequestCode, syncActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        	
        	builder.addAction(R.drawable.ic_action_sync, context.getString(R.string.sync), syncPendingIntent);
        	
        	builder.setWhen(System.currentTimeMillis());
		}
        
        Notification notification = builder.build();

        // Ongoing and no-clear keep start and progress notifications in place until a later
        // notification replaces them or they are cancelled.
        if (!automaticallyClearNotification) {
        	notification.flags |= Notification.FLAG_NO_CLEAR;
        	notification.flags |= Notification.FLAG_ONGOING_EVENT; 
        }

		notificationManager.notify(notificationId, notification);
	}
}

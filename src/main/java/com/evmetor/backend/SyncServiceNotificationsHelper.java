/*
 * Builds and posts the status-bar notification that reports a sync run: an ongoing spinner while
 * it runs, then a completed, cancelled or failed message. Every show method starts from
 * createBuilder, which sets the shared title, colour, category and tap action. Each then adds its
 * own icon and text, plus optional Retry, Sign in or Contact support buttons, and hands the built
 * notification to postNotification. All of them post under the one SYNC_NOTIFICATION_ID, so each
 * call replaces whatever sync notification is showing, and clearNotifications removes it. The
 * running states cannot be dismissed by the user, so one stays visible until a final state is
 * shown or clearNotifications runs.
 */
package com.evmetor.backend;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.evmetor.R;
import com.evmetor.ui.root.EvmetorRootActivity;
import com.evmetor.util.PlatformUtils;

public class SyncServiceNotificationsHelper {

    /**
     * The single ID used by every post and by the cancel; reusing it is what makes each new state
     * overwrite the previous one instead of stacking a second notification.
     */
    public static int SYNC_NOTIFICATION_ID = 329503;

    /**
     * Posts the running state: setProgress(0, 0, true) shows an indeterminate bar because no total
     * is known. It is posted as non-final, so it gets the ongoing and no-clear flags and cannot be
     * swiped away.
     */
    public void showSyncStartNotification(@NonNull Context context, @NonNull NotificationManager notificationManager) {
        String notificationString = context.getString(R.string.sync_notification_text_ongoing);

        NotificationCompat.Builder builder = createBuilder(context);
        builder.setSmallIcon(R.drawable.stat_notify_spinner);
        builder.setAutoCancel(false);
        builder.setContentText(notificationString);
        builder.setTicker(notificationString);
        builder.setProgress(0, 0, true);

        postNotification(notificationManager, false, builder.build());
    }

    /**
     * Same running state as showSyncStartNotification but with caller-supplied text; because it
     * reuses the ID, repeated calls update the visible notification in place rather than adding
     * new ones.
     */
    public void showSyncStartProgressChangedNotification(@NonNull Context context,
                                                         @NonNull NotificationManager notificationManager,
                                                         @NonNull String progressMessage) {
        NotificationCompat.Builder builder = createBuilder(context);
        builder.setSmallIcon(R.drawable.stat_notify_spinner);
        builder.setAutoCancel(false);
        builder.setContentText(progressMessage);
        builder.setTicker(progressMessage);
        builder.setProgress(0, 0, true);

        postNotification(notificationManager, false, builder.build());
    }

    public void showSyncCompletedNotification(@NonNull Context context, @NonNull NotificationManager notificationManager) {
        String notificationString = context.getString(R.string.sync_notification_text_completed);

        NotificationCompat.Builder builder = createBuilder(context);
        builder.setSmallIcon(R.drawable.ic_stat_notify_sync_1);
        // Final states auto-cancel, so tapping the notification dismisses it, and postNotification
        // leaves them swipeable.
        builder.setAutoCancel(true);
        builder.setContentText(notificationString);
        builder.setTicker(notificationString);
        // With max 0 and indeterminate false no progress bar is drawn, so the spinner bar from the
        // running state does not carry over.
        builder.setProgress(0, 0, false);

        postNotification(notificationManager, true, builder.build());
    }

    public void showSyncCancelledNotification(@NonNull Context context, @NonNull NotificationManager notificationManager) {
        String notificationString = context.getString(R.string.sync_notification_text_cancelled);

        NotificationCompat.Builder builder = createBuilder(context);
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        builder.setAutoCancel(true);
        builder.setContentText(notificationString);
        builder.setTicker(notificationString);

        postNotification(notificationManager, true, builder.build());
    }

    public void showSyncFailedServerErrorNotification(@NonNull Context context,
                                                      @NonNull NotificationManager notificationManager,
                                                      @NonNull String failureReason) {
        // The visible text stays generic; the server's failure reason only goes into bodyString,
        // which ends up in the support email rather than on screen.
        String notificationString = context.getString(R.string.sync_notification_text_server_error_failure);
        String bodyString = context.getString(R.string.sync_notification_text_failure, failureReason);

        NotificationCompat.Builder builder = createBuilder(context);
        builder.setSmallIcon(android.R.drawable.stat_sys_warning);
        builder.setAutoCancel(true);
        builder.setContentText(notificationString);
        builder.setTicker(notificationString);
        addContactSupportAction(context, bodyString, builder);
        addRetryAction(context, builder);

        postNotification(notificationManager, true, builder.build());
    }

    public void showSyncFailedRefreshTokenErrorNotification(@NonNull Context context,
                                                            @NonNull NotificationManager notificationManager,
                                                            @NonNull String errorMsg) {

        NotificationCompat.Builder builder = createBuilder(context);
        builder.setSmallIcon(android.R.drawable.stat_sys_warning);
        builder.setAutoCancel(true);
        builder.setContentText(errorMsg);
        builder.setTicker(errorMsg);
        // Besides adding a button, this replaces the tap action set in createBuilder, so tapping
        // the notification body opens sign-in instead of the plain app launch.
        addSignInAction(context, builder);
        addRetryAction(context, builder);

        postNotification(notificationManager, true, builder.build());
    }

    public void showSyncFailedNotification(@NonNull Context context,
                                           @NonNull NotificationManager notificationManager,
                                           @NonNull String reason,
                                           boolean addSupportContactAction) {
        String notificationString = context.getString(R.string.sync_notification_text_failure, reason);

        NotificationCompat.Builder builder = createBuilder(context);
        builder.setSmallIcon(android.R.drawable.stat_sys_warning);
        builder.setAutoCancel(true);
        builder.setContentText(notificationString);
        builder.setTicker(notificationString);
        // The support email quotes the same formatted text shown in the notification, so the
        // reason appears both on screen and in the message.
        if (addSupportContactAction) {
            addContactSupportAction(context, notificationString, builder);
        }
        addRetryAction(context, builder);

        postNotification(notificationManager, true, builder.build());
    }

    public void clearNotifications(@NonNull Context context, @NonNull NotificationManager notificationManager) {
        notificationManager.cancel(SYNC_NOTIFICATION_ID);
    }

    @NonNull
    private NotificationCompat.Builder createBuilder(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Notification categories exist only from API 21, so older devices skip this step; the
        // builder is otherwise the same on every version.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_PROGRESS);
        }

        builder.setContentTitle(context.getString(R.string.sync_notification_title));

        builder.setColor(context.getResources().getColor(R.color.red_evmetor));

        Intent openAppIntent = EvmetorRootActivity.createIntent(context, false, false);
        // Request code 0 with no flags; the action helpers use their own distinct request codes so
        // their PendingIntents are not matched to this one when the intents differ only in extras.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, openAppIntent, 0));
        return builder;
    }

    private void addRetryAction(Context context, NotificationCompat.Builder builder) {
        final int RETRY_REQUEST_CODE = 431679;
        Intent retryIntent = EvmetorRootActivity.createIntent(context, false, true);
        // FLAG_UPDATE_CURRENT swaps in the extras of this newly built intent if a PendingIntent
        // with this request code already exists, so the button always carries the current intent.
        PendingIntent retry = PendingIntent.getActivity(context, RETRY_REQUEST_CODE, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ab_sync_normal, context.getString(R.string.retry), retry);
        // Each action helper stamps the current time, so a failure notification shows when it was
        // raised.
        builder.setWhen(System.currentTimeMillis());
    }

    private void addSignInAction(Context context, NotificationCompat.Builder builder) {
        final int INTENT_SIGN_IN_REQUEST_CODE = 431680;
        Intent signInIntent = EvmetorRootActivity.createIntent(context, true, false);
        PendingIntent signIn = PendingIntent.getActivity(context, INTENT_SIGN_IN_REQUEST_CODE, signInIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_signin, context.getString(R.string.sign_in), signIn);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(signIn);
        // Clears any delete intent so dismissing this notification triggers nothing.
        builder.setDeleteIntent(null);
    }

    private void addContactSupportAction(Context context, String bodyString, NotificationCompat.Builder builder) {
        final int CONTACT_AUTHOR_REQUEST_CODE = 431678;
        // The subject and app version are joined with no separator; the body starts with two line
        // breaks, then the failure text, then the diagnostic details appended directly after it.
        String emailSubject = context.getString(R.string.support_email_subject) + PlatformUtils.getAppVersion(context);
        String emailBody = "\n\n" + bodyString + PlatformUtils.getDiagonsticInformationDetails(context);
        Intent emailIntent = PlatformUtils.getEmailIntent(context.getString(R.string.support_email), emailSubject, emailBody);
        PendingIntent contactIntent = PendingIntent.getActivity(context, CONTACT_AUTHOR_REQUEST_CODE, emailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ab_mail, context.getString(R.string.contact_support), contactIntent);
        builder.setWhen(System.currentTimeMillis());
    }

    private void postNotification(@NonNull NotificationManager notificationManager,
                                  boolean isFinalState,
                                  Notification notification) {

        // The flags are set on the already built Notification, so running states become ongoing
        // and survive clear-all; final states keep the defaults and rely on auto-cancel to go
        // away.
        if (!isFinalState) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }

        notificationManager.notify(SYNC_NOTIFICATION_ID, notification);
    }
}

/*
 * Shows sync status as one notification. Each show method starts from
 * createSyncNotificationBuilder, which sets the shared title, color, category and tap target; the
 * method then adds its own icon, text, progress and actions and hands the built notification to
 * postSyncNotification. Every post uses SYNC_NOTIFICATION_ID, so each call replaces the sync
 * notification already showing, and clearNotifications removes it. The start and progress states
 * are pinned as ongoing and can't be cleared by the user. The completed, cancelled and failure
 * states auto-cancel on tap. The failure states attach retry, contact-support or sign-in actions
 * through the add helpers, which must run before build().
 */
package com.evmetor.notifications.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.Builder;

import com.evmetor.R;
import com.evmetor.ui.root.EvmetorRootActivity;
import com.evmetor.util.PlatformUtils;

import unnamed.SyncNotifier;

public class SyncServicePreONotifier implements SyncNotifier {

    /**
     * Shared id for every sync notification posted or cancelled here, so successive states
     * overwrite each other rather than stacking.
     */
    public static int SYNC_NOTIFICATION_ID = 329503;

    public SyncServicePreONotifier() { }

    /**
     * Creates a common notification builder
     * @param context the context
     * @return a builder for the notification.
     */
    @NonNull
    public final Builder createSyncNotificationBuilder(Context context) {

        // The channel id only takes effect on API 26 and later; NotificationCompat ignores it on
        // older releases.
        Builder builder = new Builder(context, "SyncChannelId");
        // Notification categories exist only from Lollipop onward, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        }
        builder.setContentTitle(context.getString(R.string.sync_notification_title));
        builder.setColor(context.getResources().getColor(R.color.red_evmetor));

        Intent evmetorIntent = EvmetorRootActivity.createIntent(context, false, false);
        // Request code 0 with no flags; the action helpers use their own distinct request codes so
        // their PendingIntents stay separate from this one.
        PendingIntent appIntent = PendingIntent.getActivity(context, 0, evmetorIntent, 0);
        builder.setContentIntent(appIntent);

        return builder;
    }

    /**
     * Posts the sync notification.
     * @param notificationManager the NM that we'll use to post the notification
     * @param smartNotification when false, the notification is pinned as ongoing
     *   and cannot be cleared by the user
     * @param notification the notification to post
     */
    public final void postSyncNotification(NotificationManager notificationManager,
                                           boolean smartNotification,
                                           Notification notification) {

        // Flags are ORed onto the already built notification, so flags the builder set, such as
        // auto-cancel, are kept.
        if (!smartNotification) {
            // force notification to pin in place until we update or cancel it
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        }
        // Posting under the fixed id replaces any earlier sync notification; for example, the
        // spinning start notification turns into the completed one in place.
        notificationManager.notify(SYNC_NOTIFICATION_ID, notification);
    }

    public final void addContactSupportAction(Context context, String msg, Builder builder) {
        // The email body is two newlines, then the notification text, then the diagnostic details.
        // For example, msg "Sync failed" gives "\n\nSync failed" followed directly by those
        // details, with no separator.
        String extraMessage = "\n\n" + msg + PlatformUtils.getDiagonsticInformationDetails(context);

        final int SYNC_NOTIFICATION_CONTACT_REQUEST_CODE = 431678;
        // A distinct request code keeps this PendingIntent from matching the retry and sign-in
        // ones, and FLAG_UPDATE_CURRENT refreshes the extras of an existing match so the email
        // carries the latest message.
        PendingIntent supportIntent = PendingIntent.getActivity(context, SYNC_NOTIFICATION_CONTACT_REQUEST_CODE,
            PlatformUtils.getEmailIntent(context.getString(R.string.support_email),
                context.getString(R.string.support_email_subject) + PlatformUtils.getAppVersion(context),
                extraMessage), PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(R.drawable.ab_mail, context.getString(R.string.contact_support), supportIntent);
        // The timestamp is reset to now so the notification shows when this failure state was
        // posted.
        builder.setWhen(System.currentTimeMillis());

    }

    public final void addRetryAction(Context context, Builder builder) {
        final int SYNC_NOTIFICATION_RETRY_REQUEST_CODE = 431679;
        Intent evmetorRetryIntent = EvmetorRootActivity.createIntent(context, false, true);
        PendingIntent retryAppIntent = PendingIntent.getActivity(context, SYNC_NOTIFICATION_RETRY_REQUEST_CODE, evmetorRetryIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(R.drawable.ab_sync_normal, context.getString(R.string.retry), retryAppIntent);
        builder.setWhen(System.currentTimeMillis());
    }

    public final void addSignInAction(Context context, Builder builder) {
        final int SYNC_NOTIFICATION_SIGNIN_REQUEST_CODE = 431680;
        Intent evmetorSignInIntent = EvmetorRootActivity.createIntent(context, true, false);
        PendingIntent signInIntent = PendingIntent.getActivity(context, SYNC_NOTIFICATION_SIGNIN_REQUEST_CODE, evmetorSignInIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(R.drawable.ic_signin, context.getString(R.string.sign_in), signInIntent);
        builder.setWhen(System.currentTimeMillis());
        // Overrides the root-activity content intent from createSyncNotificationBuilder, so
        // tapping the notification body also leads to sign-in, not only the action button.
        builder.setContentIntent(signInIntent);
        // Clears any delete intent so swiping the notification away fires nothing.
        builder.setDeleteIntent(null);
    }

    @Override
    public void showSyncStartNotification(Context context, NotificationManager notificationManager) {
        // indeterminate spinner
        String msg = context.getString(R.string.sync_notification_text_ongoing);

        Builder syncNotificationBuilder = createSyncNotificationBuilder(context);
        // Indeterminate progress (max 0, indeterminate true) shows a moving bar rather than a
        // percentage.
        syncNotificationBuilder.setSmallIcon(R.drawable.stat_notify_spinner)
            .setAutoCancel(false)
            .setContentText(msg)
            .setTicker(msg)
            .setProgress(0, 0, true);

        // Passing false pins the notification while the sync runs.
        postSyncNotification(notificationManager, false, syncNotificationBuilder.build());
    }

    @Override
    public void showSyncStartProgressChangedNotification(Context context, NotificationManager notificationManager, String message) {

        Builder syncNotificationBuilder = createSyncNotificationBuilder(context);
        // Same as the start notification except the caller supplies the text, so each progress
        // update replaces the previous one under the shared id.
        syncNotificationBuilder.setSmallIcon(R.drawable.stat_notify_spinner)
            .setAutoCancel(false)
            .setContentText(message)
            .setTicker(message)
            .setProgress(0, 0, true);

        postSyncNotification(notificationManager, false, syncNotificationBuilder.build());
    }

    @Override
    public void showSyncCompletedNotification(Context context, NotificationManager notificationManager) {

        String msg = context.getString(R.string.sync_notification_text_completed);

        Builder syncNotificationBuilder = createSyncNotificationBuilder(context);
        syncNotificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_sync_1)
            .setAutoCancel(true)
            .setContentText(msg)
            .setTicker(msg);

        // Max 0 with indeterminate false means no progress bar is drawn on the completed
        // notification.
        syncNotificationBuilder.setProgress(0, 0, false);

        postSyncNotification(notificationManager, true, syncNotificationBuilder.build());
    }

    @Override
    public void showSyncCancelledNotification(Context context, NotificationManager notificationManager) {

        String msg = context.getString(R.string.sync_notification_text_cancelled);

        Builder syncNotificationBuilder = createSyncNotificationBuilder(context);
        syncNotificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setAutoCancel(true)
            .setContentText(msg)
            .setTicker(msg);

        postSyncNotification(notificationManager, true, syncNotificationBuilder.build());
    }

    @Override
    public void showSyncFailedNotification(Context context, NotificationManager notificationManager,
                                           String freeFormMessage, boolean notifyError) {

        // freeFormMessage is substituted into the failure format string; this full text is both
        // shown and passed into the support email.
        String msg = context.getString(R.string.sync_notification_text_failure, freeFormMessage);

        Builder syncNotificationBuilder = createSyncNotificationBuilder(context);
        syncNotificationBuilder.setSmallIcon(android.R.drawable.stat_sys_warning)
            .setAutoCancel(true)
            .setContentText(msg)
                .setTicker(msg);

        // The support action is optional here, while retry is always added; actions appear in the
        // order added, so support comes first when present.
        if (notifyError) {
            addContactSupportAction(context, msg, syncNotificationBuilder);
        }

        addRetryAction(context, syncNotificationBuilder);

        postSyncNotification(notificationManager, true, syncNotificationBuilder.build());
    }

    @Override
    public void showSyncFailedServerErrorNotification(Context context, NotificationManager notificationManager,
                                                      String freeFormMessage) {
        String summary = context.getString(R.string.sync_notification_text_server_error_failure);
        // The short summary is what the user sees, while this detailed msg only goes into the
        // support email body.
        String msg = context.getString(R.string.sync_notification_text_failure, freeFormMessage);

        Builder syncNotificationBuilder = createSyncNotificationBuilder(context);
        syncNotificationBuilder.setSmallIcon(android.R.drawable.stat_sys_warning)
            .setAutoCancel(true)
            .setContentText(summary)
            .setTicker(summary);

        addContactSupportAction(context, msg, syncNotificationBuilder);

        addRetryAction(context, syncNotificationBuilder);

        postSyncNotification(notificationManager, true, syncNotificationBuilder.build());
    }

    @Override
    public void showSyncFailedRefreshTokenErrorNotification(Context context, NotificationManager notificationManager,
                                                            String freeFormMessage) {

        Builder syncNotificationBuilder = createSyncNotificationBuilder(context);
        syncNotificationBuilder.setSmallIcon(android.R.drawable.stat_sys_warning)
                .setAutoCancel(true)
                .setContentText(freeFormMessage)
                .setTicker(freeFormMessage);

        // Sign-in also replaces the content intent, so both a body tap and the first action lead
        // to sign-in, with retry as the second action.
        addSignInAction(context, syncNotificationBuilder);

        addRetryAction(context, syncNotificationBuilder);

        postSyncNotification(notificationManager, true, syncNotificationBuilder.build());
    }


    @Override
    public void clearNotifications(Context context, NotificationManager notificationManager) {
        // Cancels by the shared id, removing whichever sync state is currently posted.
        notificationManager.cancel(SYNC_NOTIFICATION_ID);
    }
}

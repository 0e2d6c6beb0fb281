/*
 * Posts sync-status notifications on API 26 and above, all on "SyncChannelId" and under one id, so
 * each state replaces the one before it. createBaseBuilder supplies the title, color, category and
 * a tap intent into the root activity. Each show method then adds ticker, text, icon, progress and
 * auto-cancel, may attach retry, sign-in or contact-support buttons, and hands the result to
 * postNotification. Start and progress states are posted non-cancellable with an indeterminate
 * bar. Completed, cancelled and failure states are auto-cancel and can be dismissed.
 */
package com.evmetor.notifications.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.evmetor.R;
import com.evmetor.ui.root.EvmetorRootActivity;
import com.evmetor.util.PlatformUtils;

import unnamed.SyncNotifier;

@RequiresApi(api = Build.VERSION_CODES.O)
public class SyncServiceONotifier implements SyncNotifier {
    /**
     * A public, non-final static. Every post and the cancel in clearNotifications read it at call
     * time, so they must agree for a later state to replace an earlier one.
     */
    public static int SYNC_NOTIFICATION_ID = 329503;

    /**
     * The email body is two newlines, then syncMessage, then the diagnostic details; the subject
     * is the support subject followed by the app version. Request code 431678 differs from the
     * retry and sign-in codes, so the three PendingIntents never collapse into one.
     * FLAG_UPDATE_CURRENT replaces the extras of an existing match, so the newest message is the
     * one sent.
     */
    public final void addContactSupportAction(@NonNull Context context, @NonNull String syncMessage, Notification.Builder builder)
    {
        String support_message = "\n\n" + syncMessage + PlatformUtils.getDiagonsticInformationDetails(context);

        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                431678,
                PlatformUtils.getEmailIntent(context.getString(R.string.support_email),
                        context.getString(R.string.support_email_subject) + PlatformUtils.getAppVersion(context),
                        support_message),
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ab_mail), context.getString(R.string.contact_support), pendingIntent).build());
        builder.setWhen(System.currentTimeMillis());
    }

    public final void addRetryAction(@NonNull Context context, Notification.Builder builder)
    {
        // Uses request code 431679 and opens the root activity with createIntent's second flag
        // true.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 431679, EvmetorRootActivity.createIntent(context, false, true), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ab_sync_normal), context.getString(R.string.retry), pendingIntent).build());
        builder.setWhen(System.currentTimeMillis());
    }

    public final void addSignInAction(@NonNull Context context, Notification.Builder builder)
    {
        // Request code 431680 keeps this PendingIntent apart from the support and retry ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 431680, EvmetorRootActivity.createIntent(context, true, false), PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_signin), context.getString(R.string.sign_in), pendingIntent).build());
        builder.setWhen(System.currentTimeMillis());
        // Replaces the base builder's root-activity tap intent, so tapping the body opens sign-in
        // just as the button does.
        builder.setContentIntent(pendingIntent)
                .setDeleteIntent(null);
    }

    @Override
    public void clearNotifications(@NonNull Context context, @NonNull NotificationManager notificationManager) {
        // Cancelling by id removes whichever sync state is currently showing. If none is showing,
        // the call has no effect.
        notificationManager.cancel(SYNC_NOTIFICATION_ID);
    }

    @NonNull
    public final Notification.Builder createBaseBuilder(@NonNull Context context)
    {
        // Request code 0 and flags 0 mean an existing PendingIntent matching this one apart from
        // extras is reused with its old extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, EvmetorRootActivity.createIntent(context, false, false), 0);
        Notification.Builder builder = new Notification.Builder(context, "SyncChannelId");
        builder.setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentTitle(context.getString(R.string.sync_notification_title))
                .setColor(context.getResources().getColor(R.color.red_evmetor))
                .setContentIntent(contentIntent);
        return builder;
    }

    /**
     * For a non-cancellable post, the ongoing and no-clear flags are ORed in so the user cannot
     * swipe it away. The notify call replaces the earlier sync notification with the same id.
     */
    public final void postNotification(NotificationManager notificationManager, boolean isCancellable, Notification notification)
    {
        if(!isCancellable)
        {
            notification.flags |= (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);
        }
        notificationManager.notify(SYNC_NOTIFICATION_ID, notification);
    }

    @Override
    public void showSyncCancelledNotification(Context context, NotificationManager notificationManager)
    {
        String notificationText = context.getString(R.string.sync_notification_text_cancelled);
        Notification notification = createBaseBuilder(context)
            .setTicker(notificationText)
            .setContentText(notificationText)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setAutoCancel(true)
                .build();
        postNotification(notificationManager, true, notification);
    }

    @Override
    public void showSyncCompletedNotification(Context context, NotificationManager notificationManager)
    {
        String notificationText = context.getString(R.string.sync_notification_text_completed);
        Notification notification = createBaseBuilder(context)
            .setTicker(notificationText)
            .setContentText(notificationText)
            .setSmallIcon(R.drawable.ic_stat_notify_sync_1)
            .setProgress(0, 0, false)
            .setAutoCancel(true)
                .build();
        postNotification(notificationManager, true, notification);
    }

    @Override
    public void showSyncFailedNotification(Context context, NotificationManager notificationManager, String errorMessage, boolean shouldShowSupportActionButton)
    {
        // errorMessage is formatted into the failure template and then used for the text, the
        // ticker and, when requested, the support email body.
        String notificationText = context.getString(R.string.sync_notification_text_failure, errorMessage);
        Notification.Builder builder = createBaseBuilder(context)
            .setTicker(notificationText)
            .setContentText(notificationText)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setAutoCancel(true);
        if(shouldShowSupportActionButton) {
            addContactSupportAction(context, notificationText, builder);
        }
        // A retry button is always added, after the optional support button, so when both are
        // present retry is the second action.
        addRetryAction(context, builder);
        postNotification(notificationManager, true, builder.build());
    }

    @Override
    public void showSyncFailedRefreshTokenErrorNotification(Context context, NotificationManager notificationManager, String notificationText)
    {
        Notification.Builder builder = createBaseBuilder(context)
            .setTicker(notificationText)
            .setContentText(notificationText)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setAutoCancel(true);
        // Sign-in is added before retry, so it is the first button. It also becomes the body tap
        // target in place of the root activity.
        addSignInAction(context, builder);
        addRetryAction(context, builder);
        postNotification(notificationManager, true, builder.build());
    }

    @Override
    public void showSyncFailedServerErrorNotification(Context context, NotificationManager notificationManager, String errorMessage)
    {
        String notificationText = context.getString(R.string.sync_notification_text_server_error_failure);
        // The generic server-error text appears in the notification, while the detailed text that
        // includes errorMessage goes only into the support email body.
        String detailedNotificationText = context.getString(R.string.sync_notification_text_failure, errorMessage);
        Notification.Builder builder = createBaseBuilder(context)
            .setTicker(notificationText)
            .setContentText(notificationText)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setAutoCancel(true);
        addContactSupportAction(context, detailedNotificationText, builder);
        addRetryAction(context, builder);
        postNotification(notificationManager, true, builder.build());
    }

    @Override
    public void showSyncStartNotification(Context context, NotificationManager notificationManager)
    {
        String notificationText = context.getString(R.string.sync_notification_text_ongoing);
        // The bar is indeterminate, and auto-cancel is off so that tapping does not dismiss the
        // notification while the sync is running.
        Notification notification = createBaseBuilder(context)
            .setTicker(notificationText)
            .setContentText(notificationText)
            .setSmallIcon(R.drawable.stat_notify_spinner)
            .setProgress(0, 0, true)
                .setAutoCancel(false)
                .build();
        // This first post carries no ongoing or no-clear flags. postNotification then sets them on
        // the same object and posts again under the same id, and that second post replaces this
        // one.
        notificationManager.notify(SYNC_NOTIFICATION_ID, notification);

        postNotification(notificationManager, false, notification);
    }

    @Override
    public void showSyncStartProgressChangedNotification(Context context, NotificationManager notificationManager, String notificationText)
    {
        // Built the same way as the start state, but with the caller's text, and posted once as
        // non-cancellable. Each update replaces the previous one under the shared id.
        Notification notification = createBaseBuilder(context)
            .setTicker(notificationText)
            .setContentText(notificationText)
            .setSmallIcon(R.drawable.stat_notify_spinner)
            .setProgress(0, 0, true)
                .setAutoCancel(false)
                .build();
        postNotification(notificationManager, false, notification);
    }
}

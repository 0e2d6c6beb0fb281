/*
 * Posts status notifications for per-document background work: failed PDF downloads, failed
 * metadata extraction, and a missing overlay permission. Each show method starts from
 * createBuilder, which ensures the channel exists, applies the shared title, colour, group and
 * auto-cancel, and attaches a tap intent that opens the document. It then adds a retry or
 * permission action and posts under an id derived from the document Uri. Because that id depends
 * only on the Uri, a newer notification for the same document replaces the older one, and
 * clearNotificationForDocumentUri can remove it.
 */
package com.evmetor.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evmetor.R;
import com.evmetor.backend.DocumentMetadataExtractionFromHtmlService;
import com.evmetor.ui.document.DocumentActivity;

public class DocumentMetadataExtractionFromHtmlServiceNotificationsHelper {

    /**
     * Used as both the notification channel id and the group key, so all these notifications share
     * one channel and are bundled together.
     */
    public static String groupKey = "DocumentMetadataExtractionFromHtmlServiceNotificationsGroup";

    /**
     * Product of two string hash codes in int arithmetic, which wraps on overflow; equal Uris
     * always give the same id, so every call site for one document addresses the same
     * notification.
     */
    public static int getNotificationId(@NonNull Uri documentUri) {
        return groupKey.hashCode() * documentUri.hashCode();
    }

    public static void clearNotificationForDocumentUri(@NonNull Context context,
                                                       @NonNull Uri documentUri) {
        // Cancels through the platform NotificationManager while the show methods post through
        // NotificationManagerCompat; both use the same id, so either one reaches the same
        // notification.
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(getNotificationId(documentUri));
    }

    public final void showNotificationForRequiredPermissionMissing(@NonNull Context context,
                                                                   @NonNull NotificationManagerCompat compat,
                                                                   @NonNull Uri documentUri,
                                                                   @NonNull Uri url) {
        // Shows the permission request text with a warning icon, and offers a button that opens
        // the system overlay permission screen in place of a retry.
        NotificationCompat.Builder builder = createBuilder(context, documentUri)
                .setContentText(
                        context.getText(R.string.draw_over_other_apps_permission_request_dialog_message)
                )
                .setSmallIcon(android.R.drawable.stat_sys_warning);
        addPermissionAction(context, builder);

        compat.notify(
                getNotificationId(documentUri),
                builder.build()
        );
    }

    public final void showNotificationForPdfDownloadStarted(@NonNull Context context,
                                                            @NonNull NotificationManagerCompat compat,
                                                            @NonNull Uri documentUri,
                                                            @NonNull Uri url) {

    }

    public final void showNotificationForPdfDownloadFailed(@NonNull Context context,
                                                           @NonNull NotificationManagerCompat compat,
                                                           @NonNull Uri documentUri,
                                                           @NonNull Uri url) {
        // Embeds the source url in the text by string concatenation; the retry action resubmits
        // the same document and url.
        NotificationCompat.Builder builder = createBuilder(context, documentUri)
                .setContentText("Pdf download from " + url + " failed")
                .setSmallIcon(android.R.drawable.stat_notify_error);
        addRetryAction(context, builder, documentUri, url);

        compat.notify(
                getNotificationId(documentUri),
                builder.build()
        );
    }

    public final void showNotificationForMetadataExtractionFinished(@NonNull Context context,
                                                                    @NonNull NotificationManagerCompat compat,
                                                                    @NonNull Uri documentUri,
                                                                    @NonNull Uri url) {

    }

    public final void showNotificationForMetadataExtractionStarted(@NonNull Context context,
                                                                   @NonNull NotificationManagerCompat compat,
                                                                   @NonNull Uri documentUri,
                                                                   @NonNull Uri url) {

    }

    public final void showNotificationForMetadataExtractionFailed(@NonNull Context context,
                                                                  @NonNull NotificationManagerCompat compat,
                                                                  @NonNull Uri documentUri,
                                                                  @NonNull Uri url) {
        NotificationCompat.Builder builder = createBuilder(context, documentUri)
                .setContentText("Metadata extraction from " + url + " failed")
                .setSmallIcon(android.R.drawable.stat_notify_error);
        addRetryAction(context, builder, documentUri, url);

        compat.notify(
                getNotificationId(documentUri),
                builder.build()
        );
    }

    /**
     * Every notification starts here. ensureChannel must run first because on Android O and later
     * a notification posted to a missing channel is not shown. Auto-cancel dismisses the
     * notification once it is tapped.
     */
    public final NotificationCompat.Builder createBuilder(@NonNull Context context,
                                                          @NonNull Uri documentUri) {
        ensureChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, groupKey)
                .setContentTitle("Evmetor import")
                .setColor(context.getResources().getColor(R.color.red_evmetor))
                .setAutoCancel(true)
                .setGroup(groupKey);

        // Categories exist only from Lollipop on, so older versions skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        }

        addViewIntent(context, documentUri, builder);

        return builder;
    }

    private static void ensureChannel(@NonNull Context context) {
        // Channels exist only from Android O. Creating a channel whose id already exists does not
        // add a second one, so running this before every notification still leaves one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(
                    groupKey, "Evmetor import", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public final void addViewIntent(@NonNull Context context,
                                    @NonNull Uri documentUri,
                                    NotificationCompat.Builder builder) {

        Intent resultIntent = DocumentActivity.createIntentForViewingDocument(
                context, documentUri, false
        );
        // Uses a fixed request code with FLAG_UPDATE_CURRENT, so if an equivalent pending intent
        // already exists, its extras are replaced by this intent's instead of a new one being
        // made.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 250417, resultIntent,
                                          PendingIntent.FLAG_UPDATE_CURRENT);

        // Each action helper stamps the current time again, so the time shown is when the builder
        // was last modified.
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(resultPendingIntent);
    }

    public final void addRetryAction(@NonNull Context context,
                                     NotificationCompat.Builder builder,
                                     @NonNull Uri documentUri,
                                     @NonNull Uri url) {
        Intent retryIntent = DocumentMetadataExtractionFromHtmlService
                .getIntent(context, documentUri, url);
        // Tapping Retry starts DocumentMetadataExtractionFromHtmlService again with the same
        // document and url; it is sent to a service, not an activity.
        PendingIntent retryPendingIntent = PendingIntent.getService(context, 70982185, retryIntent,
                                                                    PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(
                R.drawable.ic_stat_notify_sync_1, context.getString(R.string.retry),
                retryPendingIntent
        );
        builder.setWhen(System.currentTimeMillis());
    }

    public final void addPermissionAction(@NonNull Context context,
                                          NotificationCompat.Builder builder) {
        // Opens the system screen for granting the overlay permission; the package: Uri limits it
        // to this app.
        Intent grantPermissionIntent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())
        );
        PendingIntent grantPermissionPendingIntent =
                PendingIntent.getActivity(context, 70982185, grantPermissionIntent,
                                          PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(
                android.R.drawable.ic_menu_add, "Grant permission",
                grantPermissionPendingIntent
        );
        builder.setWhen(System.currentTimeMillis());
    }
}

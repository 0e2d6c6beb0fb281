/*
 * Posts the failure and missing-permission notifications for HTML metadata extraction, one per
 * document URI. createBaseBuilder gives every notification the same title, colour, group,
 * auto-cancel and a tap action that opens the document. Each public method then adds its text, its
 * icon and either a retry or a grant-permission action. The notification ID comes only from the
 * document URI, so a later notification for the same document replaces the earlier one, and
 * clearNotificationForDocumentUri removes it using that same ID. The started and finished stages
 * post nothing.
 */
package com.evmetor.backend;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.NotificationCompat;

import com.evmetor.R;
import com.evmetor.ui.document.DocumentActivity;

/**
 * Shows notifications about the metadata extraction from HTML and the related PDF downloads.
 */
public class DocumentMetadataExtractionFromHtmlServiceNotificationsHelper {

    /**
     * Serves as the group key and, through its hash, as a factor in every notification ID.
     */
    private static String notificationGroup = "DocumentMetadataExtractionFromHtmlServiceNotificationsGroup";

    /**
     * Must derive the ID exactly as the notify calls do, or a different slot would be cancelled.
     */
    public static void clearNotificationForDocumentUri(Context context, Uri documentUri) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(getNotificationId(documentUri));
    }

    private static int getNotificationId(@NonNull Uri documentUri) {
        // int multiplication wraps silently on overflow. The result is stable for equal URIs, but
        // two different URIs can yield the same ID and then share one notification.
        return notificationGroup.hashCode() * documentUri.hashCode();
    }

    @SuppressWarnings("unused")
    public final void showNotificationForMetadataExtractionStarted(Context context, NotificationManagerCompat notificationManager, Uri documentUri, Uri sourceUri) {

        // nop atm
    }

    @SuppressWarnings("unused")
    public final void showNotificationForPdfDownloadStarted(Context context, NotificationManagerCompat notificationManager, Uri documentUri, Uri sourceUri) {

        // nop atm
    }

    @SuppressWarnings("unused")
    public final void showNotificationForMetadataExtractionFinished(Context context, NotificationManagerCompat notificationManager, Uri documentUri, Uri sourceUri) {

        // nop atm
    }

    public final void showNotificationForMetadataExtractionFailed(Context context, NotificationManagerCompat notificationManager, Uri documentUri, Uri sourceUri) {

        String shortInfo = "Metadata extraction from " + sourceUri + " failed";
        // The cast is needed because the chained setters return the base builder type.
        NotificationCompat.Builder builder = (NotificationCompat.Builder) createBaseBuilder(context, documentUri)
                .setContentText(shortInfo)
                .setSmallIcon(android.R.drawable.stat_notify_error);

        // Retry re-sends the extraction service intent for the same document and source URIs.
        addRetryAction(context, builder, documentUri, sourceUri);

        notificationManager.notify(getNotificationId(documentUri), builder.build());
    }

    public final void showNotificationForPdfDownloadFailed(Context context, NotificationManagerCompat notificationManager, Uri documentUri, Uri sourceUri) {

        String shortInfo = "Pdf download from " + sourceUri + " failed";
        NotificationCompat.Builder builder = (NotificationCompat.Builder) createBaseBuilder(context, documentUri)
                .setContentText(shortInfo)
                .setSmallIcon(android.R.drawable.stat_notify_error);

        addRetryAction(context, builder, documentUri, sourceUri);

        notificationManager.notify(getNotificationId(documentUri), builder.build());
    }

    /**
     * The text reuses the overlay-permission dialog string, and the action leads to the system
     * screen for granting that permission.
     */
    public final void showNotificationForRequiredPermissionMissing(Context context, NotificationManagerCompat notificationManager, Uri documentUri, Uri sourceUri) {

        NotificationCompat.Builder builder = (NotificationCompat.Builder) createBaseBuilder(context, documentUri)
                .setContentText(context.getText(R.string.draw_over_other_apps_permission_request_dialog_message))
                .setSmallIcon(android.R.drawable.stat_sys_warning);

        addGrantPermissionAction(context, builder);

        notificationManager.notify(getNotificationId(documentUri), builder.build());
    }


    /**
     * Every notification opens its document when tapped, and auto-cancel removes it at that
     * moment.
     */
    private NotificationCompat.Builder createBaseBuilder(Context context, Uri documentUri) {

        String title = "Evmetor import";

        NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setColor(context.getResources().getColor(R.color.red_evmetor))
                .setAutoCancel(true)
                .setGroup(notificationGroup);

        // setCategory is only applied on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        }

        setViewDocumentIntent(context, documentUri, builder);

        return builder;
    }

    private void setViewDocumentIntent(Context context, Uri documentUri, NotificationCompat.Builder builder) {
        // The same fixed request code is used for every content intent. With FLAG_UPDATE_CURRENT,
        // a PendingIntent that matches an earlier one keeps its identity but takes the new
        // intent's extras.
        int resultCode = 250417;

        Intent resultIntent = DocumentActivity.createIntentForViewingDocument(context, documentUri, false);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, resultCode, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(resultPendingIntent);
    }

    private void addRetryAction(Context context, NotificationCompat.Builder builder, Uri documentUri, Uri sourceUri) {

        int actionCode = 70982185;
        // The service intent carries both URIs, so tapping Retry restarts the extraction for this
        // document.
        PendingIntent actionPendingIntent = PendingIntent.getService(context, actionCode, DocumentMetadataExtractionFromHtmlService.getIntent(context, documentUri, sourceUri), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_stat_notify_sync_1, context.getString(R.string.retry), actionPendingIntent);
        builder.setWhen(System.currentTimeMillis());
    }

    private void addGrantPermissionAction(Context context, NotificationCompat.Builder builder) {

        int actionCode = 70982185;
        // The "package:" URI opens the overlay-permission setting for this app only.
        Intent manageOverlayPermissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        PendingIntent actionPendingIntent = PendingIntent.getActivity(context, actionCode, manageOverlayPermissionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(android.R.drawable.ic_menu_add, "Grant permission", actionPendingIntent);
        builder.setWhen(System.currentTimeMillis());
    }

}

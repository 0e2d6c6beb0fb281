/*
 * Turns each broadcast stage of HTML metadata extraction and its PDF download into a call on a
 * notifications helper, passing the document and source URIs through unchanged. Each callback
 * fetches a compat notification manager from the Context it receives. The receiver keeps no
 * per-call state beyond the helper.
 */
package com.evmetor.backend;

import android.content.Context;
import android.net.Uri;
import androidx.core.app.NotificationManagerCompat;

import com.evmetor.notifications.DocumentMetadataExtractionFromHtmlServiceNotificationsHelper;

public class DocumentMetadataExtractionFromHtmlServiceBroadcastReceiver extends DocumentMetadataExtractionFromHtmlServiceBroadcaster.DocumentMetadataExtractionFromHtmlServiceBroadcastReceiver {

    /**
     * Created with the receiver and reused for every callback it handles.
     */
    private final DocumentMetadataExtractionFromHtmlServiceNotificationsHelper notificationsHelper = new DocumentMetadataExtractionFromHtmlServiceNotificationsHelper();

    /**
     * Whether a notification appears for a stage is decided in the helper, not here.
     */
    @Override
    public void onMetadataExtractionStarted(Context context, Uri documentUri, Uri sourceUri) {
        notificationsHelper.showNotificationForMetadataExtractionStarted(context, getNotificationManager(context), documentUri, sourceUri);
    }

    @Override
    public void onPdfDownloadStarted(Context context, Uri documentUri, Uri sourceUri) {
        notificationsHelper.showNotificationForPdfDownloadStarted(context, getNotificationManager(context), documentUri, sourceUri);
    }

    @Override
    public void onMetadataExtractionFinished(Context context, Uri documentUri, Uri sourceUri) {
        notificationsHelper.showNotificationForMetadataExtractionFinished(context, getNotificationManager(context), documentUri, sourceUri);
    }

    @Override
    public void onMetadataExtractionFailed(Context context, Uri documentUri, Uri sourceUri) {
        notificationsHelper.showNotificationForMetadataExtractionFailed(context, getNotificationManager(context), documentUri, sourceUri);
    }

    @Override
    public void onPdfDownloadFailed(Context context, Uri documentUri, Uri sourceUri) {
        notificationsHelper.showNotificationForPdfDownloadFailed(context, getNotificationManager(context), documentUri, sourceUri);
    }

    @Override
    public void onRequiredPermissionMissing(Context context, Uri documentUri, Uri sourceUri) {
        notificationsHelper.showNotificationForRequiredPermissionMissing(context, getNotificationManager(context), documentUri, sourceUri);
    }


    /**
     * Looked up from each callback's Context rather than cached in a field.
     */
    private NotificationManagerCompat getNotificationManager(Context context) {
        return NotificationManagerCompat.from(context);
    }

}

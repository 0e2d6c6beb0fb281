/*
 * Turns extraction-progress events into ordered broadcasts limited to the app's own package, each
 * carrying the document URI, the HTML URI and an integer state code. The nested abstract receiver
 * decodes those extras and dispatches to one abstract callback per state. Sender and receiver
 * share the private extra keys and codes declared in this class, which keeps both sides in step.
 * Negative codes mark failures or the missing permission; zero to two mark progress.
 */
package com.evmetor.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DocumentMetadataExtractionFromHtmlServiceBroadcaster {


    private static final String DOCUMENT_ID = "docUri";
    private static final String HTML_URI = "htmlUri";
    private static final String METADATA_EXTRACTION_STATE = "metadataExtractionState";

    // values of the metadata extraction state extra
    private static final int REQUIRED_PERMISSION_MISSING = -3;
    private static final int PDF_DOWNLOAD_FAILED = -2;
    private static final int METADATA_EXTRACTION_FAILED = -1;
    private static final int METADATA_EXTRACTION_STARTED = 0;
    private static final int PDF_DOWNLOAD_STARTED = 1;
    private static final int METADATA_EXTRACTION_FINISHED = 2;

    /**
     * Action string receivers must match to get these broadcasts.
     */
    public static final String METADATA_EXTRACTION_SERVICE_BROADCAST_ACTION = "com.evmetor.backend.DocumentMetadataExtractionFromHtmlBroadcaster";

    private final Context context;

    public DocumentMetadataExtractionFromHtmlServiceBroadcaster(Context context) {
        this.context = context;
    }

    /**
     * Sets the action and both URIs; each public method adds only its state code before sending.
     */
    private Intent createIntent(Uri docUri, Uri htmlUri) {
        Intent intent = new Intent();
        intent.setAction(METADATA_EXTRACTION_SERVICE_BROADCAST_ACTION);
        intent.putExtra(DOCUMENT_ID, docUri);
        intent.putExtra(HTML_URI, htmlUri);
        return intent;
    }

    private void sendBroadcast(Intent intent) {
        // Ordered broadcast with no required permission: receivers run one at a time by priority,
        // and any of them may abort delivery to the rest. Delivery is limited to this app's package.
        intent.setPackage(context.getPackageName());
        context.sendOrderedBroadcast(intent, null);
    }

    public void broadCastMetadataExtractionFailed(final Uri docUri, Uri htmlUri) {
        final Intent intent = createIntent(docUri, htmlUri);
        intent.putExtra(METADATA_EXTRACTION_STATE, METADATA_EXTRACTION_FAILED);
        sendBroadcast(intent);
    }

    public void broadCastMetadataExtractionFinished(final Uri docUri, Uri htmlUri) {
        final Intent intent = createIntent(docUri, htmlUri);
        intent.putExtra(METADATA_EXTRACTION_STATE, METADATA_EXTRACTION_FINISHED);
        sendBroadcast(intent);
    }

    public void broadCastMetadataExtractionStarted(final Uri docUri, Uri htmlUri) {
        final Intent intent = createIntent(docUri, htmlUri);
        intent.putExtra(METADATA_EXTRACTION_STATE, METADATA_EXTRACTION_STARTED);
        sendBroadcast(intent);
    }

    public void broadCastPdfDownloadFailed(final Uri docUri, Uri htmlUri) {
        final Intent intent = createIntent(docUri, htmlUri);
        intent.putExtra(METADATA_EXTRACTION_STATE, PDF_DOWNLOAD_FAILED);
        sendBroadcast(intent);
    }

    public void broadCastPdfDownloadStarted(Uri docUri, Uri htmlUri) {
        final Intent intent = createIntent(docUri, htmlUri);
        intent.putExtra(METADATA_EXTRACTION_STATE, PDF_DOWNLOAD_STARTED);
        sendBroadcast(intent);
    }

    public void broadCastRequiredPermissionMissing(Uri docUri, Uri htmlUri) {
        final Intent intent = createIntent(docUri, htmlUri);
        intent.putExtra(METADATA_EXTRACTION_STATE, REQUIRED_PERMISSION_MISSING);
        sendBroadcast(intent);
    }

    /**
     * Subclasses implement the six callbacks below; onReceive picks exactly one of them per
     * broadcast.
     */
    public abstract static class DocumentMetadataExtractionFromHtmlServiceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final Uri docUri = intent.getParcelableExtra(DOCUMENT_ID);
            final Uri htmlUri = intent.getParcelableExtra(HTML_URI);
            // An intent without the state extra is treated as a metadata extraction failure.
            final int state = intent.getIntExtra(METADATA_EXTRACTION_STATE, METADATA_EXTRACTION_FAILED);

            // Broadcasts without an HTML URI are dropped before dispatch; a null document URI is
            // still passed through to the callback.
            if (htmlUri == null)
                return;

            switch (state) {
                case METADATA_EXTRACTION_FAILED:
                    onMetadataExtractionFailed(context, docUri, htmlUri);
                    break;
                case METADATA_EXTRACTION_FINISHED:
                    onMetadataExtractionFinished(context, docUri, htmlUri);
                    break;
                case METADATA_EXTRACTION_STARTED:
                    onMetadataExtractionStarted(context, docUri, htmlUri);
                    break;
                case PDF_DOWNLOAD_FAILED:
                    onPdfDownloadFailed(context, docUri, htmlUri);
                    break;
                case PDF_DOWNLOAD_STARTED:
                    onPdfDownloadStarted(context, docUri, htmlUri);
                    break;
                case REQUIRED_PERMISSION_MISSING:
                    onRequiredPermissionMissing(context, docUri, htmlUri);
                    break;
                default:
                    // Any state code outside the six constants makes onReceive throw
                    // IllegalArgumentException.
                    throw new IllegalArgumentException("Unknown message broadcasted from the SyncController");
            }
        }

        public abstract void onMetadataExtractionFailed(Context context, Uri docUri, Uri htmlUri);

        public abstract void onMetadataExtractionFinished(Context context, Uri docUri, Uri htmlUri);

        public abstract void onMetadataExtractionStarted(Context context, Uri docUri, Uri htmlUri);

        public abstract void onPdfDownloadFailed(Context context, Uri docUri, Uri htmlUri);

        public abstract void onPdfDownloadStarted(Context context, Uri docUri, Uri htmlUri);

        public abstract void onRequiredPermissionMissing(Context context, Uri docUri, Uri htmlUri);
    }
}

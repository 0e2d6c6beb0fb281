/*
 * Android started service that, for each document and HTML URI pair sent through getIntent,
 * extracts metadata from the HTML page, stores it on the document, optionally downloads a linked
 * PDF into the document and reports each stage through the broadcaster. onStartCommand hands the
 * pair to startExtraction, which rejects duplicates and a missing draw-over-other-apps permission,
 * marks the document pending and starts the asynchronous interactor. Its callback leads to
 * handleExtractionSuccess or handleExtractionFailure, which run blocking updates in an AsyncJob
 * and then, in consumeResult, drop the document from ongoingUris and stop the service once none
 * remain.
 */
package com.evmetor.backend;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.events.EventsLogger;
import com.evmetor.interactor.DocumentMetadataExtractionFromHtmlInteractor;
import com.evmetor.interactor.DocumentUpdateInteractor;
import com.evmetor.interactor.FileInsertFromRemoteURIInteractor;
import com.evmetor.interactor.RemotePdfBinaryDownloaderInteractor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentX;
import com.evmetor.sdk.model.Document;
import com.evmetor.ui.AsyncJob;
import com.evmetor.util.PlatformUtils;
import com.newrelic.agent.android.NewRelic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocumentMetadataExtractionFromHtmlService extends Service {

    private static final String TAG = DocumentMetadataExtractionFromHtmlService.class.getSimpleName();

    private static final String HTML_URI = "htmlUri";
    private static final String DOCUMENT_ID = "docUri";

    public static String getTag() {
        return TAG;
    }

    /**
     * Creates an intent to extract metadata from the given HTML URI and associate it with the given doc
     *
     * @param context Context to start service from
     * @param docUri  Document URI
     * @param uri     URI to HTML to import
     * @return Intent for starting the {@link DocumentMetadataExtractionFromHtmlService}
     */
    public static Intent getIntent(Context context, Uri docUri, Uri uri) {
        Intent intent = new Intent(context, DocumentMetadataExtractionFromHtmlService.class);
        intent.putExtra(DOCUMENT_ID, docUri);
        intent.putExtra(HTML_URI, uri);
        return intent;
    }

    /**
     * Documents currently being processed; it blocks a second run for the same document and
     * decides when the service stops itself.
     */
    private List<Uri> ongoingUris;

    private DocumentMetadataExtractionFromHtmlServiceBroadcaster broadcaster;

    private DocumentMetadataExtractionFromHtmlInteractor metadataInteractor;

    private DocumentUpdateInteractor documentUpdateInteractor;

    private FileInsertFromRemoteURIInteractor fileInsertInteractor;

    private RemotePdfBinaryDownloaderInteractor pdfDownloader;

    private EventsLogger eventsLogger;

    /**
     * onCreate replaces this broadcaster with a new one, so the instance built here is not used
     * once onCreate has run.
     */
    public DocumentMetadataExtractionFromHtmlService() {
        ongoingUris = new ArrayList<>();
        broadcaster = new DocumentMetadataExtractionFromHtmlServiceBroadcaster(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * onError leads to the failure path; both finished callbacks lead to the success path, the
     * no-result one with a null document and PDF URI.
     */
    private void extractMetadata(final Uri docUri, final Uri htmlUri) {

        metadataInteractor.execute(this, htmlUri, new DocumentMetadataExtractionFromHtmlInteractor.DocumentFromHtmlInteractorCallback() {
            @Override
            public void onLoadingWebPage(Uri url) {
                Log.v(getTag(), "onLoadingWebPage: " + htmlUri);
            }

            @Override
            public void onPageLoaded(Uri url) {
                Log.v(getTag(), "onPageLoaded: " + htmlUri);
            }

            @Override
            public void onError(Exception e) {
                Log.e(getTag(), "Metadata extracting finished with error ", e);
                DocumentMetadataExtractionFromHtmlService.this.notifyFailure(docUri, htmlUri);
            }

            @Override
            public void onFinishedWithResult(Document document, Uri pdfUri) {
                Log.i(getTag(), "Metadata extraction finished. Document: " + document + ", PDF link: " + pdfUri);
                notifySuccess(docUri, htmlUri, document, pdfUri);
            }

            @Override
            public void onFinishedWithoutResults() {
                Log.i(getTag(), "Metadata extraction finished with no result.");
                // With null values the success path still writes the (null) metadata, skips the
                // PDF step and ends in CONFIRMATION_PENDING.
                notifySuccess(docUri, htmlUri, null, null);
            }
        });
    }

    private void handleExtractionFailure(final Uri docUri, final Uri htmlUri) {

        // If the state update throws, the failed broadcast and event log are skipped and only the
        // error is logged.
        new AsyncJob<Void>() {

            @Override
            public Void doInBackground() {
                try {
                    documentUpdateInteractor.executeBlocking(new DocumentUpdateInteractor.Params(
                            docUri, null, null, DocumentX.MetadataState.EXTRACTION_FAILED));

                    broadcaster.broadCastMetadataExtractionFailed(docUri, htmlUri);
                    eventsLogger.logDocumentImportFromHtmlMetadataExtractionFailed();
                } catch (Exception e) {
                    Log.e(getTag(), "Error updating document itemState ", e);
                }
                return null;
            }

            @Override
            public void consumeResult(Void result) {
                // Reached after doInBackground returns null on every path, so the document always
                // leaves the ongoing list.
                ongoingUris.remove(docUri);
                if (ongoingUris.isEmpty()) {
                    stopSelf();
                }
            }

        }.execute();
    }

    /**
     * Order: store metadata, then if there is a PDF link broadcast its start, download it and
     * insert it into the document, then mark CONFIRMATION_PENDING and broadcast finished. A PDF
     * failure returns early, so the state is never moved on to CONFIRMATION_PENDING.
     */
    private void handleExtractionSuccess(final Uri docUri, final Uri htmlUri, @Nullable final Document document, @Nullable final Uri pdfUri) {

        new AsyncJob<Void>() {

            @Override
            public Void doInBackground() {
                try {
                    // Store metadata to document
                    documentUpdateInteractor.executeBlocking(new DocumentUpdateInteractor.Params(
                            docUri, document, null, null));

                    if (pdfUri != null) {
                        broadcaster.broadCastPdfDownloadStarted(docUri, htmlUri);
                        // Download PDF binary
                        try {
                            // The file is placed in the app cache directory; the URI the
                            // downloader returns is what gets inserted into the document.
                            File temp = new File(getCacheDir(), "importing_temp.pdf");
                            Uri localFileUri = pdfDownloader.executeBlocking(pdfUri, temp);
                            fileInsertInteractor.executeBlocking(new FileInsertFromRemoteURIInteractor.Params(
                                    docUri, null, localFileUri));
                        } catch (Exception e) {
                            Log.e(getTag(), "Could not download pdf file ", e);
                            documentUpdateInteractor.executeBlocking(new DocumentUpdateInteractor.Params(
                                    docUri, null, null, DocumentX.MetadataState.PDF_DOWNLOAD_FAILED));
                            broadcaster.broadCastPdfDownloadFailed(docUri, htmlUri);
                            eventsLogger.logDocumentImportFromHtmlPdfDownloadFailed();
                            // Failures caused by a missing internet connection are not reported to
                            // New Relic; all others are.
                            if (!PlatformUtils.isExceptionCausedByNoInternetConnection(e))
                                NewRelic.recordHandledException(e);
                            return null;
                        }
                    }

                    // Mark that the extracted metadata awaits confirmation
                    documentUpdateInteractor.executeBlocking(new DocumentUpdateInteractor.Params(
                            docUri, null, null, DocumentX.MetadataState.CONFIRMATION_PENDING));

                    // mark done with metadata extraction
                    broadcaster.broadCastMetadataExtractionFinished(docUri, htmlUri);
                    eventsLogger.logDocumentImportFromHtmlFinishedWithSucces();

                } catch (Exception e) {
                    // Any other error (metadata store, final update or broadcast) marks
                    // EXTRACTION_FAILED; the nested try lets the failed broadcast go out even if
                    // that update also throws.
                    Log.e(getTag(), "Error updating document itemState ", e);
                    try {
                        documentUpdateInteractor.executeBlocking(new DocumentUpdateInteractor.Params(
                                docUri, null, null, DocumentX.MetadataState.EXTRACTION_FAILED));
                    } catch (Exception e2) {
                        Log.e(getTag(), "Error updating document itemState ", e2);
                    }
                    broadcaster.broadCastMetadataExtractionFailed(docUri, htmlUri);
                }
                return null;
            }

            @Override
            public void consumeResult(Void result) {
                ongoingUris.remove(docUri);
                if (ongoingUris.isEmpty()) {
                    stopSelf();
                }
            }

        }.execute();
    }

    /**
     * Duplicates are detected by document URI only, so a second request for the same document with
     * a different HTML URI is ignored.
     */
    private void startExtraction(Uri docUri, Uri htmlUri) {
        if (ongoingUris.contains(docUri)) {
            Log.w(TAG, "Already ongoing. Ignored: " + docUri);
            return;
        }

        // Checked before any state change: the document is left untouched and not added to
        // ongoingUris.
        if (!PlatformUtils.hasDrawOverOtherAppsPermission(this)) {
            Log.w(TAG, "Cannot extract metadata as needed permission is not granted." + docUri);
            Toast.makeText(this, R.string.metadata_extraction_error_required_permission_not_granted, Toast.LENGTH_SHORT).show();
            broadcaster.broadCastRequiredPermissionMissing(docUri, htmlUri);
            return;
        }

        // Non-blocking here, unlike the blocking updates in the background handlers.
        documentUpdateInteractor.execute(new DocumentUpdateInteractor.Params(
                docUri, null, null, DocumentX.MetadataState.METADATA_EXTRACTION_AND_PDF_DOWNLOAD_PENDING));

        // Added before extraction starts so a request arriving while the interactor runs is
        // rejected as a duplicate.
        ongoingUris.add(docUri);
        broadcaster.broadCastMetadataExtractionStarted(docUri, htmlUri);

        extractMetadata(docUri, htmlUri);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created: " + toString());
        eventsLogger = EvmetorApplication.getEventsLogger();

        RequestsFactoryEx requestsFactoryEx = EvmetorApplication.getRequestsFactoryEx();
        metadataInteractor = new DocumentMetadataExtractionFromHtmlInteractor(requestsFactoryEx);
        documentUpdateInteractor = new DocumentUpdateInteractor(this, requestsFactoryEx);
        pdfDownloader = new RemotePdfBinaryDownloaderInteractor();
        fileInsertInteractor = new FileInsertFromRemoteURIInteractor(this, requestsFactoryEx);
        broadcaster = new DocumentMetadataExtractionFromHtmlServiceBroadcaster(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service destroyed: " + toString());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final Uri htmlUri = intent.getParcelableExtra(HTML_URI);
        final Uri docUri = intent.getParcelableExtra(DOCUMENT_ID);

        startExtraction(docUri, htmlUri);

        // START_NOT_STICKY: if the process is killed the system does not recreate the service to
        // redeliver this request, so an interrupted extraction is not resumed.
        return START_NOT_STICKY;
    }

    private void notifySuccess(Uri docUri, Uri htmlUri, Document document, Uri pdfUri) {
        handleExtractionSuccess(docUri, htmlUri, document, pdfUri);
    }

    private void notifyFailure(Uri docUri, Uri htmlUri) {
        handleExtractionFailure(docUri, htmlUri);
    }


}

/*
 * Starts html metadata extraction for one document and closes the view once extraction is no
 * longer pending. run() loads the document and starts DocumentMetadataExtractionFromHtmlService
 * with its first url, or Uri.EMPTY if it has none. It then initializes the observer interactor on
 * the same Uri. Each load the interactor reports goes through onLoadFinished into
 * onMetadataStateChecked. That method leaves the view open while the state is
 * METADATA_EXTRACTION_AND_PDF_DOWNLOAD_PENDING and otherwise closes it on the next frame. onResume
 * clears this document's notification from the service.
 */
package com.evmetor.ui.document.document_data_extraction_html;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.loader.app.LoaderManager;

import com.evmetor.backend.DocumentMetadataExtractionFromHtmlService;
import com.evmetor.content.DocumentXLoader;
import com.evmetor.interactor.DocumentObserverInteractor;
import com.evmetor.model.DocumentX;
import com.evmetor.notifications.DocumentMetadataExtractionFromHtmlServiceNotificationsHelper;
import com.evmetor.util.PlatformUtils;
import com.newrelic.agent.android.NewRelic;

/**
 * Presenter implementation for documents that are being scrapped from html pages
 */
public class DocumentOngoingDataExtractionPresenterImpl implements DocumentOngoingDataExtractionPresenter {

    public final Activity activity;
    public final DocumentBeingScrappedView view;
    public final Uri documentUri;
    public final DocumentObserverInteractor observerInteractor;

    public DocumentOngoingDataExtractionPresenterImpl(Activity activity, DocumentBeingScrappedView view, LoaderManager loaderManager, Uri documentUri) {
        this.activity = activity;
        this.view = view;
        this.documentUri = documentUri;

        observerInteractor = new DocumentObserverInteractor(activity, loaderManager, 64527);

        observerInteractor.setCallback(new DocumentObserverInteractor.CallbackAdapter() {

            @Override
            public void onLoadFinished(int loaderId, DocumentX document) {
                // A document with no urls is still checked below; this case is only reported to
                // NewRelic as a handled exception and does not stop the flow.
                if(document.getUrls().isEmpty()) {
                    NewRelic.recordHandledException(new IllegalArgumentException("DocumentOngoingDataExtractionPresenterImpl " +
                            "document extracted with no urls. title: " + document.getTitle()));
                }

                onMetadataStateChecked(document);
            }
        });
    }

    public final void onMetadataStateChecked(DocumentX document) {
        // Only the pending state keeps the dialog open; any other metadata state value closes it.
        switch (document.getMetadataState()) {
            case METADATA_EXTRACTION_AND_PDF_DOWNLOAD_PENDING:
                break;
            default:
                // The close is posted to the next frame instead of running inside the loader
                // callback.
                PlatformUtils.executeInNextFrame(new Runnable() {
                    @Override
                    public void run() {
                        view.close();
                    }
                });

                break;
        }
    }

    @Override
    public void onResume() {
        DocumentMetadataExtractionFromHtmlServiceNotificationsHelper.clearNotificationForDocumentUri(activity, documentUri);
    }

    @Override
    public void run() {
        DocumentX documentX = DocumentXLoader.loadDocumentX(activity, documentUri);
        Intent intent;
        if(documentX.getUrls().isEmpty()) {
            // With no url the service is still started, and it receives Uri.EMPTY in place of a
            // page address.
            intent = DocumentMetadataExtractionFromHtmlService.getIntent(activity, documentUri, Uri.EMPTY);
        }
        else {
            // Only the first url is used, even when the document lists several.
            intent = DocumentMetadataExtractionFromHtmlService.getIntent(activity, documentUri, Uri.parse(documentX.getUrls().get(0)));
        }
        activity.startService(intent);
        // Observation is registered after the service start; from then on each reported load
        // reaches onMetadataStateChecked.
        observerInteractor.init(documentUri);
    }
}

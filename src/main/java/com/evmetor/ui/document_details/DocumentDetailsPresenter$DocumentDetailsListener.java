package com.evmetor.ui.document_details;

import com.evmetor.downloader.Downloader$OnFileDownloadCallback;
import com.evmetor.model.DocumentFile;

/**
 * DocumentDetailsFragment sets the hosting activity as this listener. Through
 * Downloader$OnFileDownloadCallback it also receives download callbacks.
 */
public interface DocumentDetailsPresenter$DocumentDetailsListener extends Downloader$OnFileDownloadCallback {

    void onOpenDocumentPdfInternallyFromDocumentDetails(DocumentFile documentFile);

    void onOpenDocumentPdfInternallyFromDocumentDetailsDownload(DocumentFile documentFile);

    void onOpenDocumentPdfExternally(DocumentFile documentFile);

    void onDeleteFileRequested(DocumentFile documentFile);
}

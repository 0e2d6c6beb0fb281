/*
 * Defines what DocumentDetailsFragment can ask of its presenter. run starts the work, and the file
 * methods relay requests from file rows and the download view. attachFileToDocument and
 * onTagsEdited carry the picker and tag results delivered to the fragment. DocumentDetailsListener
 * is how the presenter reaches the hosting activity.
 */
package com.evmetor.ui.document_details;

import android.net.Uri;

import com.evmetor.model.DocumentFile;

import java.util.List;
import com.evmetor.downloader.Downloader;

public interface DocumentDetailsPresenter {

    void setListener(DocumentDetailsPresenter.DocumentDetailsListener listener);

    /**
     * The fragment calls this from onActivityCreated, once its adapter and views exist.
     */
    void run();

    void onDownloadFileRequested(DocumentFile documentFile);

    void onCancelDownloadRequested(DocumentFile documentFile);

    void onOpenDocumentPdfInternally(DocumentFile documentFile);

    void onOpenDocumentPdfExternally(DocumentFile documentFile);

    void onDeleteFileRequested(DocumentFile documentFile);

    void attachFileToDocument(Uri pdfFileUri);

    void onTagsEdited(List newTagsList);

    /**
     * DocumentDetailsFragment sets the hosting activity as this listener. Through
     * Downloader.OnFileDownloadCallback it also receives download callbacks.
     */
    public interface DocumentDetailsListener extends Downloader.OnFileDownloadCallback {

        void onOpenDocumentPdfInternallyFromDocumentDetails(DocumentFile documentFile);

        void onOpenDocumentPdfInternallyFromDocumentDetailsDownload(DocumentFile documentFile);

        void onOpenDocumentPdfExternally(DocumentFile documentFile);

        void onDeleteFileRequested(DocumentFile documentFile);
    }
}

package com.evmetor.ui.document.document_details;

import android.net.Uri;

import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentX;

import java.util.List;
import java.util.Map;

/**
 * Contract between the document details screen and its presenter.
 */
public interface DocumentDetailsPresenter {

    /**
     * Get notified of some events on DocumentDetailsPresenter
     */
    interface DocumentDetailsListener {

        /*
         * Notify to the listener that there has been a request to view the content of the document
         * internally, to be handled only if nothing is loaded yet.
         */
        void onOpenDocumentPdfInternallyIfNothingLoaded(DocumentFile file);

        /**
         * Open the file in the in-app viewer from the details screen.
         */
        void onOpenDocumentPdfInternallyFromDocumentDetails(DocumentFile documentFile);

        void onOpenDocumentPdfExternally(DocumentFile fileModel);

        /**
         * Called after the file's local copy has been removed from the device.
         */
        void onFileBinaryCleared(DocumentFile file);
    }

    /**
     * A view for document details
     */
    interface DocumentDetailsView {

        /**
         * Update the view with the latest document content
         */
        void setDocumentX(DocumentX document);

        void setDocumentIdentifierTypes(DocumentX document, Map<String, String> identifierTypes);

        void showDeleteFileConfirmationDialog(DocumentFile file);

        void showErrorMessage(int messageResId);

        void showFileDeletedMessage();
    }

    /**
     * uri is the content returned by the file picker.
     */
    void attachFileToDocument(Uri uri);

    void onCancelDownloadRequested(DocumentFile fileModel);

    void onDeleteFileConfirmed(DocumentFile file);

    /**
     * Only asks for confirmation. The view's dialog calls onDeleteFileConfirmed when OK is
     * pressed.
     */
    void onDeleteFileRequested(DocumentFile file);

    void onDownloadFileRequested(DocumentFile file);

    void onOpenDocumentPdfExternally(DocumentFile fileModel);

    void onOpenDocumentPdfInternally(DocumentFile fileModel);

    void onTagsEdited(List<String> tags);

    void run();

    /**
     * The details fragment passes its host activity here.
     */
    void setListener(DocumentDetailsListener listener);

    void onClearFileBinaryFromDeviceRequested(DocumentFile file);
}

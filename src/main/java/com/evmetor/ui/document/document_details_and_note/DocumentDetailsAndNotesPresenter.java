/*
 * Declares the contract for a screen that shows one document's details. Its presenter adds
 * loading, editing, up-navigation and metadata extraction or confirmation to the shared document
 * operations. It reports navigation outcomes through its listener and drives a view that shows the
 * document and one metadata-state panel.
 */
package com.evmetor.ui.document.document_details_and_note;

import android.net.Uri;

import com.evmetor.model.DocumentX;
import com.evmetor.ui.document_operations.DocumentOperationsPresenter;

public interface DocumentDetailsAndNotesPresenter extends DocumentOperationsPresenter {

    void run();

    void setListener(DocumentDetailsAndNotesPresenter.DocumentDetailsAndNotesPresenterListener l);

    void onUp();

    DocumentX getDocumentX();

    void onEditDocumentClicked();

    boolean isEditDocumentEnabled(DocumentX document);

    void onMetadataExtractionRequested();

    void onMetadataConfirmRequested();

    /**
     * Receives the outcomes the presenter does not handle itself: edit requests, failure to open,
     * not found, and up-navigation.
     */
    interface DocumentDetailsAndNotesPresenterListener {

        void onEditDocumentRequested(Uri documentUri);

        void onDocumentFailedToOpen();

        void onDocumentNotFound();

        void onUpFromDocumentDetailsAndNotes();

    }

    interface DocumentDetailsAndNotesView extends DocumentOperationsView {

        void onDocumentLoaded(DocumentX document);

        void showMetadataPendingToConfirmView();

        void showMetadataExtractionFailedView(boolean hasIdentifiers);

        void showPdfLinkDownloadFailedView(boolean hasIdentifiers);

        void showMetadataConfirmedView();
    }
}

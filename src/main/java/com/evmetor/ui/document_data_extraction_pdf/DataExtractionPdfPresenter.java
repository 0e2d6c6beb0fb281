/*
 * Defines the contract for extracting metadata from a PDF. The screen drives the presenter through
 * lifecycle and user-action calls. The presenter reports progress and outcome to
 * DataExtractionView and hands the final document, or a discard, to
 * DataExtractionPresenterListener.
 */
package com.evmetor.ui.document_data_extraction_pdf;

import android.net.Uri;

import com.evmetor.model.DocumentX;

public interface DataExtractionPdfPresenter {

    String TAG = createTag();

    static String createTag() {
        return DataExtractionPdfPresenter.class.getSimpleName();
    }

    void run();

    void startMetadataExtractionProcess();

    void enterDetailsManually();

    void onStart();

    void onStop();

    void onDiscard();

    void setListener(DataExtractionPresenterListener listener);

    interface DataExtractionView {

        void onUploadingFile();

        void onExtractingMetadata();

        void onMetadataExtractionNoResults();

        void onMetadataExtractionError();

        void onMetadataExtractionResults();
    }

    interface DataExtractionPresenterListener {

        void onDataExtractionFinished(DocumentX document, Uri fileUri, String uploadedFileId);

        void onDataExtractionDiscarded();
    }

}

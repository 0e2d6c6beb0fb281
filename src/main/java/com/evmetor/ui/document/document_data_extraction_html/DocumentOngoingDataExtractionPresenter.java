package com.evmetor.ui.document.document_data_extraction_html;

public interface DocumentOngoingDataExtractionPresenter {

    void onResume();

    /**
     * Starts extraction for the document and begins watching its state.
     */
    void run();

    /**
     * A view for documents that are being scrapped from html pages
     */
    interface DocumentBeingScrappedView {

        void close();
    }
}

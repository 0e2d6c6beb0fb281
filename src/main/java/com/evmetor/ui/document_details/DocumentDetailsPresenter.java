package com.evmetor.ui.document_details;

import android.net.Uri;

import com.evmetor.model.DocumentFile;

import java.util.List;

/**
 * Loads one document and handles file and tag actions from DocumentDetailsFragment. run is called
 * once the fragment's views exist.
 */
public interface DocumentDetailsPresenter {

    void setListener(DocumentDetailsPresenter$DocumentDetailsListener listener);

    void run();

    void onDownloadFileRequested(DocumentFile documentFile);

    void onCancelDownloadRequested(DocumentFile documentFile);

    void onOpenDocumentPdfInternally(DocumentFile documentFile);

    void onOpenDocumentPdfExternally(DocumentFile documentFile);

    void onDeleteFileRequested(DocumentFile documentFile);

    void attachFileToDocument(Uri pdfFileUri);

    void onTagsEdited(List newTagsList);
}

package com.evmetor.ui.document_list;

import android.net.Uri;

import com.evmetor.downloader.Downloader$OnFileDownloadCallback;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentX;
import com.evmetor.ui.document_list.listMode.DocumentListMode;

/**
 * Callbacks from the document list to its host. Through Downloader$OnFileDownloadCallback it also
 * receives file download events.
 */
public interface DocumentListPresenter$DocumentListListener extends Downloader$OnFileDownloadCallback {

    void onUpFromDocumentsList(String folderName);

    /**
     * The current list mode is passed along so the host can open the next list in that mode.
     */
    void onFolderClicked(long localFolderId, DocumentListMode mode);

    void onTagClicked(String tag, DocumentListMode mode);

    void openDocument(Uri documentsListUri);

    void onOpenDocumentPdfInternallyFromDocumentList(DocumentFile documentFile);

    void onOpenDocumentPdfExternally(DocumentFile documentFile);

    /**
     * Kept separate from openDocument so the host can tell an opening from search apart from one
     * from the list.
     */
    void openDocumentFromSearch(Uri documentUri);

    void onCreateDocumentManuallyClicked();

    void onSearchOpen(DocumentListMode mode);

    void onSearchClosed();

    void onShareClicked(DocumentX documentX);

    void onEmailPDFClicked(DocumentX documentX);
}

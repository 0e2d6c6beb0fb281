package com.evmetor.ui.document_details;

import com.evmetor.ui.OnDocumentFileDeleteRequestedListener;
import com.evmetor.ui.OnDocumentFileOpenRequestedListener;
import com.evmetor.ui.OnFileDownloadActionsListener;

/**
 * Combines the file delete, open and download callbacks that DocumentDetailsAdapter forwards from
 * its file rows.
 */
public interface DocumentDetailsAdapter$DocumentDetailsAdapterListener extends OnDocumentFileDeleteRequestedListener,
    OnDocumentFileOpenRequestedListener,
    OnFileDownloadActionsListener {

}

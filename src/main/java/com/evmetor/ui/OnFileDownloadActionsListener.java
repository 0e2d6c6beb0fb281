/*
 * Callbacks for starting or cancelling the download of a document's file.
 */
package com.evmetor.ui;

import com.evmetor.model.DocumentFile;

public interface OnFileDownloadActionsListener {
    void onDownloadFileRequested(DocumentFile documentFile);
    void onCancelDownloadRequested(DocumentFile documentFile);
}

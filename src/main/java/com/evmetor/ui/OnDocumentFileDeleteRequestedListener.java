/*
 * Callback for asking a host to delete a document's file.
 */
package com.evmetor.ui;

import com.evmetor.model.DocumentFile;

public interface OnDocumentFileDeleteRequestedListener {
    void onDeleteFileRequested(DocumentFile documentFile);
}

/*
 * Callbacks for opening a document's PDF inside or outside the app.
 */
package com.evmetor.ui;

import com.evmetor.model.DocumentFile;

public interface OnDocumentFileOpenRequestedListener {
    void onOpenDocumentPdfInternally(DocumentFile documentFile);
    void onOpenDocumentPdfExternally(DocumentFile documentFile);
}

/*
 * Callbacks the presenter uses to deliver a loaded note or an error.
 */
package com.evmetor.ui.document_note;

public interface DocumentNotesView {
    void onDocumentNoteLoaded(String text);

    void onError(int errorMessageId, Exception e);
}

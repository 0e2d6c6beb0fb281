/*
 * Loads a document's note and saves edited HTML.
 */
package com.evmetor.ui.document_note;

public interface DocumentNotesPresenter {
    void run();

    void saveDocumentNote(String documentNote);
}

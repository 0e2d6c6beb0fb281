/*
 * Contract between the notes screen and its presenter: loading, saving the note, and reporting
 * errors.
 */
package com.evmetor.ui.document.document_note;

public interface DocumentNotesPresenter {

    void run();
    void saveDocumentNote(String newDocumentNote);

    interface DocumentNotesView {
        void onDocumentNoteLoaded(String newDocumentNote);
        void onError(int reason, Exception exception);
    }

}

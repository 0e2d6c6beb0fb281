/*
 * Contract for the form's controller: the fragment calls run, save and discard, and outcomes go to
 * the host through DocumentFormListener, which the fragment's onCreate casts the activity to.
 */
package com.evmetor.ui.document_form;

import android.net.Uri;

public interface DocumentFormPresenter {

    void onOpenDocument();
    void run();
    void setListener(DocumentFormListener listener);
    void onDiscardEdits();
    void onSaveEdits();

    public interface DocumentFormListener {
        void onDocumentEdited(final Uri updatedDocumentUri);

        void onDocumentCreated(final Uri documentUri);

        void onTryingToEditDocumentWhenNotYetSynched();

        void onDocEditFormDiscarded();

        void onDocCreateFormDiscarded();

        void onViewDocumentFromDocumentForm(final Uri fileUri);
    }
}

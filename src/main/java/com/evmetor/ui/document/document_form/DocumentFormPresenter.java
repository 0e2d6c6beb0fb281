/*
 * Contract between the document form view and its presenters. The presenter takes lifecycle and
 * menu actions from the view and reports loaded domains and the document through DocumentFormView.
 */
package com.evmetor.ui.document.document_form;

import android.net.Uri;
import android.os.Bundle;

import com.evmetor.model.DocumentX;

import java.util.SortedMap;

public interface DocumentFormPresenter {

    /**
     * Receives the save, create, discard and open-file outcomes.
     */
    interface DocumentFormListener {
        void onTryingToEditDocumentWhenNotYetSynched();
        void onDocumentEdited(Uri documentUri);
        void onDocumentCreated(Uri documentUri);
        void onDocEditFormDiscarded();
        void onDocCreateFormDiscarded();
        void onViewDocumentFromDocumentForm(Uri fileUriInEvmetorFolder);
    }


    void onActivityCreated(Bundle savedInstanceState);
    void setListener(DocumentFormListener listener);
    void onSaveEdits();
    void onDiscardEdits();
    void onOpenDocument();


    interface DocumentFormView {
        void showError(int errorMsg);
        void onTypesDomainLoaded(SortedMap<String, String> sortedMap);
        void onDocumentNotLoaded();
        void onIdentifierDomainLoaded(SortedMap<String, String> identifierDomain);
        void onDocumentLoaded(DocumentX document);
        DocumentX getDocumentFromForm();
    }
}

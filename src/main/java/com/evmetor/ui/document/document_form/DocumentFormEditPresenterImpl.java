/*
 * Drives the edit form for one document named by a URI. Three loaders fetch the document and the
 * identifier and type domains and pass each result to the view; saving takes the form's document,
 * normalises its title and year, and hands it to the update interactor. onActivityCreated starts
 * the loads, and setListener must be called before discard, open or save, because those call the
 * listener directly. The view's form content acts as shared state: once it is non-null, later
 * document loads are not pushed to it.
 */
package com.evmetor.ui.document.document_form;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.app.LoaderManager;

import com.evmetor.R;
import com.evmetor.interactor.DocumentIdentifiersObserverInteractor;
import com.evmetor.interactor.DocumentObserverInteractor;
import com.evmetor.interactor.DocumentTypesObserverInteractor;
import com.evmetor.interactor.DocumentUpdateInteractor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentX;
import com.evmetor.sdk.model.Document;

import java.util.SortedMap;

public class DocumentFormEditPresenterImpl implements DocumentFormPresenter {
    /**
     * The three loader IDs differ, so the three loaders can share one LoaderManager without
     * replacing each other.
     */
    private static final int DOCUMENT_DETAILS_LOADER_ID = 76527;
    private static final int DOC_FORM_IDENTIFIER_DOMAIN_LOADER_ID = 56547684;
    private static final int DOC_FORM_TYPE_DOMAIN_LOADER_ID = 625885;
    private final Context context;
    private final Uri documentUri;
    private final DocumentFormView view;
    private final DocumentIdentifiersObserverInteractor identifiersObserver;
    private final DocumentTypesObserverInteractor typesObserver;
    private final DocumentObserverInteractor documentObserver;
    private final DocumentUpdateInteractor updateInteractor;
    private DocumentFormListener listener;

    public DocumentFormEditPresenterImpl(Context context, LoaderManager loaderManager, RequestsFactoryEx requestsFactory, DocumentFormView view, final Uri documentUri) {
        this.context = context;
        this.view = view;
        this.documentUri = documentUri;

        // Load details
        documentObserver = new DocumentObserverInteractor(context, loaderManager, DOCUMENT_DETAILS_LOADER_ID);
        // onNoResult and onLoadFinished both go through helpers that check whether the form is
        // already filled.
        documentObserver.setCallback(new DocumentObserverInteractor.CallbackAdapter() {
            @Override
            public void onNoResult() {
                showDocumentNotLoaded();
            }

            @Override
            public void onLoadFinished(int loaderId, DocumentX document) {
                showLoadedDocument(document);
            }
        });

        // Load identifier domain
        identifiersObserver = new DocumentIdentifiersObserverInteractor(context, loaderManager, DOC_FORM_IDENTIFIER_DOMAIN_LOADER_ID);
        identifiersObserver.setCallback(new DocumentIdentifiersObserverInteractor.CallbackAdapter() {
            @Override
            public void onLoadFinished(int loaderId, SortedMap<String, String> types) {
               DocumentFormEditPresenterImpl.this.view.onIdentifierDomainLoaded(types);
            }
        });

        // Load type domain
        typesObserver = new DocumentTypesObserverInteractor(context, loaderManager, DOC_FORM_TYPE_DOMAIN_LOADER_ID);
        typesObserver.setCallback(new DocumentTypesObserverInteractor.CallbackAdapter() {
            @Override
            public void onLoadFinished(int loaderId, SortedMap<String, String> types) {
                DocumentFormEditPresenterImpl.this.view.onTypesDomainLoaded(types);
            }

            @Override
            public void onLoadReset(int loaderId) {
                // Nothing
            }
        });

        // Update
        updateInteractor = new DocumentUpdateInteractor(context, requestsFactory);
    }

    /**
     * Pushes the loaded document only while the form returns null, so a later load does not
     * replace what is already in the form.
     */
    private void showLoadedDocument(DocumentX documentX) {
        if (view.getDocumentFromForm() == null) {
            view.onDocumentLoaded(documentX);
        }
    }

    private void showDocumentNotLoaded() {
        if (view.getDocumentFromForm() == null) {
            view.onDocumentNotLoaded();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only the document loader takes the URI; the two domain loaders start with a null
        // argument.
        documentObserver.init(documentUri);
        typesObserver.init(null);
        identifiersObserver.init(null);
    }

    @Override
    public void onDiscardEdits() {
        listener.onDocEditFormDiscarded();
    }

    @Override
    public void onOpenDocument() {
        listener.onViewDocumentFromDocumentForm(documentUri);
    }

    @Override
    public void onSaveEdits() {
        // If the form yields no document, nothing is saved and the listener is not told.
        DocumentX fromForm = view.getDocumentFromForm();
        if (fromForm == null) {
            return;
        }

        // The builder starts from the form's document, so only the title and year below can differ
        // from it.
        DocumentX.Builder builder = new DocumentX.Builder(fromForm);
        // Check title is not empty
        if (TextUtils.isEmpty(fromForm.getTitle().trim())) {
            builder.setTitle(context.getString(R.string.no_title));
        }
        // Check year is not set to 0
        if (fromForm.getYear() != null && fromForm.getYear() == 0) {
            builder.setYear(null);
        }

        Document document = DocumentX.toDocument(builder.build());
        // The update is sent with no value for the third parameter and with the metadata state set
        // to CONFIRMED.
        updateInteractor.execute(new DocumentUpdateInteractor.Params(documentUri, document, null, DocumentX.MetadataState.CONFIRMED));
        // The listener receives the same URI right after the update is handed to the interactor.
        listener.onDocumentEdited(documentUri);
    }

    @Override
    public void setListener(DocumentFormListener listener) {
        this.listener = listener;
    }
}

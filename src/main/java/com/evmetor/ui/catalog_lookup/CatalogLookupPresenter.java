/*
 * Contract between the catalog lookup screen and its presenter: the fragment forwards lifecycle
 * and button events, and the listener, the hosting activity, receives either a file to create a
 * document from or a discard.
 */
package com.evmetor.ui.catalog_lookup;

import android.net.Uri;

import com.evmetor.api.model.Document;

public interface CatalogLookupPresenter {

    String TAG = CatalogLookupPresenter.class.getSimpleName();

    void setListener(CatalogLookupPresenter.CatalogLookupPresenterListener listener);

    void fetchCatalogDetails();

    void onStart();

    void onStop();

    void onDiscard();

    void enterDetailsManually();

    void cancelImport();

    public interface CatalogLookupPresenterListener {

        void openCreateDocumentFromFile(Uri pdfUri, Document docSummary);

        void onCatalogLookupDiscarded();

    }
}

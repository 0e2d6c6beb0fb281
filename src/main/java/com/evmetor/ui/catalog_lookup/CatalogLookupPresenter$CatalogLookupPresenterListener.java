package com.evmetor.ui.catalog_lookup;

import android.net.Uri;

import com.evmetor.api.model.Document;

public interface CatalogLookupPresenter$CatalogLookupPresenterListener {

    /**
     * docSummary is null when no catalog match exists or details are entered manually.
     */
    void openCreateDocumentFromFile(Uri pdfUri, Document docSummary);

    void onCatalogLookupDiscarded();

}

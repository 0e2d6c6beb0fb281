package com.evmetor.ui.catalog_lookup;

/**
 * Drives a catalog lookup for one PDF. The hosting fragment forwards its lifecycle calls here.
 */
public interface CatalogLookupPresenter {

    String TAG = CatalogLookupPresenter.class.getSimpleName();

    void setListener(CatalogLookupPresenter$CatalogLookupPresenterListener listener);

    void fetchCatalogDetails();

    void onStart();

    void onStop();

    void onDiscard();

    void enterDetailsManually();

    void cancelImport();
}

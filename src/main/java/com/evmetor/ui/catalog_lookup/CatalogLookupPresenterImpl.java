/*
 * Runs one catalog lookup for a single PDF Uri through a CatalogFetchTask, then turns the outcome
 * into view updates, analytics events and a listener call. onStart starts a fetch while
 * fetchOnStart is set, and fetchCatalogDetails sets the flag again and fetches at once. onStop,
 * cancelImport and enterDetailsManually cancel the current task with interruption allowed. The
 * static methods give code outside the class access to the private view, context, flag and result
 * handler.
 */
package com.evmetor.ui.catalog_lookup;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.evmetor.EvmetorApplication;
import com.evmetor.api.model.Document;

import unnamed.CatalogFetchTask;
import unnamed.CatalogLookupView;

public class CatalogLookupPresenterImpl implements CatalogLookupPresenter {

    private final Context context;
    private final CatalogLookupView view;
    private final Uri pdfUri;
    private AsyncTask task;
    private CatalogLookupPresenter.CatalogLookupPresenterListener listener;
    /**
     * True by default, so the first onStart begins a lookup without any explicit request.
     */
    private boolean fetchOnStart = true;

    public static CatalogLookupView getView(CatalogLookupPresenterImpl presenter) {
        return presenter.view;
    }

    public static void deliverResult(CatalogLookupPresenterImpl presenter, Document document) {
        presenter.handleResult(document);
    }

    /**
     * Returns the value it stored, so a caller can set the flag inside an expression.
     */
    public static boolean setFetchOnStart(CatalogLookupPresenterImpl presenter, boolean fetchOnStart) {
        presenter.fetchOnStart = fetchOnStart;
        return fetchOnStart;
    }

    public static Context getContext(CatalogLookupPresenterImpl presenter) {
        return presenter.context;
    }

    public CatalogLookupPresenterImpl(Context context, CatalogLookupView view, Uri pdfUri) {
        this.context = context;
        this.view = view;
        this.pdfUri = pdfUri;
    }

    @Override
    public void setListener(CatalogLookupPresenter.CatalogLookupPresenterListener listener) {
        this.listener = listener;
    }

    @Override
    public void enterDetailsManually() {
        EvmetorApplication.getAnalyticsManager().trackMetadataLookup("Enter manually");

        if (task != null) {
            task.cancel(true);
        }
        // The listener is called even though no result arrived, so the user still goes on to
        // create the document from the file.
        notifyListener(null);
    }

    @Override
    public void onDiscard() {
        listener.onCatalogLookupDiscarded();
    }

    @Override
    public void cancelImport() {
        EvmetorApplication.getAnalyticsManager().trackMetadataLookup("Cancel");

        // Unlike enterDetailsManually, no listener call follows. The fragment finishes the
        // activity itself.
        if (task != null) {
            task.cancel(true);
        }
    }

    @Override
    public void fetchCatalogDetails() {
        // Sets the flag again so that a later stop and start repeats the lookup.
        fetchOnStart = true;
        startFetchTask();
    }

    @Override
    public void onStart() {
        if (fetchOnStart) {
            startFetchTask();
        }
    }

    @Override
    public void onStop() {
        if (task != null) {
            task.cancel(true);
        }
    }

    private void startFetchTask() {
        task = new CatalogFetchTask(this);
        // The task receives the PDF Uri as its single parameter.
        task.execute(new Uri[]{pdfUri});
    }

    private void handleResult(Document document) {
        // A non-null document counts as a success and a null one as no result. In both cases the
        // listener then receives the same document.
        if (document != null) {
            EvmetorApplication.getAnalyticsManager().trackMetadataLookup("Success");
            view.onCatalogResults();
        } else {
            EvmetorApplication.getAnalyticsManager().trackMetadataLookup("Fail");
            view.onCatalogNoResults();
        }
        notifyListener(document);
    }

    private void notifyListener(Document document) {
        if (listener != null) {
            // A null document means the details are to be entered manually
            listener.openCreateDocumentFromFile(pdfUri, document);
        }
    }
}

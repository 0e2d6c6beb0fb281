/*
 * Shows the catalog lookup screen for a PDF chosen for import, and passes user actions, start and
 * stop to a CatalogLookupPresenterImpl that onCreate builds from the "pdfFileUri" argument. The
 * presenter reports progress through the CatalogLookupView callbacks, which switch a progress view
 * and an error view and show toasts. Click listeners reach the private actions through the static
 * invoke methods. onActivityCreated sets the presenter's listener to the hosting activity. Android
 * runs that step before onStart, which is where the presenter may begin a fetch.
 */
package com.evmetor.ui.catalog_lookup;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evmetor.R;
import com.evmetor.ui.EvmetorFragment;

import unnamed.CancelClickListener;
import unnamed.CatalogLookupView;
import unnamed.EnterManuallyClickListener;
import unnamed.RetryClickListener;

public class CatalogLookupFragment extends EvmetorFragment
    implements CatalogLookupView {
    public static final String FRAGMENT_TAG = CatalogLookupFragment.class.getSimpleName();
    private CatalogLookupPresenter presenter;
    private View progressView;
    private View errorView;

    /** Invokes {@link CatalogLookupFragment#fetchDetails()} on behalf of the click listeners. */
    public static void invokeFetch(CatalogLookupFragment fragment) { fragment.fetchDetails(); }

    /** Invokes {@link CatalogLookupFragment#enterDetailsManually()} on behalf of the click listeners. */
    public static void invokeEnterManually(CatalogLookupFragment fragment) { fragment.enterDetailsManually(); }

    /** Invokes {@link CatalogLookupFragment#cancelAndFinish()} on behalf of the click listeners. */
    public static void invokeCancel(CatalogLookupFragment fragment) { fragment.cancelAndFinish(); }

    /**
     * The Uri travels in the arguments bundle under "pdfFileUri", the key onCreate reads, so it
     * survives the fragment being recreated.
     */
    public static Fragment createInstance(Uri pdfUri) {
        Fragment fragment = new CatalogLookupFragment();
        Bundle args = new Bundle();
        args.putParcelable("pdfFileUri", pdfUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri pdfUri = (Uri) getArguments().getParcelable("pdfFileUri");
        presenter = new CatalogLookupPresenterImpl(getActivity(), this, pdfUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The discard icon replaces the up arrow, and taps on it arrive as android.R.id.home in
        // onOptionsItemSelectedWhenActive.
        activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_discard);
        ((Toolbar) activity.findViewById(R.id.toolbar))
            .setTitle(R.string.metadata_lookup_title);
        View view = inflater.inflate(R.layout.a_catalog_lookup, container, false);
        bindViews(inflater, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enables options menu callbacks for this fragment. The activity is attached as the
        // listener here, before onStart can start a fetch that reports to it.
        setHasOptionsMenu(true);
        presenter.setListener(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping cancels any running fetch. The next onStart begins a new one while the
        // presenter's fetchOnStart flag is set.
        presenter.onStop();
    }

    @Override
    public boolean onOptionsItemSelectedWhenActive(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Pass the discard event to the presenter
                presenter.onDiscard();
                break;
            default:
                handled = false;
                break;
        }
        // Only the home item is handled, and any other id returns false.
        return handled;
    }

    private void bindViews(LayoutInflater inflater, View view) {
        progressView = view.findViewById(R.id.progressView);
        errorView = view.findViewById(R.id.errorView);
        // Both status views stay hidden until the presenter reports a query or an error. The whole
        // error view is clickable and carries the RetryClickListener.
        progressView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        errorView.setOnClickListener(new RetryClickListener(this));
        view.findViewById(R.id.enterManuallyButton)
            .setOnClickListener(new EnterManuallyClickListener(this));
        view.findViewById(R.id.cancelButton)
            .setOnClickListener(new CancelClickListener(this));
    }

    @Override
    public void onQueryingCatalog() {
        progressView.setVisibility(View.VISIBLE);
        // Hides an earlier error, so a repeated query shows only the progress view.
        errorView.setVisibility(View.GONE);
    }

    @Override
    public void onCatalogResults() {
        // INVISIBLE keeps the progress view's layout space, while the error case below uses GONE
        // and frees it.
        progressView.setVisibility(View.INVISIBLE);
        Toast.makeText(activity, R.string.metadata_lookup_toast_found_result, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCatalogNoResults() {
        progressView.setVisibility(View.INVISIBLE);
        Toast.makeText(activity, R.string.metadata_lookup_toast_no_result, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCatalogFetchingError() {
        progressView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the screen the same way the system back button does.
     */
    public void close() { activity.onBackPressed(); }

    private void enterDetailsManually() { presenter.enterDetailsManually(); }

    /**
     * Cancels the presenter's fetch first, then finishes the whole hosting activity rather than
     * popping only this fragment.
     */
    private void cancelAndFinish() { presenter.cancelImport(); activity.finish(); }

    private void fetchDetails() { presenter.fetchCatalogDetails(); }
}

/*
 * Shows a spinner dialog, which the user cannot cancel, while one document's metadata is extracted
 * from html, and hands the work to a presenter. newInstance stores the document Uri under the
 * "documentId" argument, and onAttach reads it back to build the presenter. The presenter must
 * exist before onActivityCreated calls run() and before onResume forwards to it. The presenter
 * ends the dialog by calling close() on this view.
 */
package com.evmetor.ui.document.document_data_extraction_html;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.evmetor.R;

/**
 * Fragment hosting the progress dialog for document metadata extraction from html
 */
public class DocumentOngoingDataExtractionDialogFragment extends DialogFragment
        implements DocumentOngoingDataExtractionPresenter.DocumentBeingScrappedView {

    public static final String FRAGMENT_TAG = DocumentOngoingDataExtractionDialogFragment.class.getCanonicalName();

    public DocumentOngoingDataExtractionPresenter presenter;

    public static DocumentOngoingDataExtractionDialogFragment newInstance(Uri documentUri) {
        DocumentOngoingDataExtractionDialogFragment fragment = new DocumentOngoingDataExtractionDialogFragment();

        Bundle args = new Bundle();
        // The key must match the one read back in onAttach, since the Uri only travels through the
        // arguments Bundle.
        args.putParcelable("documentId", documentUri);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void close() {
        // Called by the presenter once the document's metadata state is no longer pending, which
        // ends the dialog.
        dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        presenter.run();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Uri documentUri = getArguments().getParcelable("documentId");
        // Built here because onActivityCreated and onResume use presenter without a null check,
        // and both run after attachment.
        presenter = new DocumentOngoingDataExtractionPresenterImpl(activity, this, getLoaderManager(), documentUri);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        dialog.setMessage(getActivity().getString(R.string.metadata_extraction_ongoing));
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back presses and outside taps cannot end the spinner, so it stays until close()
        // dismisses it.
        dialog.setCancelable(false);

        // make the fragment to also be non cancelable
        setCancelable(false);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}

/*
 * Screen that shows the progress of metadata extraction for one local pdf. The uri given to
 * createInstance becomes the argument for a DataExtractionPdfPresenterImpl built in onCreate; once
 * the activity exists, the host activity is set as the presenter's listener and run starts the
 * work. The presenter then drives the view through the DataExtractionView callbacks, which swap
 * between a progress message, an error panel and toasts. The buttons and the home arrow send
 * discard, manual entry and retry back to the presenter.
 */
package com.evmetor.ui.document_data_extraction_pdf;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.internal_sdk.RequestsFactoryEx;

public class DataExtractionPdfFragment extends Fragment implements DataExtractionPdfPresenter.DataExtractionView {

    public static final String FRAGMENT_TAG = DataExtractionPdfFragment.class.getSimpleName();

    private final RequestsFactoryEx requestsFactory = EvmetorApplication.getRequestsFactoryEx();

    private DataExtractionPdfPresenter presenter;

    private View contentView;
    private View errorView;
    private TextView messageView;
    private AppCompatActivity activity;

    /**
     * The argument key pdfFileUri must match the one read in onCreate.
     */
    public static Fragment createInstance(Uri localFileUri) {
        final Fragment fragment = new DataExtractionPdfFragment();
        final Bundle arguments = new Bundle();
        arguments.putParcelable("pdfFileUri", localFileUri);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an AppCompatActivity or the cast throws; the stored reference supplies
        // the toolbar, the action bar and the presenter listener.
        activity = (AppCompatActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri fileUri = (Uri) getArguments().getParcelable("pdfFileUri");
        presenter = new DataExtractionPdfPresenterImpl(getActivity(), this, requestsFactory, fileUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Toolbar toolbar = activity.findViewById(R.id.toolBar);
        toolbar.setTitle(R.string.add_document_from_file);

        final View view = inflater.inflate(R.layout.fragment_data_extraction_pdf, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ab_back);
        // The host is cast to DataExtractionPresenterListener, which DataExtractionPdfActivity
        // implements, and is set as the listener before run starts the extraction.
        presenter.setListener((DataExtractionPdfPresenter.DataExtractionPresenterListener) activity);
        presenter.run();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start and stop are forwarded so the presenter follows the fragment's visible lifetime.
        presenter.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean onOptionsItemSelectedHandled = false;
        switch (item.getItemId()) {
            // The toolbar's up arrow discards the import like the cancel button; any other item
            // returns false so other handlers may take it.
            case android.R.id.home:
                onOptionsItemSelectedHandled = true;
                presenter.onDiscard();
                break;
        }
        return onOptionsItemSelectedHandled;
    }

    private void bindViews(View parent) {
        contentView = parent.findViewById(R.id.dataExtraction);

        errorView = parent.findViewById(R.id.dataExtractionFetchingError);
        messageView = parent.findViewById(R.id.dataExtractionMessage);

        // Both panels start hidden and stay so until the presenter reports its first step.
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole error panel acts as the retry control.
                retryMetadataExtraction();
            }
        });

        parent.findViewById(R.id.import_file_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onDiscard();
            }
        });

        parent.findViewById(R.id.import_enter_details_manually).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.enterDetailsManually();
            }
        });
    }

    @Override
    public void onUploadingFile() {
        showProgressMessage(R.string.metadata_extraction_uploading_file_started);
    }

    @Override
    public void onExtractingMetadata() {
        showProgressMessage(R.string.metadata_extraction_started);
    }

    private void showProgressMessage(int message) {
        // Each progress step shows the content panel and hides the error panel, so a retry after
        // an error swaps the panels back.
        contentView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        messageView.setText(message);
    }

    @Override
    public void onMetadataExtractionResults() {
        // INVISIBLE keeps the panel's space in the layout, unlike the GONE used for errors, and
        // the result itself is announced only by a toast.
        contentView.setVisibility(View.INVISIBLE);
        Toast.makeText(activity, R.string.metadata_extraction_results, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMetadataExtractionNoResults() {
        contentView.setVisibility(View.INVISIBLE);
        Toast.makeText(activity, R.string.metadata_extraction_no_results, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMetadataExtractionError() {
        // The content panel is removed and the error panel shown, and a tap on it calls the retry
        // below.
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    private void retryMetadataExtraction() {
        // Retry restarts the whole process through the same presenter instance rather than
        // creating a new one.
        presenter.startMetadataExtractionProcess();
    }
}

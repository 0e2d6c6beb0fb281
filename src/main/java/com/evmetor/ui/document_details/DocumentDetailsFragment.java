/*
 * Shows one document's details as a list, plus a download view for its primary file. User actions
 * go to a DocumentDetailsPresenterImpl that onCreate builds for the document Uri stored under
 * "documentId". The presenter pushes data back through setDocumentX and
 * setDocumentIdentifierTypes, and each of these rebuilds the adapter. Row clicks open URLs or
 * identifier links, the tag editor, a file row's own action or a PDF picker. Picked files and
 * edited tags come back through onActivityResult. abstractFolded keeps the abstract row's fold
 * state across rebuilds and saved instance state.
 */
package com.evmetor.ui.document_details;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentX;
import com.evmetor.ui.EvmetorFragment;
import com.evmetor.ui.document_details.listitem.ListItem;
import com.evmetor.ui.document_details.listitem.ListItemAbstractPreview;
import com.evmetor.ui.document_details.listitem.ListItemFile;
import com.evmetor.ui.document_details.listitem.ListItemIdentifier;
import com.evmetor.ui.document_details.listitem.ListItemTagsPreview;
import com.evmetor.ui.document_details.listitem.ListItemUrl;
import com.evmetor.ui.document_form.TagsFormFragment;
import com.evmetor.util.PlatformUtils;
import com.evmetor.widget.FileDownloadView;

import java.util.List;
import java.util.Map;

import unnamed.DocumentFileDownloadActionsListener;

public class DocumentDetailsFragment extends EvmetorFragment implements AdapterView.OnItemClickListener,
    DocumentDetailsAdapter.DocumentDetailsAdapterListener, DocumentDetailsView,
    ListItemAbstractPreview.ListItemAbstractPreviewListener {

    private FileDownloadView downloadView;

    /**
     * Starts folded. The abstract row's callback updates it, onCreate restores it and
     * onSaveInstanceState saves it under "isAbstractViewFolded".
     */
    private boolean abstractFolded = true;

    private DocumentDetailsAdapter adapter;
    public static final String FRAGMENT_TAG = DocumentDetailsFragment.class.getSimpleName();

    private DocumentDetailsPresenter presenter;

    public static DocumentDetailsFragment createInstance(Uri documentUri) {
        DocumentDetailsFragment fragment = new DocumentDetailsFragment();

        Bundle data = new Bundle();
        data.putParcelable("documentId", documentUri);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            abstractFolded = savedInstanceState.getBoolean("isAbstractViewFolded", true);
        }

        Uri documentUri = (Uri) getArguments().getParcelable("documentId");
        // The presenter gets the loader manager. Its listener, the hosting activity, is set here,
        // before any view exists.
        presenter = new DocumentDetailsPresenterImpl(
            getActivity(), this, getLoaderManager(), documentUri);
        presenter.setListener(activity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new adapter is made each time the view is created, so it stays empty until both
        // setDocumentX and setDocumentIdentifierTypes have filled it.
        adapter = new DocumentDetailsAdapter(getActivity());
        adapter.setListener(this);
        final View v = inflater.inflate(R.layout.f_document_details, container, false);
        downloadView = (FileDownloadView)v.findViewById(R.id.documentDetailsFileDownloadView);
        ListView listView = (ListView)v.findViewById(R.id.documentDetailsList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs the presenter after onCreateView, so the adapter and download view that its
        // callbacks use already exist.
        presenter.run();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isAbstractViewFolded", abstractFolded);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, and so are unknown request codes.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                // Same request code as in pickPdfFile. The picked file's Uri is in the result
                // data.
                case 4321:
                    presenter.attachFileToDocument(data.getData());
                    break;
                case 10777391:
                    // The edited tags come back as the "tagsList" string list extra.
                    presenter.onTagsEdited(
                        data.getStringArrayListExtra("tagsList"));
                    break;
            }
        }
    }

    @Override
    public void setDocumentX(DocumentX document) {
        // The current fold state is passed in, so the rebuilt abstract row keeps it.
        adapter.setDocument(document, abstractFolded, this);
        adapter.notifyDataSetChanged();
        // Refresh the options menu now that a document is shown
        getActivity().invalidateOptionsMenu();

        final DocumentFile primaryFile = document.getFiles().getPrimaryDocumentFile();
        // Only the primary file drives the download view, and without one the view is hidden.
        if (primaryFile == null)
            downloadView.setVisibility(View.GONE);
        else {
            downloadView.setVisibility(View.VISIBLE);
            // The tag and the actions listener both carry the primary file. The view's look comes
            // from that file's download state.
            downloadView.setTag(primaryFile);
            Integer downloadState = primaryFile.getDownloadState();
            downloadView.populateFileDownloadView(downloadState);
            downloadView.setOnDownloadActionsListener(new DocumentFileDownloadActionsListener(this, primaryFile));
        }
    }

    @Override
    public void setDocumentIdentifierTypes(Map identifierTypes) {
        adapter.setIdentifierTypes(identifierTypes, abstractFolded, this);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        ListItem listItem = adapter.getItem(position);
        switch (listItem.getItemType()) {
            case URL:
                PlatformUtils.openUrl(((ListItemUrl)listItem).getUrl(), getActivity());
                break;
            case IDENTIFIER:
                // An identifier type without a base URL opens nothing. Otherwise the link is the
                // base URL followed by the identifier's value.
                String idUrl = PlatformUtils.getIdentifierBaseUrl(((ListItemIdentifier)listItem).getIdentifierId());
                if (idUrl != null) {
                    PlatformUtils.openUrl(idUrl + ((ListItemIdentifier)listItem).getValue(), getActivity());
                }
                break;

            case TAGS:
                ListItemTagsPreview listItemTagsPreview = (ListItemTagsPreview)listItem;
                editTags(listItemTagsPreview.getTagsList());
                break;

            case FILE:
                ListItemFile listItemFile = (ListItemFile)listItem;
                // File rows handle their own click.
                listItemFile.onItemClicked();
                break;

            case ADD_FILE:
                pickPdfFile();
                break;

            // Other row types do nothing here.
            default:
                break;
        }
    }

    @Override
    public void onListItemAbstractViewFoldedChanged(boolean folded) {
        // Recorded so that the next rebuild and the saved state keep the user's fold choice.
        abstractFolded = folded;
    }

    @Override
    public void onDownloadFileRequested(DocumentFile documentFile) {
        // Requests from the adapter's file rows end here and go on to the presenter unchanged. The
        // four methods below do the same.
        presenter.onDownloadFileRequested(documentFile);
    }

    @Override
    public void onCancelDownloadRequested(DocumentFile documentFile) {
        presenter.onCancelDownloadRequested(documentFile);
    }

    @Override
    public void onOpenDocumentPdfInternally(DocumentFile documentFile) {
        presenter.onOpenDocumentPdfInternally(documentFile);
    }

    @Override
    public void onOpenDocumentPdfExternally(DocumentFile documentFile) {
        presenter.onOpenDocumentPdfExternally(documentFile);
    }

    @Override
    public void onDeleteFileRequested(DocumentFile documentFile) {
        presenter.onDeleteFileRequested(documentFile);
    }

    private void pickPdfFile() {
        // Let the user pick a PDF file to attach to the document
        final int SHOW_CHOOSER_REQUEST_ID = 4321;
        // Tracked before launching, so the event is counted even when no picker app is found.
        EvmetorApplication.getAnalyticsManager().trackFileAttached();
        try {
            Intent pickFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickFileIntent.setType("application/pdf");
            startActivityForResult(pickFileIntent, SHOW_CHOOSER_REQUEST_ID);
        } catch (ActivityNotFoundException e) {
            Crashlytics.getInstance().core.logException(e);
            // When no app can pick PDFs, the exception is logged and the user sees a toast instead
            // of a crash.
            Toast.makeText(activity, R.string.unable_to_find_compatible_app_to_handle_pdf, Toast.LENGTH_SHORT).show();
        }
    }

    private void editTags(List tagsList) {
        // The form fragment receives this fragment and the current tags, and it replaces the left
        // fragment with slide animations.
        final TagsFormFragment fragment = TagsFormFragment.newInstance(this, tagsList);
        activity.replaceLeftFragment(fragment, "tagEditFragmentTag",
            R.animator.slide_in_from_right, R.animator.slide_out_to_left,
            R.animator.slide_in_from_left, R.animator.slide_out_to_right);
    }
}

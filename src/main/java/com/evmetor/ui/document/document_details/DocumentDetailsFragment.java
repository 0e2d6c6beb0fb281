/*
 * Renders one document's details: type, title, authors, source, a year and volume line, abstract,
 * tags, identifiers, urls, attached files and the primary file. It forwards user actions to a
 * DocumentDetailsPresenterImpl. onCreate reads the Uri from the "documentId" argument and builds
 * the presenter, and onActivityCreated calls presenter.run(). The presenter sends data back
 * through setDocumentX and setDocumentIdentifierTypes. The root view starts invisible and is shown
 * on the first setDocumentX, which then fills each section from the DocumentX. File menus,
 * download views, the pdf picker and the delete dialog all lead back into presenter calls.
 */
package com.evmetor.ui.document.document_details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.evmetor.EvmetorApplication;
import com.evmetor.database.FilesTable;
import com.evmetor.R;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentFileList;
import com.evmetor.model.DocumentX;
import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.ui.document.document_form.TagsFormFragment;
import com.evmetor.util.PlatformUtils;
import com.evmetor.util.UIUtils;
import com.evmetor.widget.FileDownloadView;
import com.evmetor.widget.FoldableTextView;
import com.newrelic.agent.android.NewRelic;

import java.util.List;
import java.util.Map;

/**
 * The fragment is both the presenter's view and the listener for every FileDownloadView it binds,
 * so download actions arrive in the on*Clicked methods below.
 */
public class DocumentDetailsFragment extends DocumentActivity.DocumentFragment
        implements DocumentDetailsPresenter.DocumentDetailsView, FileDownloadView.OnDownloadActionsListener {

    public static final String FRAGMENT_TAG = DocumentDetailsFragment.class.getSimpleName();
    public Uri documentUri;
    public DocumentDetailsPresenter presenter;
    /**
     * Fetched from the application when the fragment is constructed and passed to the presenter in
     * onCreate.
     */
    public final RequestsFactoryEx requestsFactory = EvmetorApplication.getRequestsFactoryEx();

    /**
     * Found in onViewCreated and null before it, which onSaveInstanceState checks for.
     */
    public FoldableTextView abstractTextView;

    public static DocumentDetailsFragment createInstance(Uri documentUri) {
        DocumentDetailsFragment fragment = new DocumentDetailsFragment();

        Bundle args = new Bundle();
        args.putParcelable("documentId", documentUri);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Inflates one file row and appends it to parentView. bindFiles clears the parent first, so
     * rebinding does not stack duplicate rows. A file that is not downloadable gets no listeners
     * and no menu. Its download view is made INVISIBLE rather than GONE, so it keeps its space in
     * the row.
     */
    public final void addFileView(final DocumentFile file, ViewGroup parentView) {
        View fileView = LayoutInflater.from(getActivity())
                .inflate(R.layout.item_document_details_file, parentView, false);
        parentView.addView(fileView);

        TextView nameView = fileView.findViewById(R.id.docFileName);
        TextView sizeView = fileView.findViewById(R.id.docFileSize);
        nameView.setText(file.getPhysicalFileName());
        sizeView.setText(UIUtils.toHumanString(file.getFileSize()));

        final FileDownloadView downloadView = fileView.findViewById(R.id.downloadView);
        if (file.isDownloadable()) {
            downloadView.setVisibility(View.VISIBLE);
            // Tapping anywhere on the row acts like tapping the download view.
            fileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadView.callOnClick();
                }
            });

            View buttonView = fileView.findViewById(R.id.popUpMenuButton);

            final PopupMenu menu = new PopupMenu(fileView.getContext(),
                    fileView.findViewById(R.id.popUpMenuButton));

            // The download and clear items are recomputed from the file's state each time the menu
            // opens. Download shows only for PROGRESS_NOT_DOWNLOADED and clear only for
            // PROGRESS_DOWNLOADED. For any other state both are hidden, and delete stays as
            // inflated.
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuItem downloadFile = menu.getMenu().findItem(R.id.action_download_file_binary);
                    downloadFile.setVisible(file.getDownloadState().intValue() == FilesTable.PROGRESS_NOT_DOWNLOADED);

                    MenuItem clearFile = menu.getMenu().findItem(R.id.action_clear_file_binary);
                    clearFile.setVisible(file.getDownloadState().intValue() == FilesTable.PROGRESS_DOWNLOADED);

                    menu.show();
                }
            });

            // The menu is inflated once per row, before any tap can reach the listener above that
            // looks its items up.
            MenuInflater inflater = menu.getMenuInflater();
            inflater.inflate(R.menu.context_file_item, menu.getMenu());
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_download_file_binary:
                            presenter.onDownloadFileRequested(file);
                            return true;
                        case R.id.action_delete_file:
                            presenter.onDeleteFileRequested(file);
                            return true;
                        case R.id.action_clear_file_binary:
                            presenter.onClearFileBinaryFromDeviceRequested(file);
                            return true;

                        // Ids not handled here return false, so the popup does not treat the click
                        // as consumed.
                        default: return false;
                    }
                }
            });

            // The download view gets the file's current state, this fragment as listener and the
            // file itself; the on*Clicked callbacks below receive a DocumentFile and pass it to
            // the presenter.
            downloadView.populateFileDownloadView(file.getDownloadState());
            downloadView.setOnDownloadActionsListener(this);
            downloadView.setDocFile(file);
        }
        else {
            downloadView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds a row only when the document has a value for key, labelled with identifierTypes' entry
     * for that key. A tap opens the base url joined with the value when PlatformUtils knows a base
     * url for the key, and does nothing otherwise. For example, base url B and value V open the
     * address B followed by V.
     */
    public final void addIdentifierView(final DocumentX document, final Map<String, String> identifierTypes,
                                   ViewGroup parentView, final String key) {
        if (document.getIdentifiers().containsKey(key)) {
            String keyText = identifierTypes.get(key);
            final String valueText = document.getIdentifiers().get(key);

            View identifierView =
                    LayoutInflater.from(getActivity()).inflate(R.layout.item_document_details_identifier, parentView, false);

            parentView.addView(identifierView);

            identifierView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String baseUrl = PlatformUtils.getIdentifierBaseUrl(key);

                    if (baseUrl != null) {
                        PlatformUtils.openUrl(baseUrl + valueText, getActivity());
                    }
                }
            });

            TextView keyView = identifierView.findViewById(R.id.keyText);
            TextView valueView = identifierView.findViewById(R.id.valueText);
            keyView.setText(keyText);
            valueView.setText(valueText);
        }
    }

    /**
     * Appends a row showing the url as given; tapping it opens that same string through
     * PlatformUtils.
     */
    public final void addUrlView(ViewGroup parentView, final String url) {
        View urlView = LayoutInflater.from(getActivity()).inflate(R.layout.item_document_details_url, parentView, false);
        parentView.addView(urlView);

        TextView urlLabel = urlView.findViewById(R.id.urlText);
        urlLabel.setText(url);

        urlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlatformUtils.openUrl(url, getActivity());
            }
        });
    }

    /**
     * Asks any content picker for a pdf. The result returns to onActivityResult under request code
     * 4321, so the two values must stay equal. The attach event is logged before the attempt, so
     * it is counted even when no picker exists. In that case the exception is recorded and an
     * error toast is shown instead.
     */
    public final void launchFilePicker() {
        EvmetorApplication.getEventsLogger().logFileAttached();
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("application/pdf");
            startActivityForResult(i, 4321);
        } catch(ActivityNotFoundException ex) {
            NewRelic.recordHandledException(ex);
            showErrorMessage(R.string.error_no_file_picker_activity);
        }
    }

    /**
     * Swaps the tags form into the activity's left pane, with the same document Uri and the tags
     * bound at the time of the tap, and adds the change to the back stack.
     */
    public final void showTagsEditor(List<String> currentTags) {
        TagsFormFragment fragment = TagsFormFragment.newInstance(documentUri, currentTags);
        activity.replaceLeftFragment(fragment, "tagEditFragmentTag", true, DocumentActivity.SLIDE_ANIMS);
    }

    /**
     * A null or empty abstract hides the whole abstract group. Otherwise the fold state is read
     * from the "isAbstractViewFolded" argument written by onSaveInstanceState, and it is folded by
     * default on first display.
     */
    public final void bindAbstract(DocumentX document, View rootView) {
        View abstractViewGroup = rootView.findViewById(R.id.abstractViewGroup);

        String abstractText = document.getAbstract();
        if (!TextUtils.isEmpty(abstractText)) {
            abstractViewGroup.setVisibility(View.VISIBLE);

            abstractTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    abstractTextView.toggleFolded();
                }
            });

            abstractTextView.setText(abstractText);

            boolean isFolded = getArguments().getBoolean("isAbstractViewFolded", true);
            abstractTextView.setFolded(isFolded);
        } else{
            abstractViewGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the file rows on every call; removeAllViews stops repeated setDocumentX calls from
     * appending duplicates.
     */
    public final void bindFiles(DocumentX document, View rootView) {
        DocumentFileList files = document.getFiles();
        ViewGroup filesViewGroup = rootView.findViewById(R.id.filesUrlsList);

        filesViewGroup.removeAllViews();

        if (!files.isEmpty()) {
            for (DocumentFile file : files) {
                addFileView(file, filesViewGroup);
            }
        }
    }

    public final void bindDocumentInfo(DocumentX document, View rootView) {
        TextView titleLabel = rootView.findViewById(R.id.docTitle);
        TextView authorLabel = rootView.findViewById(R.id.docAuthor);
        TextView sourceLabel = rootView.findViewById(R.id.docSource);
        TextView yearAndVolumeLabel = rootView.findViewById(R.id.docYearAndVolume);
        View favoriteLabel = rootView.findViewById(R.id.favoriteImage);

        // The title is parsed as html, so markup inside it is rendered rather than shown as text.
        titleLabel.setText(Html.fromHtml(document.getTitle()));

        // An empty formatted string hides the author line instead of leaving an empty gap.
        String authorsString = UIUtils.formatAuthorsString(rootView.getResources(), document.getAuthors(), 8);
        if (!TextUtils.isEmpty(authorsString)) {
            authorLabel.setVisibility(View.VISIBLE);
            authorLabel.setText(authorsString);
        } else {
            authorLabel.setVisibility(View.GONE);
        }

        String sourceString = document.getSource();
        if(!TextUtils.isEmpty(sourceString)) {
            sourceLabel.setVisibility(View.VISIBLE);
            sourceLabel.setText(sourceString);
        } else {
            sourceLabel.setVisibility(View.GONE);
        }

        // SET YEAR AND VOLUME
        String volumeString = "";
        String issueString = "";
        String pagesString = "";
        String yearString = "";

        if(!TextUtils.isEmpty(document.getVolume())) {
            volumeString = "vol. " + document.getVolume();
        }

        if(!TextUtils.isEmpty(document.getIssue())) {
            issueString = "(" + document.getIssue() + ")";
        }

        if(!TextUtils.isEmpty(document.getPages())) {
            pagesString = "pp. " + document.getPages();
        }

        if(document.getYear() != null) {
            yearString = String.valueOf(document.getYear());
        }

        // Joins year, volume, issue and pages, adding a space after a part only when that part is
        // non-empty. For example, year Y, volume 3, no issue and pages 1-9 give "Y vol. 3 pp.
        // 1-9". When all four are empty the result is "" and the line is hidden below.
        String yearAndVolumeString = (!yearString.isEmpty() ? yearString + " " : yearString)
                + (!volumeString.isEmpty() ? volumeString + " " : volumeString)
                + (!issueString.isEmpty() ? issueString + " " : issueString)
                + pagesString;

        if (!TextUtils.isEmpty(yearAndVolumeString)) {
            yearAndVolumeLabel.setVisibility(View.VISIBLE);
            yearAndVolumeLabel.setText(yearAndVolumeString);
        } else {
            yearAndVolumeLabel.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE, so the star keeps its space whether or not the document is
        // starred.
        int favoriteVisibility = document.isStarred() ? View.VISIBLE : View.INVISIBLE;
        favoriteLabel.setVisibility(favoriteVisibility);
    }

    /**
     * toUpperCase is called directly on getTypeDescription's result, so that value must be
     * non-null here.
     */
    public final void bindType(DocumentX document, View rootView) {
        TextView typeLabel = rootView.findViewById(R.id.typeText);

        String value = document.getTypeDescription();
        typeLabel.setText(value.toUpperCase());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The presenter is created in onCreate, which runs before this callback, so it is ready
        // for run().
        presenter.run();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are dropped. Request 4321 comes from launchFilePicker, and its
        // content Uri is handed to the presenter to attach.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        switch (requestCode) {
            case 4321:
                presenter.attachFileToDocument(data.getData());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        documentUri = getArguments().getParcelable("documentId");
        // The Uri comes from the arguments set in createInstance, so the fragment must be created
        // through that method.
        presenter = new DocumentDetailsPresenterImpl(getActivity(), requestsFactory, this, getLoaderManager(), documentUri);
        // The activity field from the base fragment is registered as the presenter's listener.
        presenter.setListener(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_document_details, container, false);
    }

    @Override
    public void onDownloadCancelClicked(DocumentFile fileModel) {
        presenter.onCancelDownloadRequested(fileModel);
    }

    @Override
    public void onDownloadStartClicked(DocumentFile file) {
        presenter.onDownloadFileRequested(file);
    }

    @Override
    public void onOpenExternallyClicked(DocumentFile fileModel) {
        presenter.onOpenDocumentPdfExternally(fileModel);
    }

    @Override
    public void onOpenInternallyClicked(DocumentFile fileModel) {
        presenter.onOpenDocumentPdfInternally(fileModel);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // abstractTextView is null until onViewCreated runs, so no fold state is saved before
        // that. Kept in the arguments, where bindAbstract reads it after recreation.
        if (abstractTextView != null) {
            getArguments().putBoolean("isAbstractViewFolded", abstractTextView.isFolded());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        abstractTextView = view.findViewById(R.id.abstractPreviewText);
        // Stays invisible until setDocumentX supplies data, so the empty layout is not shown
        // first.
        view.setVisibility(View.INVISIBLE); // started invisible
    }

    /**
     * Loops over identifierTypes rather than the document's identifiers, so rows follow that map's
     * iteration order. Document identifiers whose key is absent from identifierTypes get no row.
     */
    public final void bindIdentifiers(DocumentX document, Map<String, String> identifierTypes, View rootView) {
        View identifiersViewGroup = rootView.findViewById(R.id.docIdentifiersViewGroup);

        if (document.getIdentifiers().isEmpty()) {
            identifiersViewGroup.setVisibility(View.GONE);
        } else {
            identifiersViewGroup.setVisibility(View.VISIBLE);

            ViewGroup identifiersList = rootView.findViewById(R.id.docIdentifiersList);
            identifiersList.removeAllViews();

            for(String key: identifierTypes.keySet()) {
                addIdentifierView(document, identifierTypes, identifiersList, key);
            }
        }
    }

    /**
     * Rebinding replaces the previous click listener, so repeated calls never launch the picker
     * twice.
     */
    public final void bindNewFileButton(View view) {
        view.findViewById(R.id.newFileLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchFilePicker();
            }
        });
    }

    /**
     * The primary file view is hidden when the file list reports no primary file; otherwise it is
     * wired like a file row's download view.
     */
    public final void bindPrimaryFile(DocumentX document, View rootView) {
        FileDownloadView primaryFileView = rootView.findViewById(R.id.primaryFileDownloadView);
        DocumentFile primaryDocumentFile = document.getFiles().getPrimaryDocumentFile();

        if (primaryDocumentFile == null) {
            primaryFileView.setVisibility(View.GONE);
        } else {
            primaryFileView.setVisibility(View.VISIBLE);
            primaryFileView.populateFileDownloadView(primaryDocumentFile.getDownloadState());
            primaryFileView.setOnDownloadActionsListener(this);
            primaryFileView.setDocFile(primaryDocumentFile);
        }
    }

    /**
     * The click handler captures this document, so the editor opens with the tags from the latest
     * bind.
     */
    public final void bindTags(final DocumentX document, View rootView) {
        TextView tagsLabel = rootView.findViewById(R.id.tagsPreviewText);
        String tagsString = UIUtils.formatTagsList(document.getTags());
        tagsLabel.setText(tagsString);

        tagsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> tags = document.getTags();
                showTagsEditor(tags);
            }
        });
    }

    /**
     * Does nothing when the view is not created yet or already destroyed, since getView() then
     * returns null.
     */
    @Override
    public void setDocumentIdentifierTypes(DocumentX document, Map<String, String> identifierTypes) {
        View rootView = getView();

        if (rootView != null) {
            bindIdentifiers(document, identifierTypes, rootView);
        }
    }

    /**
     * Does nothing without a view. Otherwise it shows the root and binds every section, then
     * invalidates the options menu so the activity rebuilds it for the new document.
     */
    @Override
    public void setDocumentX(DocumentX document) {
        View rootView = getView();

        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);

            bindType(document, rootView);
            bindDocumentInfo(document, rootView);
            bindAbstract(document, rootView);
            bindTags(document, rootView);
            bindFiles(document, rootView);
            bindUrls(document, rootView);
            bindNewFileButton(rootView);
            bindPrimaryFile(document, rootView);

            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * The dialog cannot be cancelled. Only OK reaches presenter.onDeleteFileConfirmed; Cancel just
     * closes the dialog.
     */
    @Override
    public void showDeleteFileConfirmationDialog(final DocumentFile file) {
        String title = getString(R.string.delete_file_dialog_title);
        String message = getString(R.string.delete_file_dialog_message);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.onDeleteFileConfirmed(file);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();

        dialog.show();
    }

    @Override
    public void showErrorMessage(int messageResId) {
        // Uses the activity field from the base fragment as the toast context.
        Toast.makeText(activity, messageResId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showFileDeletedMessage() {
        Toast.makeText(activity, R.string.delete_file_done, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the url group when the document has none; otherwise the list is cleared and rebuilt,
     * one row per url in list order.
     */
    public final void bindUrls(DocumentX document, View rootView) {
        View urlsViewGroup = rootView.findViewById(R.id.docUrlsViewGroup);

        if (document.getUrls().isEmpty()) {
            urlsViewGroup.setVisibility(View.GONE);
        } else {
            urlsViewGroup.setVisibility(View.VISIBLE);
            List<String> urls = document.getUrls();

            if (!urls.isEmpty()) {
                ViewGroup parent = rootView.findViewById(R.id.docUrlsList);
                parent.removeAllViews();
                for (String url : urls) {
                    addUrlView(parent, url);
                }
            }
        }
    }
}

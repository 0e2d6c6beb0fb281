/*
 * Hosts a document's details and notes as two pager pages and owns the document-level options
 * menu, dialogs and metadata state banner, delegating menu visibility and actions to a
 * DocumentDetailsAndNotesPresenter. createInstance stores the document Uri in the arguments;
 * onCreate builds the presenter from it, and onActivityCreated starts it with run(). When the
 * presenter reports a loaded document, the title is set and the menu is invalidated, so
 * onPrepareOptionsMenu asks the presenter again for each item's visibility. Presenter results come
 * back through the show methods, which switch the ViewFlipper between four metadata states or show
 * toasts and dialogs. The location picker returns its choice through onActivityResult, which
 * forwards it to the presenter.
 */
package com.evmetor.ui.document.document_details_and_note;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentX;
import com.evmetor.sdk.model.Folder;
import com.evmetor.sdk.model.Group;
import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.ui.document.document_details.DocumentDetailsFragment;
import com.evmetor.ui.document.document_note.DocumentNotesFragment;
import com.evmetor.ui.library_navigation.browserMode.BrowserMode;
import com.evmetor.ui.library_navigation.library_location_picker.LibraryLocationPickerDialogFragment;

public class DocumentDetailsAndNotesFragment extends DocumentActivity.DocumentFragment implements DocumentDetailsAndNotesPresenter.DocumentDetailsAndNotesView {
    public static final String FRAGMENT_TAG = DocumentDetailsAndNotesFragment.class.getSimpleName();
    /**
     * Argument key under which createInstance stores the document Uri; onCreate and both pager
     * pages read it back.
     */
    public static final String EXTRA_DOCUMENT_URI = "documentId";
    private DocumentDetailsAndNotesPresenter presenter;
    private ViewFlipper stateFlipper;
    private final RequestsFactoryEx requestsFactory = EvmetorApplication.getRequestsFactoryEx();

    /**
     * Fragment arguments survive fragment re-creation, so the Uri is passed through the Bundle
     * rather than a field.
     */
    public static DocumentDetailsAndNotesFragment createInstance(final Uri documentId) {
        final DocumentDetailsAndNotesFragment fragment = new DocumentDetailsAndNotesFragment();
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_DOCUMENT_URI, documentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        // run() is called only after onCreate has built the presenter; document results then
        // arrive through view callbacks such as onDocumentLoaded.
        presenter.run();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result of the location picker is handled. The chosen BrowserMode
        // arrives in the extra "resultBrowserMode".
        if (requestCode == LibraryLocationPickerDialogFragment.REQUEST_CODE &&
                Activity.RESULT_OK == resultCode) {
            // The picker is opened with this fragment as its target, which is why its result
            // reaches this method. The document's local id and group local id go to the presenter
            // together with the chosen mode's code and library context.
            BrowserMode browserMode = data.getParcelableExtra("resultBrowserMode");
            presenter.onAddDocumentTo(presenter.getDocumentX().getLocalId(),
                    presenter.getDocumentX().getGroupLocalId(),
                    browserMode.getCode(),
                    browserMode.getLibraryContext());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Uri documentUri = getArguments().getParcelable(EXTRA_DOCUMENT_URI);
        // The presenter needs the document Uri from the arguments set by createInstance, and it
        // receives the inherited activity as its listener.
        presenter = new DocumentDetailsAndNotesPresenterImpl(activity, documentUri, this, getLoaderManager(), requestsFactory);
        presenter.setListener(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_document_details, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ab_back); // back in document details view
        return inflater.inflate(R.layout.fragment_document_details_and_note, container, false);
    }

    @Override
    public void onDocumentLoaded(DocumentX document) {
        activity.getSupportActionBar().setTitle(document.getTitle());
        // Invalidating makes Android call onPrepareOptionsMenu again, so item visibility follows
        // the newly loaded document.
        activity.invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions are ignored while no document is loaded.
        if (presenter.getDocumentX() == null) return true;

        // The guard above also consumes the Up button while loading, so Up does nothing until the
        // document arrives. Each handled item returns true; any other id goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                presenter.onUp();
                return true;
            case R.id.action_mark_as_favorite:
                presenter.onFavouriteDocument(presenter.getDocumentX().getLocalId());
                return true;
            case R.id.action_mark_as_unfavorite:
                presenter.onUnfavouriteDocument(presenter.getDocumentX().getLocalId());
                return true;
            case R.id.action_restore_document:
                presenter.onRestoreDocument(presenter.getDocumentX().getLocalId());
                return true;
            case R.id.action_trash_document:
                presenter.onTrashDocument(presenter.getDocumentX().getLocalId());
                return true;
            case R.id.action_delete_document:
                confirmDeleteDocument();
                return true;
            case R.id.action_edit_doc:
                presenter.onEditDocumentClicked();
                return true;
            case R.id.action_share:
                shareDocument();
                return true;
            case R.id.action_email_pdf:
                emailDocumentPdf();
                return true;
            case R.id.add_to:
                showLocationPicker();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        DocumentX document = presenter.getDocumentX();
        // Without a document the items keep the visibility they were inflated with.
        // onDocumentLoaded invalidates the menu so this runs again later.
        if (document == null) {
            return;
        }

        menu.findItem(R.id.action_mark_as_favorite).setVisible(presenter.isFavoriteDocumentEnabled(document));
        menu.findItem(R.id.action_mark_as_unfavorite).setVisible(presenter.isUnfavoriteDocumentEnabled(document));
        menu.findItem(R.id.add_to).setVisible(presenter.isAddDocumentToEnabled(document));
        // Trash, restore and delete also depend on the document's group, which is passed alongside
        // the document.
        menu.findItem(R.id.action_trash_document).setVisible(presenter.isTrashDocumentEnabled(document, document.getGroup()));
        menu.findItem(R.id.action_restore_document).setVisible(presenter.isRestoreDocumentEnabled(document, document.getGroup()));
        menu.findItem(R.id.action_delete_document).setVisible(presenter.isDeleteDocumentEnabled(document, document.getGroup()));
        menu.findItem(R.id.action_edit_doc).setVisible(presenter.isEditDocumentEnabled(document));
        menu.findItem(R.id.action_share).setVisible(presenter.isShareDocumentEnabled(document));
        menu.findItem(R.id.action_email_pdf).setVisible(presenter.isEmailDocumentEnabled(document));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        stateFlipper = view.findViewById(R.id.metadataStateFlipper);
        // ViewAnimator hides non-displayed children as GONE. Turning off measure-all-children lets
        // the flipper size itself to the displayed state instead of the largest one.
        stateFlipper.setMeasureAllChildren(false);

        initPager(view);
    }

    @Override
    public void showAddToMyPublicationsConfirmationDialog(final long documentId) {
        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        // Inflated without a parent because AlertDialog attaches it; the reference is kept so the
        // click handler can read the checkbox.
        final View dialogView = layoutInflater.inflate(R.layout.dialog_add_doc_to_my_publications_confirmation, null);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.document_add_to_my_pub_confirm_dialog_title)
                .setMessage(R.string.document_add_to_my_pub_confirm_dialog_message)
                .setView(dialogView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checkbox is read at click time, so the flag reflects the state when
                        // the user agrees.
                        boolean dontAskAgain = ((CheckBox) dialogView.findViewById(R.id.dontAskMeAgainCheckBox)).isChecked();
                        presenter.onAddDocumentToMyPublicationsConfirmed(presenter.getDocumentX().getLocalId(), dontAskAgain);
                    }
                }).show();
    }

    @Override
    public void showCannotAddDocumentToGroupWithMissingFilesDialog() {
        // Presenter results can arrive after the fragment is detached. getActivity and getString
        // need an attached fragment, so the dialog is shown only while added.
        if (isAdded()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.cannot_add_to_group_title))
                    .setMessage(getString(R.string.cannot_add_to_group_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), null)
                    .show();
        }
    }

    @Override
    public void showDocumentAddedToFolder(Folder folder) {
        if (isAdded()) {
            // Wraps the folder name in bold and quotes for Html.fromHtml; for example, a folder
            // named Reading becomes <b>"Reading"</b> inside the formatted string.
            final String message = "<b>\"" + folder.name + "\"</b>";
            Toast.makeText(activity, Html.fromHtml(getString(R.string.document_added_to_folder, message)), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showDocumentAddedToGroup(Group group) {
        if (isAdded()) {
            final String message = "<b>\"" + group.name + "\"</b>";
            Toast.makeText(activity, Html.fromHtml(getString(R.string.document_added_to_group, message)), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showDocumentAddedToMyPublications() {
        if (isAdded()) {
            Toast.makeText(activity, getResources().getText(R.string.document_added_to_my_publications), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showMetadataConfirmedView() {
        // Child indices must match the flipper's layout order: 0 confirmed, 1 pending
        // confirmation, 2 extraction failed, 3 PDF link download failed.
        stateFlipper.setDisplayedChild(0);
    }

    @Override
    public void showMetadataExtractionFailedView(boolean canRetry) {
        stateFlipper.setDisplayedChild(2);
        // Buttons are looked up on the currently displayed child, and their listeners are set
        // again each time this state is shown, replacing the earlier ones.
        stateFlipper.getCurrentView().findViewById(R.id.metadataExtractionFailedEditBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onEditDocumentClicked();
            }
        });
        View retry = stateFlipper.getCurrentView().findViewById(R.id.metadataExtractionFailedRetryBtn);
        // Without a retry option the button is GONE, so it also takes no space.
        if (canRetry) {
            retry.setVisibility(View.VISIBLE);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onMetadataExtractionRequested();
                }
            });
        } else {
            retry.setVisibility(View.GONE);
        }
    }

    @Override
    public void showMetadataPendingToConfirmView() {
        stateFlipper.setDisplayedChild(1);
        // Both buttons of the pending state are wired on each show, and edit and confirm are
        // forwarded to the presenter.
        stateFlipper.getCurrentView().findViewById(R.id.metadataExtractedEditBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onEditDocumentClicked();
            }
        });
        stateFlipper.getCurrentView().findViewById(R.id.metadataExtractedConfirmBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onMetadataConfirmRequested();
            }
        });
    }

    @Override
    public void showPdfLinkDownloadFailedView(boolean canRetry) {
        stateFlipper.setDisplayedChild(3);
        // In this state the confirm button calls the same onMetadataConfirmRequested as the
        // pending state. Retry calls onMetadataExtractionRequested, as in the extraction-failed
        // state.
        stateFlipper.getCurrentView().findViewById(R.id.pdfDownloadFailedConfirmBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onMetadataConfirmRequested();
            }
        });
        View retry = stateFlipper.getCurrentView().findViewById(R.id.pdfDownloadFailedRetryBtn);
        if (canRetry) {
            retry.setVisibility(View.VISIBLE);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onMetadataExtractionRequested();
                }
            });
        } else {
            retry.setVisibility(View.GONE);
        }
    }

    private void initPager(View view) {
        // The child fragment manager keeps both pages nested in this fragment's lifecycle.
        DocumentPagerAdapter adapter = new DocumentPagerAdapter(getChildFragmentManager());
        ViewPager viewPager = view.findViewById(R.id.documentDetailsPager);
        viewPager.setAdapter(adapter);
    }

    private void showLocationPicker() {
        // Targets this fragment so the picker's result comes back to onActivityResult with its
        // REQUEST_CODE. The dialog itself is shown on the activity's fragment manager.
        LibraryLocationPickerDialogFragment dialog = LibraryLocationPickerDialogFragment.newInstanceForEdition(DocumentDetailsAndNotesFragment.this);
        dialog.show(getActivity().getSupportFragmentManager(), "DocumentTargetPickerDialogFragmentTag");
    }

    private void emailDocumentPdf() {
        presenter.onEmailDocumentPDF(presenter.getDocumentX());
    }

    private void shareDocument() {
        presenter.onShareDocumentClicked(presenter.getDocumentX());
    }

    private void confirmDeleteDocument() {
        // The title is formatted with the document title read when the dialog is built.
        final String title = activity.getString(R.string.delete_document_confirmation_title, presenter.getDocumentX().getTitle());
        final String message = activity.getString(R.string.delete_document_confirmation_message);

        // Not cancelable, so it closes only through delete or cancel. Delete reads the document id
        // at click time.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.delete_document, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        presenter.onDeleteDocument(presenter.getDocumentX().getLocalId());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Both pages are built from the same document Uri taken from this fragment's arguments.
     */
    private class DocumentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Titles are resolved when the adapter is created in onViewCreated, while the fragment is
         * attached. Their order matches getItem's positions.
         */
        private final String[] pageTitles = new String[]{
                getString(R.string.details),
                getString(R.string.notes)};
        /**
         * Must match the number of titles and of the positions that getItem handles.
         */
        private int pageCount = 2;

        public DocumentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return DocumentDetailsFragment.createInstance(getArguments().getParcelable(EXTRA_DOCUMENT_URI));
                case 1:
                    return DocumentNotesFragment.createInstance(getArguments().getParcelable(EXTRA_DOCUMENT_URI));
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position beyond the array would throw ArrayIndexOutOfBoundsException, but only 0
            // and 1 occur while getCount returns 2.
            return pageTitles[position];
        }
    }

}

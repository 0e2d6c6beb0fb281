/*
 * Shows one library location as a single scrolling list of folder rows followed by document rows,
 * and acts as the passive view for a DocumentListPresenter. Taps, the options menu, long-press
 * context menus, download buttons and dialog results are all turned into presenter calls. The
 * presenter pushes cursors, the title, loading state, toasts and confirmation dialogs back through
 * the DocumentsListView methods. The lifecycle order matters: onCreate builds the presenter and
 * adapters, onViewCreated attaches them to the RecyclerView, and onActivityCreated starts the
 * presenter. Dialogs opened here report back through onActivityResult, each under its own request
 * code.
 */
package com.evmetor.ui.library_navigation.document_list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentX;
import com.evmetor.sdk.model.Folder;
import com.evmetor.sdk.model.Group;
import com.evmetor.ui.library_navigation.adapter.DocumentsAdapter;
import com.evmetor.ui.library_navigation.adapter.FoldersAdapter;
import com.evmetor.ui.library_navigation.browserMode.BrowserMode;
import com.evmetor.ui.library_navigation.browserMode.LibraryContext;
import com.evmetor.ui.library_navigation.folder_operations.NewFolderNameDialogFragment;
import com.evmetor.ui.library_navigation.library_location_picker.LibraryLocationPickerDialogFragment;
import com.evmetor.widget.ContextMenuRecyclerView;
import com.evmetor.widget.FileDownloadView;
import com.evmetor.widget.LoadingContentView;

import me.mvdw.recyclerviewmergeadapter.adapter.RecyclerViewMergeAdapter;

/**
 * Fills three roles. It is the row click listener handed to both adapters, the view the presenter
 * drives, and the listener for the download and open buttons on document rows.
 */
public class DocumentsListFragment extends Fragment implements View.OnClickListener, DocumentListPresenter.DocumentsListView, FileDownloadView.OnDownloadActionsListener {

    /**
     * Holds the simple class name, "DocumentsListFragment", and is used as the prefix of the tag
     * built in getFragmentTag.
     */
    private static final String TAG = DocumentsListFragment.class.getSimpleName();

    private DocumentListPresenter presenter;
    private LoadingContentView loadingView;
    private DocumentsAdapter documentsAdapter;
    private FoldersAdapter foldersAdapter;
    private ContextMenuRecyclerView recyclerView;

    private RecyclerViewMergeAdapter<RecyclerView.Adapter> mergeAdapter;
    /**
     * Final, so it is assigned in the instance initializer below. This means every instance,
     * including one the system recreates through the no-argument constructor, has it before
     * onCreate hands it to the presenter.
     */
    private final RequestsFactoryEx requestsFactory;

    {
        requestsFactory = EvmetorApplication.getRequestsFactoryEx();
    }

    /**
     * The browser mode travels in the arguments bundle under "browserMode", the same key onCreate
     * reads. A fragment built with a plain constructor has no arguments, and onCreate would then
     * fail.
     */
    public static DocumentsListFragment createInstance(BrowserMode browserMode) {

        DocumentsListFragment fragment = new DocumentsListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("browserMode", browserMode);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Joins the class name and the context's string with a space, so a context whose toString is
     * "X" yields "DocumentsListFragment X". Two contexts get distinct tags only if their strings
     * differ.
     */
    public static String getFragmentTag(LibraryContext context) {
        return TAG + " " + context.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the arguments set by createInstance, because getArguments returns null for a
        // fragment created any other way.
        BrowserMode browserMode = getArguments().getParcelable("browserMode");
        presenter = new DocumentListPresenterImpl(getActivity(), this, getLoaderManager(), requestsFactory, browserMode);
        // This fragment must be nested inside a parent fragment that implements
        // DocumentListPresenterListener, or the cast throws. With no parent at all, null is
        // passed, since casting null succeeds.
        presenter.setDocumentListPresenterListener((DocumentListPresenter.DocumentListPresenterListener) getParentFragment());

        // Folders are added before documents, so folder rows take the first global positions. With
        // 3 folders, global position 4 maps to local position 1 of documentsAdapter.
        mergeAdapter = new RecyclerViewMergeAdapter<>();

        foldersAdapter = new FoldersAdapter(DocumentsListFragment.this);
        mergeAdapter.addAdapter(foldersAdapter);

        documentsAdapter = new DocumentsAdapter(true, this, this);
        mergeAdapter.addAdapter(documentsAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ab_back);

        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingView = view.findViewById(R.id.loadingContentView);
        // The loading view inflates the RecyclerView layout as its own content and returns it, so
        // the list is looked up inside that returned view rather than in the fragment's root.
        View contentView = loadingView.setContentView(R.layout.include_recyclerview);

        recyclerView = contentView.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(mergeAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // A long press on any row now reaches onCreateContextMenu, with the row's global position
        // carried in a RecyclerContextMenuInfo.
        registerForContextMenu(recyclerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);

        // Started only after the view exists, because presenter callbacks such as
        // showLoadingListItems and setDocuments use loadingView and the adapters.
        presenter.run();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case matches a dialog that was shown with this fragment as its target. Unknown
        // codes are ignored.
        switch (requestCode) {
            case SortOrderDialogFragment.REQUEST_CODE:

                // Only the sort result checks isAdded, so a sort order that arrives after the
                // fragment is detached is dropped.
                if (Activity.RESULT_OK == resultCode && isAdded()) {
                    SortOrder sortOrder = data.getExtras().getParcelable("data_sort_order");
                    presenter.setSortOrder(sortOrder);
                }
                break;

            case NewFolderNameDialogFragment.REQUEST_CODE_NEW:
                if (Activity.RESULT_OK == resultCode) {
                    String newFolderName = data.getStringExtra("folder_name");
                    // The new folder is created in the group the presenter currently shows.
                    presenter.createNewFolder(newFolderName, presenter.getLocalGroupId());
                }
                break;

            case NewFolderNameDialogFragment.REQUEST_CODE_EDIT:
                if (Activity.RESULT_OK == resultCode) {
                    String newFolderName = data.getStringExtra("folder_name");
                    // A missing extra gives -1, which is passed to the presenter unchanged.
                    long folderLocalId = data.getLongExtra("keyFolderLocalId", -1);
                    presenter.updatedFolder(newFolderName, folderLocalId);
                }
                break;

            case LibraryLocationPickerDialogFragment.REQUEST_CODE:
                if (Activity.RESULT_OK == resultCode) {
                    long docLocalId = data.getLongExtra("doc_local_id", -1);
                    long docGroupLocalId = data.getLongExtra("doc_group_local_id", -1);
                    // The picker returns the chosen destination as a BrowserMode. Its code and
                    // library context, together with the document ids that were put into the
                    // picker's arguments, go to onAddDocumentTo.
                    BrowserMode browserMode = data.getParcelableExtra("resultBrowserMode");
                    presenter.onAddDocumentTo(docLocalId, docGroupLocalId, browserMode.getCode(), browserMode.getLibraryContext());
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Returns NO_POSITION when the clicked view is no longer bound to an adapter item, for
        // example during a pending layout, and such clicks are ignored.
        int position = recyclerView.getChildAdapterPosition(v);
        if (RecyclerView.NO_POSITION != position) {
            openItemAt(position);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_document_list, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Each item's visibility is decided again whenever the menu is prepared, so the
        // presenter's current state is always what the user sees.
        super.onPrepareOptionsMenu(menu);

        //call the presenter to take a decision
        menu.findItem(R.id.action_add_document).setVisible(presenter.isAddNewDocumentEnabled());
        menu.findItem(R.id.action_new_folder).setVisible(presenter.isNewFolderEnabled());
        menu.findItem(R.id.action_sort).setVisible(presenter.isChangeSortOrderActive());
        menu.findItem(R.id.action_open_search).setVisible(presenter.isOpenSearchEnabled());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true. Anything unknown goes to the superclass so activity or parent
        // handlers can take it.
        switch (item.getItemId()) {
            case android.R.id.home:

                navigateUp();
                break;

            case R.id.action_add_document:

                createDocument();
                break;

            case R.id.action_new_folder:

                showNewFolderDialog();
                break;

            case R.id.action_sort:

                showSortOrderDialog();
                break;

            case R.id.action_open_search:

                openSearch();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        ContextMenuRecyclerView.RecyclerContextMenuInfo info =
                (ContextMenuRecyclerView.RecyclerContextMenuInfo) menuInfo;

        // Converts the global row position into the owning sub-adapter and the item's position
        // inside it, for the same split described for the folder and document rows.
        RecyclerViewMergeAdapter<RecyclerView.Adapter>.LocalAdapter localAdapter =
                mergeAdapter.getAdapterOffsetForItem(info.position);

        RecyclerView.Adapter adapter = localAdapter.mAdapter;
        final int localPosition = localAdapter.mLocalPosition;

        // Identity comparison picks the branch. A row from any other adapter would get no menu.
        if (documentsAdapter == adapter) {
            DocumentsAdapter.ListItem item = documentsAdapter.getItem(localPosition);
            inflateDocumentContextMenu(menu, item);
        } else if (foldersAdapter == adapter) {
            FoldersAdapter.ListItem item = foldersAdapter.getItem(localPosition);
            inflateFolderContextMenu(menu, item);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) menuItem.getMenuInfo();
        RecyclerViewMergeAdapter<RecyclerView.Adapter>.LocalAdapter localAdapter =
                mergeAdapter.getAdapterOffsetForItem(info.position);

        RecyclerView.Adapter adapter = localAdapter.mAdapter;

        // Chooses documents, then folders, and falls back to the superclass when the row belongs
        // to neither adapter.
        return (documentsAdapter == adapter)
                ? dispatchDocumentContextItem(menuItem, documentsAdapter.getItem(localAdapter.mLocalPosition))
                : (foldersAdapter == adapter)
                ? dispatchFolderContextItem(menuItem, foldersAdapter.getItem(localAdapter.mLocalPosition))
                : super.onContextItemSelected(menuItem);

    }

    /**
     * Shared by row clicks. It resolves the merged position the same way the context menu does,
     * then opens either a document or a folder.
     */
    private void openItemAt(int position) {
        RecyclerViewMergeAdapter<RecyclerView.Adapter>.LocalAdapter localAdapter =
                mergeAdapter.getAdapterOffsetForItem(position);

        RecyclerView.Adapter adapter = localAdapter.mAdapter;
        int localPosition = localAdapter.mLocalPosition;

        if (documentsAdapter == adapter) {

            openDocument(documentsAdapter.getItem(localPosition));

        } else if (foldersAdapter == adapter) {

            openFolder(foldersAdapter.getItem(localPosition));
        }
    }

    private void inflateDocumentContextMenu(ContextMenu menu, DocumentsAdapter.ListItem item) {

        // Only document rows get a menu; other types add nothing.
        switch (item.getItemType()) {

            case DocumentsAdapter.DocumentItem.TYPE: {
                DocumentX docX = ((DocumentsAdapter.DocumentItem) item).docX;

                getActivity().getMenuInflater().inflate(R.menu.context_document_item, menu);
                // Every item is first inflated, then shown or hidden by a presenter check. Read
                // state, trash, restore and delete also depend on the presenter's current group.
                menu.findItem(R.id.action_mark_as_favorite).setVisible(presenter.isFavoriteDocumentEnabled(docX));
                menu.findItem(R.id.action_mark_as_unfavorite).setVisible(presenter.isUnfavoriteDocumentEnabled(docX));
                menu.findItem(R.id.action_mark_as_read).setVisible(presenter.isMarkAsReadDocumentEnabled(docX, presenter.getGroup()));
                menu.findItem(R.id.action_mark_as_unread).setVisible(presenter.isMarkAsUnreadDocumentEnabled(docX, presenter.getGroup()));
                menu.findItem(R.id.add_to).setVisible(presenter.isAddDocumentToEnabled(docX));
                menu.findItem(R.id.action_trash_document).setVisible(presenter.isTrashDocumentEnabled(docX, presenter.getGroup()));
                menu.findItem(R.id.action_restore_document).setVisible(presenter.isRestoreDocumentEnabled(docX, presenter.getGroup()));
                menu.findItem(R.id.action_delete_document).setVisible(presenter.isDeleteDocumentEnabled(docX, presenter.getGroup()));
                menu.findItem(R.id.action_share).setVisible(presenter.isShareDocumentEnabled(docX));
                menu.findItem(R.id.action_email_pdf).setVisible(presenter.isEmailDocumentEnabled(docX));
                // This check takes no document, so removing from a folder depends only on where
                // the list is.
                menu.findItem(R.id.action_remove_from_folder).setVisible(presenter.isRemoveDocumentFromFolderEnabled());

            }
            break;
        }
    }

    /**
     * Folder rows get the whole folder menu, with no per-item visibility checks.
     */
    private void inflateFolderContextMenu(ContextMenu menu, FoldersAdapter.ListItem item) {

        switch (item.getItemType()) {
            case FoldersAdapter.FolderItem.TYPE:

                getActivity().getMenuInflater().inflate(R.menu.context_folder_item, menu);
                break;
        }
    }

    /**
     * Returns false for non-document rows, so Android keeps dispatching the selection to other
     * handlers.
     */
    private boolean dispatchDocumentContextItem(MenuItem menuItem, DocumentsAdapter.ListItem item) {

        boolean result;

        switch (item.getItemType()) {

            case DocumentsAdapter.DocumentItem.TYPE:

                result = onDocsContextItemSelected(menuItem, (DocumentsAdapter.DocumentItem) item);
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Works the same way as the document dispatch, but for folder rows only.
     */
    private boolean dispatchFolderContextItem(MenuItem menuItem, FoldersAdapter.ListItem item) {

        boolean result;

        switch (item.getItemType()) {

            case FoldersAdapter.FolderItem.TYPE:

                result = onFolderContextItemSelected(menuItem, (FoldersAdapter.FolderItem) item);
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * The result starts as true, and only unknown item ids fall through to the superclass's
     * answer.
     */
    public boolean onDocsContextItemSelected(final MenuItem menuItem, DocumentsAdapter.DocumentItem documentItem) {

        boolean result = true;

        final DocumentX docX = documentItem.docX;

        switch (menuItem.getItemId()) {

            case R.id.action_mark_as_favorite:

                presenter.onFavouriteDocument(docX.getLocalId());
                break;

            case R.id.action_mark_as_unfavorite:

                presenter.onUnfavouriteDocument(docX.getLocalId());
                break;

            case R.id.action_mark_as_read:

                presenter.onMarkAsReadDocument(docX.getLocalId());
                break;

            case R.id.action_mark_as_unread:

                presenter.onMarkAsUnreadDocument(docX.getLocalId());
                break;

            case R.id.add_to:

                // Adding a document elsewhere is a two-step flow. The picker dialog opens here,
                // and the move itself happens when its result comes back in onActivityResult.
                showDocumentTargetPicker(docX.getLocalId(), docX.getGroupLocalId());
                break;

            case R.id.action_share:

                presenter.onShareDocumentClicked(docX);
                break;

            case R.id.action_email_pdf:

                presenter.onEmailDocumentPDF(docX);
                break;

            case R.id.action_remove_from_folder:

                presenter.onRemoveDocumentFromFolder(docX);
                break;

            case R.id.action_trash_document:

                presenter.onTrashDocument(docX.getLocalId());
                break;

            case R.id.action_restore_document:

                presenter.onRestoreDocument(docX.getLocalId());
                break;

            case R.id.action_delete_document:

                // Permanent deletion goes through a confirmation dialog, while trash and restore
                // act at once.
                confirmDeleteDocument(docX);
                break;

            default:
                result = super.onContextItemSelected(menuItem);
                break;
        }

        return result;
    }

    public boolean onFolderContextItemSelected(MenuItem menuItem, FoldersAdapter.FolderItem folderItem) {

        boolean result = true;

        switch (menuItem.getItemId()) {

            case R.id.action_edit_folder:

                // The edit branch of onActivityResult reads the folder id back under
                // "keyFolderLocalId" and renames that folder.
                long folderLocalId = folderItem.folderLocalId;
                String name = folderItem.folderName;
                showEditFolderDialog(name, folderLocalId);
                break;

            case R.id.action_delete_folder:

                confirmDeleteFolder(folderItem.folderLocalId, folderItem.folderName);
                break;

            default:
                result = super.onContextItemSelected(menuItem);
                break;
        }

        return result;
    }

    private void confirmDeleteDocument(final DocumentX document) {

        // The document's title is formatted into the dialog title.
        String title = getActivity().getString(R.string.delete_document_confirmation_title, document.getTitle());
        String message = getActivity().getString(R.string.delete_document_confirmation_message);

        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The document is deleted only from the positive button. setCancelable(false)
                // stops the back key and outside touches from closing the dialog without a choice.
                presenter.onDeleteDocument(document.getLocalId());
            }
        };

        DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, cancelClickListener)
                .create()
                .show();
    }

    /**
     * Asks the user to confirm that a folder with the given name should be deleted
     *
     * @param folderName folder name
     */
    private void confirmDeleteFolder(final long folderLocalId, String folderName) {

        // Works like the document confirmation: the folder name is placed in the title, and the
        // dialog cannot be dismissed without pressing a button.
        String title = getActivity().getString(R.string.delete_folder_confirmation_title, folderName);
        String message = getActivity().getString(R.string.delete_folder_confirmation_message);

        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs only when the user confirms, and passes the folder id captured when the
                // dialog was built.
                presenter.onFolderDeleteClicked(folderLocalId);
            }
        };

        DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, cancelClickListener)
                .create()
                .show();
    }

    /**
     * Presents a dialog to edit the name of a folder
     */
    private void showEditFolderDialog(String folderName, Long folderLocalId) {

        // Passes 0L as the group argument along with the folder's id and name. This fragment is
        // the target, and the edit result comes back through onActivityResult.
        NewFolderNameDialogFragment.newInstance(this, 0L, folderLocalId, folderName)
                .show(getFragmentManager(), NewFolderNameDialogFragment.FRAGMENT_TAG);
    }


    /**
     * Navigates up a level in the library hierarchy
     */
    private void navigateUp() {
        presenter.onUp();
    }

    /**
     * Displays the sort order dialog to choose the document list order
     */
    private void showSortOrderDialog() {

        // Passes the active order and whether read/unread sorting is allowed, so the dialog can
        // offer only the valid choices.
        SortOrderDialogFragment sortOrderFragment = SortOrderDialogFragment
                .newInstance(presenter.getActiveSortOrder(), presenter.isSortByReadUnreadEnabled());

        // Routes the chosen order back to onActivityResult under
        // SortOrderDialogFragment.REQUEST_CODE as a "data_sort_order" extra.
        sortOrderFragment.setTargetFragment(this, SortOrderDialogFragment.REQUEST_CODE);

        // Shown on the fragment manager that holds this fragment, as the folder dialogs are: a
        // target fragment must belong to the dialog's own manager.
        FragmentManager manager = getFragmentManager();
        sortOrderFragment.show(manager, "sortOrderFragmentTag");
    }

    /**
     * Launches the search interface
     */
    private void openSearch() {
        presenter.onOpenSearchClicked();
    }


    private void createDocument() {
        presenter.onCreateDocumentClicked();
    }

    private void showNewFolderDialog() {

        // Passes the current group and folder ids with a null name. The result arrives under
        // REQUEST_CODE_NEW, and the folder is then created in the presenter's current group.
        NewFolderNameDialogFragment.newInstance(this, presenter.getLocalGroupId(), presenter.getLocalFolderId(), null)
                .show(getFragmentManager(), NewFolderNameDialogFragment.FRAGMENT_TAG);
    }

    private void showDocumentTargetPicker(long docLocalId, long docGroupLocalId) {
        // The picker's arguments bundle must already exist, because the document ids are added to
        // it after construction.
        LibraryLocationPickerDialogFragment dialog = LibraryLocationPickerDialogFragment.newInstanceForEdition(this);
        // These argument keys are the same ones read back in the location picker's case of onActivityResult.
        dialog.getArguments().putLong("doc_local_id", docLocalId);
        dialog.getArguments().putLong("doc_group_local_id", docGroupLocalId);

        dialog.show(getFragmentManager(), "DocumentTargetPickerDialogFragmentTag");
    }

    private void openDocument(DocumentsAdapter.ListItem item) {

        // A null item is ignored rather than passed on to the presenter.
        if (item == null) {
            return;
        }

        // Only real document rows open. Other item types fall through the switch and nothing
        // happens.
        switch (item.getItemType()) {

            case DocumentsAdapter.DocumentItem.TYPE:
                DocumentX document = ((DocumentsAdapter.DocumentItem) item).docX;
                presenter.onDocumentClicked(document);
                break;
        }
    }

    private void openFolder(FoldersAdapter.ListItem item) {

        if (item == null) {
            return;
        }

        switch (item.getItemType()) {

            case FoldersAdapter.FolderItem.TYPE:
                // Only the folder's local id is sent; the presenter decides how to open it.
                presenter.onFolderClicked(((FoldersAdapter.FolderItem) item).folderLocalId);
                break;
        }
    }


    @Override
    public void onDownloadStartClicked(DocumentFile documentFile) {
        // The four download callbacks come from the file views on document rows and pass the
        // DocumentFile to the presenter unchanged.
        presenter.onStartDownloadFileRequested(documentFile);
    }

    @Override
    public void onDownloadCancelClicked(DocumentFile documentFile) {
        presenter.onCancelDownloadFileRequested(documentFile);
    }

    @Override
    public void onOpenInternallyClicked(DocumentFile documentFile) {
        presenter.onOpenPdfInternallyClicked(documentFile);
    }

    @Override
    public void onOpenExternallyClicked(DocumentFile documentFile) {
        presenter.onOpenPdfExternallyClicked(documentFile);
    }

    @Override
    public void setTitle(String title) {
        // The presenter may call this while the fragment is detached, when getActivity would be
        // null, so the title is set only while the fragment is added.
        if (isAdded()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void showLoadingListItems() {
        loadingView.showLoadingContent();
    }

    @Override
    public void showAllItemsLoaded() {

        // Counts folders and documents together. With 0 of each the empty message is shown; with 1
        // folder and 0 documents the list is shown.
        if (mergeAdapter.getItemCount() > 0) {
            loadingView.showContentView();
        } else {
            loadingView.showMessageView(R.string.empty);
        }
    }

    @Override
    public void setDocuments(Cursor docsCursor) {
        // The cursor goes to the documents adapter, which turns its rows into list items.
        documentsAdapter.setDocumentsWithFileCursor(docsCursor);
    }

    @Override
    public void setFolders(Cursor foldersCursor) {
        // The folder cursor goes to its own adapter. The merge adapter puts these rows ahead of
        // the documents.
        foldersAdapter.setCursor(foldersCursor);
    }

    @Override
    public void showFolderCreated() {

    }

    @Override
    public void showFolderDeleted() {

    }

    @Override
    public void showAddToMyPublicationsConfirmationDialog(final long documentId) {

        // Inflated with no parent, because it only serves as the dialog's custom view holding the
        // "don't ask me again" checkbox.
        final View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_doc_to_my_publications_confirmation, null);

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.document_add_to_my_pub_confirm_dialog_title)
                .setMessage(R.string.document_add_to_my_pub_confirm_dialog_message)
                .setView(layout)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checkbox is read when Agree is pressed, so the presenter gets its
                        // final state along with the document id.
                        presenter.onAddDocumentToMyPublicationsConfirmed(documentId, ((CheckBox) layout.findViewById(R.id.dontAskMeAgainCheckBox)).isChecked());
                    }
                })
                .show();
    }

    @Override
    public void showDocumentAddedToMyPublications() {
        Toast.makeText(getActivity(), getResources().getText(R.string.document_added_to_my_publications), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showDocumentAddedToFolder(Folder folder) {
        // The folder name is wrapped in quotes and bold tags before formatting, so for a folder
        // named Reports the string receives <b>"Reports"</b> and Html.fromHtml shows it in bold.
        String formatedText = getString(R.string.document_added_to_folder, "<b>\"" + folder.name + "\"</b>");
        Toast.makeText(getActivity(), Html.fromHtml(formatedText), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showDocumentAddedToGroup(Group group) {
        // Builds the text the same way as the folder toast, but uses the group's name.
        String formatedText = getString(R.string.document_added_to_group, "<b>\"" + group.name + "\"</b>");
        Toast.makeText(getActivity(), Html.fromHtml(formatedText), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showCannotAddDocumentToGroupWithMissingFilesDialog() {
        // The dialog can only be closed with the OK button, and its null listener just dismisses
        // it without calling the presenter.
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.cannot_add_to_group_title))
                .setMessage(getString(R.string.cannot_add_to_group_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), null)
                .show();
    }
}

/*
 * Shows tags, folders and documents in one ListView by stacking three adapters into a
 * MergeAdapter, and passes every user action to a DocumentListPresenter built in onCreate from the
 * fragment arguments. The presenter reports back through the DocumentListView methods:
 * onLoadingListItems, then the per-source on*Loaded calls that swap adapter cursors, then
 * onListItemsLoaded to choose the ViewAnimator child. Clicks and context menus first find which
 * sub-adapter owns the flattened position, then act by item type. The search query is kept across
 * recreation under "searchQueryString", and sort-order and new-folder choices come back through
 * onActivityResult. The presenter is created in onCreate, the adapters in onCreateView, and
 * presenter.run is called in onActivityCreated, so the presenter's callbacks into the adapters
 * come after the adapters exist.
 */
package com.evmetor.ui.document_list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.commonsware.cwac.merge.MergeAdapter;
import com.evmetor.R;
import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentX;
import com.evmetor.ui.EvmetorFragment;
import com.evmetor.ui.NewFolderNameDialogFragment;
import com.evmetor.ui.adapter.DocumentsAdapter;
import com.evmetor.ui.adapter.FoldersAdapter;
import com.evmetor.ui.adapter.TagsAdapter;
import com.evmetor.ui.document_list.listMode.DocumentListMode;

import unnamed.DeleteDocumentCancelListener;
import unnamed.DeleteDocumentConfirmListener;
import unnamed.DeleteFolderCancelListener;
import unnamed.DeleteFolderConfirmListener;
import unnamed.SearchExpandListener;
import unnamed.SearchQueryListener;

/**
 * Also acts as the DocumentsAdapter listener, so file download and PDF-open requests from document
 * rows arrive here and go on to the presenter.
 */
public class DocumentsListFragment extends EvmetorFragment implements AdapterView.OnItemClickListener,
        DocumentsAdapter.DocumentsAdapterListener, DocumentListView {

    public static final String FRAGMENT_TAG = DocumentsListFragment.class.getSimpleName();

    private TextView statusText;
    /**
     * Created in onCreate and used by almost every handler below; it stays null until onCreate has
     * run.
     */
    private DocumentListPresenter presenter;
    private ViewAnimator viewAnimator;
    private ListView listView;
    private DocumentsAdapter documentsAdapter;
    private FoldersAdapter foldersAdapter;
    private TagsAdapter tagsAdapter;
    /**
     * Flattens the three adapters into one position space in the order they are added in
     * onCreateView.
     */
    private MergeAdapter mergeAdapter;

    // Used by the dialog and search listeners.
    public static DocumentListPresenter getPresenter(DocumentsListFragment fragment) {
        // Static so listener classes can reach the private field; it returns null if called before
        // onCreate.
        return fragment.presenter;
    }

    public static void setSearchText(DocumentsListFragment fragment, String queryText) {
        // Goes through applySearchText, which ignores the call when the fragment is not added.
        fragment.applySearchText(queryText);
    }

    /**
     * Both values go into the arguments Bundle because the framework rebuilds fragments through
     * the no-argument constructor and restores only the arguments.
     */
    public static DocumentsListFragment createInstance(boolean isSearchActive, DocumentListMode documentListMode) {
        DocumentsListFragment documentsListFragment = new DocumentsListFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("documentListMode", documentListMode);
        arguments.putBoolean("isSearchActive", isSearchActive);
        documentsListFragment.setArguments(arguments);
        return documentsListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // These keys must match the ones written in createInstance.
        DocumentListMode documentListMode = arguments.getParcelable("documentListMode");
        boolean isSearchActive = arguments.getBoolean("isSearchActive");
        // The presenter gets this fragment as its DocumentListView and the fragment's loader
        // manager for its queries.
        presenter = new DocumentListPresenterImpl(activity, this, isSearchActive, getLoaderManager(), documentListMode);
        presenter.setListener(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity's action bar is expected to exist here; getSupportActionBar() returning
        // null would throw.
        activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);

        documentsAdapter = new DocumentsAdapter(activity);
        documentsAdapter.setListener(this);

        foldersAdapter = new FoldersAdapter(activity);

        tagsAdapter = new TagsAdapter(activity);

        // Adding order fixes the positions: with 2 tags and 3 folders, positions 0–1 are tags, 2–4
        // folders, and position 5 is the first document row.
        mergeAdapter = new MergeAdapter();
        mergeAdapter.addAdapter(tagsAdapter);
        mergeAdapter.addAdapter(foldersAdapter);
        mergeAdapter.addAdapter(documentsAdapter);

        View view = inflater.inflate(R.layout.fragment_document_list, container, false);

        statusText = (TextView) view.findViewById(R.id.document_list_status);
        // The starting text depends only on whether the fragment was created in search mode;
        // applySearchText changes it later.
        statusText.setText(presenter.isSearchActive() ? R.string.no_results_text : R.string.no_documents_text);

        viewAnimator = (ViewAnimator) view.findViewById(R.id.document_list_document_animator);
        listView = (ListView) view.findViewById(R.id.document_list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mergeAdapter);

        // Lets a long press on a row call onCreateContextMenu below.
        registerForContextMenu(listView);

        // The key is present only when onSaveInstanceState found a non-null query, so a fresh
        // start leaves the presenter's query as it is.
        if (savedInstanceState != null && savedInstanceState.containsKey("searchQueryString")) {
            String searchQuery = savedInstanceState.getString("searchQueryString");
            presenter.setSearchQuery(searchQuery);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turning on the options menu before run means the menu can be prepared against the
        // presenter's state.
        setHasOptionsMenu(true);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null query is saved; a null query writes nothing, so no query is restored.
        CharSequence query = presenter.getSearchQuery();
        if (query != null) {
            outState.putString("searchQueryString", query.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case SortOrderDialogFragment.REQUEST_CODE:

                // The isAdded check drops a result that arrives after the fragment has been
                // detached.
                if (Activity.RESULT_OK == resultCode && isAdded()) {
                    Bundle extras = data.getExtras();
                    // Reads the SortOrder that SortOrderDialogFragment put into the Intent under
                    // the same key.
                    SortOrder sortOrder = extras.getParcelable(SortOrderDialogFragment.DATA_SORT_ORDER_KEY);
                    presenter.setSortOrder(sortOrder);
                }
                break;

            // The result for this request code carries the chosen name in the "folder_name" extra,
            // which goes to the presenter to create the folder.
            case 15736117:
                if (Activity.RESULT_OK == resultCode) {
                    presenter.createNewFolder(data.getStringExtra("folder_name"));
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenuWhenActive(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_content_documents, menu);
    }


    @Override
    protected void onPrepareOptionsMenuWhenActive(Menu menu) {
        super.onPrepareOptionsMenuWhenActive(menu);

        // In search mode every ordinary action is hidden and only the search view item shows;
        // outside search mode each action also needs its own presenter flag.
        menu.findItem(R.id.action_view).setVisible(!presenter.isSearchActive());

        menu.findItem(R.id.menu_add_documents).
            setVisible(!presenter.isSearchActive() && presenter.isAddDocumentEnable());

        menu.findItem(R.id.menu_new_folder).
            setVisible(!presenter.isSearchActive() && presenter.isNewFolderEnable());

        menu.findItem(R.id.menu_sort_order).
            setVisible(!presenter.isSearchActive() && presenter.isChangeSortOrderActive());

        menu.findItem(R.id.menu_search).
            setVisible(!presenter.isSearchActive() && presenter.isOpenSearchEnabled());

        menu.findItem(R.id.action_search_view).setVisible(presenter.isSearchActive());

        // Runs on every menu preparation while search is active, so the listeners and query are
        // set again after each invalidateOptionsMenu.
        if (presenter.isSearchActive()) {
            setupSearchView(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelectedWhenActive(MenuItem item) {
        boolean eventConsumed;
        switch (item.getItemId()) {
            case android.R.id.home:
                navigateUp();
                eventConsumed = true;
                break;
            case R.id.menu_sort_order:
                showSortOrderDialog();
                eventConsumed = true;
                break;
            case R.id.menu_search:
                openSearch();
                eventConsumed = true;
                break;
            case R.id.menu_add_documents:
                addDocument();
                eventConsumed = true;
                break;
            case R.id.menu_new_folder:
                showNewFolderDialog();
                eventConsumed = true;
                break;
            default:
                // Ids not handled here go to the base class, which decides whether the event is
                // consumed.
                eventConsumed = super.onOptionsItemSelectedWhenActive(item);
        }


        return eventConsumed;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.document_list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // getAdapter maps the flattened position back to the owning sub-adapter, and the ==
            // comparisons below check which instance it is.
            ListAdapter associatedAdapter =  mergeAdapter.getAdapter(info.position);

            if(documentsAdapter == associatedAdapter) {
                // getItem on the merge adapter returns the sub-adapter's own item, so it is cast
                // to that adapter's ListItem type.
                DocumentsAdapter.ListItem listItem = (DocumentsAdapter.ListItem) mergeAdapter.getItem(info.position);

                populateDocumentContextMenu(menu, listItem);

            } else if(foldersAdapter == associatedAdapter) {

                FoldersAdapter.ListItem listItem = (FoldersAdapter.ListItem) mergeAdapter.getItem(info.position);

                // Tag rows match neither branch and get no menu entries.
                populateFolderContextMenu(menu, listItem);
            }
        }
    }

    private void populateDocumentContextMenu(ContextMenu menu, DocumentsAdapter.ListItem listItem) {
        switch (listItem.getItemType()) {
            // Only item type 1 is treated as a document row and given menu entries; other item
            // types leave the menu empty.
            case 1:
                DocumentX document = ((DocumentsAdapter.DocumentItem) listItem).docX;

                getActivity().getMenuInflater().inflate(R.menu.context_menu_content_documents, menu);

                // The presenter decides each entry's visibility for this particular document.
                menu.findItem(R.id.menu_mark_as_favorite).setVisible(presenter.isFavoriteDocumentEnable(document));
                menu.findItem(R.id.menu_remove_from_favorites).setVisible(presenter.isUnfavoriteDocumentEnable(document));

                menu.findItem(R.id.menu_trash_document).setVisible(presenter.isTrashDocumentEnabled(document));
                menu.findItem(R.id.menu_restore_document).setVisible(presenter.isRestoreDocumentEnabled(document));
                menu.findItem(R.id.menu_delete_document).setVisible(presenter.isDeleteDocumentEnabled(document));

                menu.findItem(R.id.menu_share_document).setVisible(presenter.isShareDocumentEnabled(document));
                menu.findItem(R.id.menu_email_document).setVisible(presenter.isEmailDocumentEnabled(document));
                // This entry depends only on presenter state, not on the selected document.
                menu.findItem(R.id.menu_remove_from_folder).setVisible(presenter.isRemoveDocumentFromFolderEnabled());
                break;
        }
    }

    private void populateFolderContextMenu(ContextMenu menu, FoldersAdapter.ListItem listItem) {
        switch (listItem.getItemType()) {
            case 1:
                getActivity().getMenuInflater().inflate(R.menu.context_menu_content_folders, menu);
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Stays false when the pressed row belongs to the tags adapter.
        boolean eventConsumed = false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int adapterPosition = info.position;
        ListAdapter associatedAdapter = mergeAdapter.getAdapter(adapterPosition);

        if(documentsAdapter == associatedAdapter) {
            eventConsumed = onDocsContextItemSelected(item);
        } else if(foldersAdapter == associatedAdapter) {
            eventConsumed = onFolderContextItemSelected(item);
        }
        return eventConsumed;
    }

    public boolean onDocsContextItemSelected(MenuItem item) {

        boolean eventConsumed;
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // listView uses the merge adapter, so the same flattened position gives the same item; the
        // cast to DocumentItem relies on menus being built only for type-1 document rows.
        final DocumentsAdapter.DocumentItem listItem = (DocumentsAdapter.DocumentItem) listView.getItemAtPosition(menuInfo.position);

        DocumentX selectedDocX = listItem.docX;

        switch (item.getItemId()) {
            case R.id.menu_mark_as_favorite:
                // Favorite, trash and restore pass only the local id; share, email and
                // remove-from-folder pass the whole DocumentX.
                presenter.onFavoriteChanged(selectedDocX.getLocalId(), true);
                eventConsumed = true;
                break;

            case R.id.menu_remove_from_favorites:
                presenter.onFavoriteChanged(selectedDocX.getLocalId(), false);
                eventConsumed = true;
                break;

            case R.id.menu_share_document:
                presenter.onShareDocumentClicked(selectedDocX);
                eventConsumed = true;
                break;

            case R.id.menu_email_document:
                presenter.onEmailDocumentClicked(selectedDocX);
                eventConsumed = true;
                break;

            case R.id.menu_remove_from_folder:
                presenter.onRemoveDocumentFromFolder(selectedDocX);
                eventConsumed = true;
                break;

            case R.id.menu_trash_document:
                presenter.onDocumentTrashClicked(selectedDocX.getLocalId());
                eventConsumed = true;
                break;

            case R.id.menu_restore_document:
                presenter.onDocumentRestoreClicked(selectedDocX.getLocalId());
                eventConsumed = true;
                break;

            case R.id.menu_delete_document:
                // Delete asks for confirmation first; the presenter is reached only through the
                // dialog's listener.
                showDeleteDocumentDialog(selectedDocX);
                eventConsumed = true;
                break;

            default:
                eventConsumed = super.onContextItemSelected(item);
                break;
        }

        return eventConsumed;
    }

    public boolean onFolderContextItemSelected(MenuItem item) {

        boolean eventConsumed;
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // The folder's id and name are both read from the same row item.
        final long selectedFolderLocalId = ((FoldersAdapter.FolderItem)listView.getItemAtPosition(menuInfo.position)).folderLocalId;
        final String selectedFolderName = ((FoldersAdapter.FolderItem)listView.getItemAtPosition(menuInfo.position)).folderName;

        switch (item.getItemId()) {
            case R.id.menu_delete_folder:
                showDeleteFolderDialog(selectedFolderLocalId, selectedFolderName);
                eventConsumed = true;
                break;
            default:
                eventConsumed = super.onContextItemSelected(item);
                break;
        }

        return eventConsumed;
    }

    private void showDeleteDocumentDialog(DocumentX documentX) {
        // The document title is formatted into the question string.
        String title = activity.getString(R.string.dialog_delete_document_question, documentX.getTitle());
        String message = activity.getString(R.string.warning_action_not_undone);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // setCancelable(false) keeps back presses and outside touches from closing the dialog, so
        // it ends only through one of its two buttons; both listeners get this fragment.
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.button_delete, new DeleteDocumentConfirmListener(this, documentX))
                .setNegativeButton(android.R.string.cancel, new DeleteDocumentCancelListener(this))
                .create()
                .show();
    }

    private void showDeleteFolderDialog(long folderLocalId, String folderName) {
        String title = activity.getString(R.string.dialog_delete_folder, folderName);
        String message = activity.getString(R.string.warning_the_action_can_not_be_undone);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Same pattern as the document dialog, but the confirm listener receives the folder's
        // local id.
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.button_delete, new DeleteFolderConfirmListener(this, folderLocalId))
                .setNegativeButton(android.R.string.cancel, new DeleteFolderCancelListener(this))
                .create()
                .show();
    }

    @Override
    public void setTitle(String text) {
        activity.getSupportActionBar().setTitle(text);
    }

    // Fragment view listener

    @Override
    public void onLoadingListItems() {
        // Child 0 is shown while any loading is under way.
        viewAnimator.setDisplayedChild(0);
    }

    @Override
    public void onDocumentsLoaded(Cursor data) {
        // Each loader result replaces that adapter's cursor; the merged list reads from the
        // sub-adapters, so its positions shift with the new counts.
        documentsAdapter.setDocumentsWithFileCursor(data);
    }

    @Override
    public void onFoldersLoaded(Cursor foldersCursor) {
        foldersAdapter.setCursor(foldersCursor);
    }

    @Override
    public void onTagsLoaded(Cursor tagsCursor) {
        tagsAdapter.setCursor(tagsCursor);
    }

    @Override
    public void onListItemsLoaded() {
        // The choice uses the total across all three sources: 0 tags, 0 folders and 0 documents
        // gives child 1, while a single tag is enough to show child 2.
        viewAnimator.setDisplayedChild(mergeAdapter.getCount() == 0 ? 1 : 2);
    }

    private void setupSearchView(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_search_view);

        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint_search_only));
        try {
            SearchView.SearchAutoComplete searchTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            searchTextView.setHintTextColor(getActivity().getResources().getColor(R.color.search_hint_text));
        } catch (NullPointerException exc) {
            // The search text view may be missing; the default hint color is kept.
        }

        // Both listeners get this fragment and reach back through the static getPresenter and
        // setSearchText methods.
        MenuItemCompat.setOnActionExpandListener(menuItem, new SearchExpandListener(this));
        searchView.setOnQueryTextListener(new SearchQueryListener(this, searchView));

        // The view is expanded before the query is set so the restored text appears in the open
        // field.
        menuItem.expandActionView();

        // With submit set to true, the restored query is submitted again through the query
        // listener.
        searchView.setQuery(presenter.getSearchQuery(), true);
    }

    private void applySearchText(String queryText) {
        // Called from listeners that can fire after detach, so it does nothing when the fragment
        // is not added.
        if (isAdded()) {
            // An empty query shows the no-search-text hint; any other text shows the no-results
            // text, which stays visible if the search returns nothing.
            if (queryText.isEmpty()) {
                statusText.setText(activity.getString(R.string.no_search_text));
            } else {
                statusText.setText(activity.getString(R.string.no_results_text));
            }

            presenter.setSearchQuery(queryText);
        }
    }

    private void navigateUp() {
        presenter.onUp();
    }

    private void showSortOrderDialog() {
        SortOrder activeSortOrder = presenter.getActiveSortOrder();
        // The active order goes to the dialog so it can mark the current choice and keep its
        // settings.
        SortOrderDialogFragment sortOrderDialogFragment = SortOrderDialogFragment.newInstance(activeSortOrder);
        // Setting the target makes the dialog call this fragment's onActivityResult with
        // REQUEST_CODE.
        sortOrderDialogFragment.setTargetFragment(this, SortOrderDialogFragment.REQUEST_CODE);
        sortOrderDialogFragment.show(getActivity().getSupportFragmentManager(), SortOrderDialogFragment.FRAGMENT_TAG);

    }

    private void openSearch() {
        presenter.onOpenSearchClicked();
        // Rebuilding the menu makes onPrepareOptionsMenuWhenActive run again with the presenter's
        // new search state.
        getActivity().invalidateOptionsMenu();
    }

    private void addDocument() {
        presenter.onAddDocumentClicked();
    }

    private void showNewFolderDialog() {
        // The new folder belongs to the presenter's current group and current folder.
        long groupId = presenter.getLocalGroupId();
        long parentFolderId = presenter.getLocalFolderId();
        NewFolderNameDialogFragment dialog = NewFolderNameDialogFragment.newInstance(this, groupId, parentFolderId);
        dialog.show(getFragmentManager(), NewFolderNameDialogFragment.FRAGMENT_TAG);
    }

    // AdapterView.OnItemClickListener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Resolves the owner the same way as the context menu, but tag rows are also handled here.
        ListAdapter associatedAdapter =  mergeAdapter.getAdapter(position);

        if(documentsAdapter == associatedAdapter) {
            DocumentsAdapter.ListItem listItem = (DocumentsAdapter.ListItem) mergeAdapter.getItem(position);
            handleDocumentClick(listItem);

        } else if(foldersAdapter == associatedAdapter) {

            FoldersAdapter.ListItem listItem = (FoldersAdapter.ListItem) mergeAdapter.getItem(position);
            handleFolderClick(listItem);
        } else if(tagsAdapter == associatedAdapter) {

            TagsAdapter.ListItem listItem = (TagsAdapter.ListItem) mergeAdapter.getItem(position);
            handleTagClick(listItem);
        }
    }

    private void handleDocumentClick(DocumentsAdapter.ListItem listItem) {
        // Null items are ignored, and only item type 1 reaches the presenter; the folder and tag
        // handlers below follow the same rule.
        if (listItem != null) {
            switch (listItem.getItemType()) {
                case 1:
                    presenter.onDocumentClicked(((DocumentsAdapter.DocumentItem) listItem).docX);
                    break;

            }
        }
    }

    private void handleFolderClick(FoldersAdapter.ListItem listItem) {
        if (listItem != null) {
            switch (listItem.getItemType()) {
                case 1:
                    presenter.onFolderClicked(((FoldersAdapter.FolderItem) listItem).folderLocalId);
                    break;

            }
        }
    }

    private void handleTagClick(TagsAdapter.ListItem listItem) {
        if (listItem != null) {
            switch (listItem.getItemType()) {
                case 1:
                    presenter.onTagClicked(((TagsAdapter.TagItem) listItem).tag);
                    break;

            }
        }
    }

    /**
     * These DocumentsAdapterListener callbacks pass the DocumentFile to the presenter unchanged.
     */
    @Override
    public void onDownloadFileRequested(DocumentFile documentFile) {
        presenter.onStartDownloadFileRequested(documentFile);
    }

    @Override
    public void onCancelDownloadRequesteded(DocumentFile documentFile) {
        presenter.onCancelDownloadFileRequested(documentFile);
    }

    @Override
    public void onOpenDocumentPdfInternally(DocumentFile documentFile) {
        presenter.onOpenPdfInternallyClicked(documentFile);
    }

    @Override
    public void onOpenDocumentPdfExternally(DocumentFile documentFile) {
        presenter.onOpenPdfExternallyClicked(documentFile);
    }
}

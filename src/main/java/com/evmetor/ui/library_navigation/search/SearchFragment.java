/*
 * Runs the search screen. A ViewAnimator switches between two lists: recent searches (child 0) and
 * a combined list of matching tags and documents (child 1). onCreate builds a SearchPresenterImpl
 * and the adapters, onViewCreated attaches the adapters to their RecyclerViews, and
 * onActivityCreated starts the presenter. From then on the presenter pushes cursors and loading
 * states back through the SearchView callbacks at the end of the class. Query text, clicks,
 * context-menu actions and download buttons are forwarded to the presenter. The current query is
 * saved across recreation and passed to the next presenter.
 */
package com.evmetor.ui.library_navigation.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentX;
import com.evmetor.sdk.model.Folder;
import com.evmetor.sdk.model.Group;
import com.evmetor.ui.AnalyticsFragment;
import com.evmetor.ui.library_navigation.adapter.DocumentsAdapter;
import com.evmetor.ui.library_navigation.adapter.RecentSearchesAdapter;
import com.evmetor.ui.library_navigation.adapter.TagsAdapter;
import com.evmetor.ui.library_navigation.browserMode.BrowserMode;
import com.evmetor.ui.library_navigation.browserMode.LibraryContext;
import com.evmetor.ui.library_navigation.library_location_picker.LibraryLocationPickerDialogFragment;
import com.evmetor.util.PlatformUtils;
import com.evmetor.widget.ContextMenuRecyclerView;
import com.evmetor.widget.FileDownloadView;
import com.evmetor.widget.LoadingContentView;

import me.mvdw.recyclerviewmergeadapter.adapter.RecyclerViewMergeAdapter;

public class SearchFragment extends AnalyticsFragment implements SearchPresenter.SearchView, FileDownloadView.OnDownloadActionsListener {

    /**
     * Caps the search box input at 100 characters. setupSearchView installs it on the search
     * EditText.
     */
    public static final InputFilter[] searchFilters;
    static {
        searchFilters = new InputFilter[1];
        searchFilters[0] = new InputFilter.LengthFilter(100);
    }

    /**
     * Created in onCreate. Every click, menu and lifecycle handler below dereferences it, so none
     * may run before onCreate.
     */
    public SearchPresenter presenter;
    public SearchView searchView;
    public DocumentsAdapter documentsAdapter;
    public TagsAdapter tagsAdapter;
    /**
     * Holds the tags adapter first, then the documents adapter. Positions in the results list are
     * therefore global and must be mapped back to an adapter and a local position with
     * getAdapterOffsetForItem.
     */
    public RecyclerViewMergeAdapter<RecyclerView.Adapter> resultsMergeAdapter;
    public RecentSearchesAdapter recentSearchesAdapter;
    public ViewAnimator contentSwitcher;
    public ContextMenuRecyclerView searchResultsRecyclerView;
    public LoadingContentView searchResultsContent;
    public ContextMenuRecyclerView recentSearchesRecyclerView;
    public LoadingContentView recentSearchesContent;

    /**
     * Query text changes are ignored until shortly after the search view
     * has been set up.
     */
    public boolean searchEnabled = false;

    /**
     * Taken from the application in the constructor and handed to the presenter in onCreate.
     */
    public final RequestsFactoryEx requestsFactory;

    public SearchFragment() {
        requestsFactory = EvmetorApplication.getRequestsFactoryEx();
    }

    /**
     * Stores the library context under "libContext". onCreate reads that key back without a null
     * check, so the fragment must be built through this method.
     */
    public static SearchFragment createInstance(LibraryContext libContext) {
        SearchFragment fragment = new SearchFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable("libContext", libContext);

        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * The listener looks up recentSearchesRecyclerView only when a click happens. It can therefore
     * be created here, before onViewCreated assigns that view. NO_POSITION, returned for a view no
     * longer bound to the adapter, is ignored.
     */
    public final void setupRecentSearchesAdapter() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = recentSearchesRecyclerView.getChildAdapterPosition(v);
                if (position != RecyclerView.NO_POSITION) {
                    onRecentSearchItemClicked(position);
                }
            }
        };

        recentSearchesAdapter = new RecentSearchesAdapter(clickListener);
    }

    /**
     * One click listener serves both adapters because it resolves a global position in the merged
     * list. Adding tags before documents puts every tag row above every document row.
     */
    public final void setupResultsAdapters() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = searchResultsRecyclerView.getChildAdapterPosition(v);
                if (position != RecyclerView.NO_POSITION) {
                    onResultsItemClicked(position);
                }
            }
        };

        resultsMergeAdapter = new RecyclerViewMergeAdapter<>();
        tagsAdapter = new  TagsAdapter(getActivity(), clickListener);
        resultsMergeAdapter.addAdapter(tagsAdapter);
        documentsAdapter = new DocumentsAdapter(true, clickListener, this);
        resultsMergeAdapter.addAdapter(documentsAdapter);
    }

    public final void onRecentSearchItemClicked(int position) {
        RecentSearchesAdapter.ListItem item = recentSearchesAdapter.getItem(position);
        if (item == null) {
            return;
        }
        // Only items of type 1 carry a RecentSearch to pass on. Items of any other type are
        // ignored.
        if (item.getItemType() == 1) {
            presenter.onRecentSearchItemClicked(((RecentSearchesAdapter.RecentSearchItem) item).recentSearch);
        }
    }

    public final void onResultsItemClicked(int position) {
        // Splits a global position into its adapter and a local position. For example, with 3 tag
        // rows, global position 5 maps to documentsAdapter at local position 2. A null result
        // means the position matched no item.
        RecyclerViewMergeAdapter<RecyclerView.Adapter>.LocalAdapter mergedListItem = resultsMergeAdapter.getAdapterOffsetForItem(position);
        if (mergedListItem == null) {
            return;
        }
        RecyclerView.Adapter adapter = mergedListItem.mAdapter;
        int itemPosition = mergedListItem.mLocalPosition;

        if (documentsAdapter == adapter) {
            onDocumentItemClicked(documentsAdapter.getItem(itemPosition));
        } else if (tagsAdapter == adapter) {
            onTagItemClicked(tagsAdapter.getItem(itemPosition));
        }
    }

    public final void onDocumentItemClicked(DocumentsAdapter.ListItem listItem) {
        if (listItem == null) {
            return;
        }
        // Only type 1 items are DocumentItems with a document behind them, so the cast is valid
        // only inside this check.
        if (listItem.getItemType() == 1) {
            presenter.onDocumentClicked(((DocumentsAdapter.DocumentItem) listItem).docX);
        }
    }

    public final void onTagItemClicked(TagsAdapter.ListItem listItem) {
        if (listItem == null) {
            return;
        }
        // As for documents, only type 1 rows are TagItems, so the cast is valid only inside this
        // check.
        if (listItem.getItemType() == 1) {
            presenter.onTagClicked(((TagsAdapter.TagItem) listItem).tag);
        }
    }
    /**
     * Enabling the options menu is what leads to onCreateOptionsMenu and setupSearchView. The
     * presenter already exists from onCreate when run() starts it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.setHasOptionsMenu(true);

        presenter.run();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the location picker opened by showDocumentTargetPicker with this fragment as its
        // target. The extra keys match the ones put into the picker's arguments. A missing id
        // reads as -1.
        if (LibraryLocationPickerDialogFragment.REQUEST_CODE == requestCode
                && Activity.RESULT_OK == resultCode) {

            long docLocalId = data.getLongExtra(
                    "doc_local_id", -1L);
            long docGroupId = data.getLongExtra(
                    "doc_group_local_id", -1L);
            BrowserMode browserMode = data.getParcelableExtra("resultBrowserMode");
            presenter.onAddDocumentTo(docLocalId, docGroupId, browserMode.getCode(), browserMode.getLibraryContext());
        }
    }

    /**
     * info.position is a global position in the results list, the only view registered for a
     * context menu. Only document rows are handled here; tag rows fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
        RecyclerViewMergeAdapter<RecyclerView.Adapter>.LocalAdapter mergedListItem = resultsMergeAdapter.getAdapterOffsetForItem(info.position);
        RecyclerView.Adapter adapter = mergedListItem.mAdapter;
        int position = mergedListItem.mLocalPosition;

        if (documentsAdapter == adapter) {
            DocumentsAdapter.DocumentItem documentItem = (DocumentsAdapter.DocumentItem) documentsAdapter.getItem(position);
            DocumentX doc = documentItem.docX;

            return onDocsContextItemSelected(item, doc);
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Maps each menu id to a presenter call keyed by the document's local id. Delete goes through
     * a confirmation dialog first. "Add to" opens the picker, whose answer returns through
     * onActivityResult. Any other id goes to the superclass.
     */
    public boolean onDocsContextItemSelected(MenuItem item, DocumentX doc) {
        switch (item.getItemId()) {
            case R.id.action_mark_as_favorite:
                presenter.onFavouriteDocument(doc.getLocalId());
                return true;
            case R.id.action_mark_as_unfavorite:
                presenter.onUnfavouriteDocument(doc.getLocalId());
                return true;
            case R.id.action_mark_as_read:
                presenter.onMarkAsReadDocument(doc.getLocalId());
                return true;
            case R.id.action_mark_as_unread:
                presenter.onMarkAsUnreadDocument(doc.getLocalId());
                return true;
            case R.id.action_trash_document:
                presenter.onTrashDocument(doc.getLocalId());
                return true;
            case R.id.action_restore_document:
                presenter.onRestoreDocument(doc.getLocalId());
                return true;
            case R.id.action_delete_document:
                confirmDeleteDocument(doc);
                return true;
            case R.id.action_email_pdf:
                presenter.onEmailDocumentPDF(doc);
                return true;
            case R.id.action_share:
                presenter.onShareDocumentClicked(doc);
                return true;
            case R.id.add_to:
                showDocumentTargetPicker(doc.getLocalId(), doc.getGroupLocalId());
                return true;
            default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fails with an exception if the fragment was not built by createInstance, since the
        // arguments would be null.
        LibraryContext libContext = getArguments().getParcelable("libContext");
        String searchQueryString = "";

        if (savedInstanceState != null) {
            // On a fresh start the query stays "". After recreation the query saved in
            // onSaveInstanceState is restored.
            searchQueryString = savedInstanceState.getString(BUNDLE_QUERY_STRING, "");
        }

        presenter = new SearchPresenterImpl(
                getActivity(),
                this,
                getLoaderManager(),
                requestsFactory,
                libContext,
                searchQueryString);
        // The parent fragment must implement SearchPresenterListener, otherwise this cast throws
        // ClassCastException. The listener receives the navigation the presenter triggers.
        presenter.setSearchPresenterListener((SearchPresenter.SearchPresenterListener) getParentFragment());

        // The adapters must exist before onViewCreated, which attaches them to the RecyclerViews.
        setupRecentSearchesAdapter();
        setupResultsAdapters();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) menuInfo;

        RecyclerViewMergeAdapter<RecyclerView.Adapter>.LocalAdapter mergedListItem = resultsMergeAdapter.getAdapterOffsetForItem(info.position);
        // getAdapterOffsetForItem returns null when the position maps to no item, which happens
        // when there are no search results.
        if (mergedListItem == null){
            // Possible case when there are no search results
            return;
        }
        RecyclerView.Adapter adapter = mergedListItem.mAdapter;
        int position = mergedListItem.mLocalPosition;

        // Only document rows get a context menu; tag rows show none.
        if (documentsAdapter == adapter) {
            DocumentsAdapter.ListItem documentItem = documentsAdapter.getItem(position);
            populateDocumentContextMenu(menu, documentItem);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be an AppCompatActivity with a support action bar, or this cast or the
        // next call fails.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ab_back);
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs each time the menu is rebuilt, for example after invalidateOptionsMenu, so the
        // search view is configured again every time.
        inflater.inflate(R.menu.fragment_search, menu);
        setupSearchView(menu);
    }

    @Override
    public void onDownloadCancelClicked(DocumentFile file) {
        // These four download callbacks come from document rows. documentsAdapter receives this
        // fragment as its listener, and each callback is forwarded to the presenter unchanged.
        presenter.onCancelDownloadFileRequested(file);
    }

    @Override
    public void onDownloadStartClicked(DocumentFile file) {
        presenter.onStartDownloadFileRequested(file);
    }

    @Override
    public void onOpenExternallyClicked(DocumentFile file) {
        presenter.onOpenPdfExternallyClicked(file);
    }

    @Override
    public void onOpenInternallyClicked(DocumentFile file) {
        presenter.onOpenPdfInternallyClicked(file);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The presenter holds the current query. onCreate reads it back under the same key.
        outState.putString(BUNDLE_QUERY_STRING, presenter.getSearchQuery());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentSwitcher = view.findViewById(R.id.searchListsSwitcher);

        recentSearchesContent = view.findViewById(R.id.recentSearchesListView);
        RecyclerView.LayoutManager layoutManager;
        // The LoadingContentView hosts the RecyclerView layout so it can swap between content,
        // loading and message states.
        View recentSearchesRecyclerViewRoot = recentSearchesContent.setContentView(R.layout.include_recyclerview);
        recentSearchesRecyclerView = recentSearchesRecyclerViewRoot.findViewById(R.id.recyclerView);
        recentSearchesRecyclerView.setAdapter(recentSearchesAdapter);
        // Each RecyclerView gets its own LinearLayoutManager, because a layout manager cannot be
        // shared between two RecyclerViews.
        layoutManager = new LinearLayoutManager(getActivity());
        recentSearchesRecyclerView.setLayoutManager(layoutManager);

        searchResultsContent = view.findViewById(R.id.searchResultsListView);
        View searchResultsRecyclerViewRoot =  searchResultsContent.setContentView(R.layout.include_recyclerview);
        searchResultsRecyclerView = searchResultsRecyclerViewRoot.findViewById(R.id.recyclerView);
        // Positions delivered to the context menu and click handlers for this list are indices in
        // resultsMergeAdapter.
        searchResultsRecyclerView.setAdapter(resultsMergeAdapter);
        layoutManager = new LinearLayoutManager(getActivity());
        searchResultsRecyclerView.setLayoutManager(layoutManager);

        // The document context menu belongs to the search results list
        registerForContextMenu(searchResultsRecyclerView);
    }

    public final void updateResultsView() {
        // The count covers tags and documents together. "No results" therefore shows only when
        // both cursors are empty, whichever of them arrived last.
        if (resultsMergeAdapter.getItemCount() > 0) {
            searchResultsContent.showContentView();
        } else {
            searchResultsContent.showMessageView(R.string.no_results);
        }
    }

    public final void setupSearchView(Menu menu) {
        MenuItem actionMenuItem = menu.findItem(R.id.action_do_search);

        searchView = (SearchView) actionMenuItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        // Replaces the plain hint set on the line above with an HTML version wrapped in a font
        // colour tag.
        searchView.setQueryHint(Html.fromHtml("<font color = " + String.valueOf(getResources().getColor(R.color.grey_03)) + ">"
                + getResources().getString(R.string.search_hint) + "</font>"));

        // Expands the search field and fills in the presenter's query without submitting it. The
        // text listener is not attached yet, so this text is not sent back to the presenter.
        actionMenuItem.expandActionView();
        searchView.setQuery(presenter.getSearchQuery(), false);

        //Need this because an NPE can occur
        try {
            // Color hint
            SearchView.SearchAutoComplete searchTextView = searchView.findViewById(R.id.search_src_text);
            // The search text view is looked up by id and may be missing, hence the
            // NullPointerException guard. The hint colour set here overrides the font colour in
            // the HTML hint.
            searchTextView.setHintTextColor(getActivity().getResources().getColor(R.color.grey_light));
        } catch (NullPointerException ignored) {
        }
        // Collapsing the expanded search field tells the presenter to leave search and rebuilds
        // the menu. Returning true lets the collapse go ahead.
        MenuItemCompat.setOnActionExpandListener(actionMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                presenter.onUp();

                getActivity().invalidateOptionsMenu();

                return true; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; // Return true to expand action view
            }
        });


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                PlatformUtils.hideKeyboard(searchView);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Text changes that arrive after the fragment is detached, or within 500 ms of
                // setup, are dropped before they reach the presenter.
                if (!isAdded()){
                    return true;
                }

                if (!searchEnabled) {
                    return true;
                }

                presenter.onSearchQueryChanged(newText);

                return true;
            }
        });

        // Filter the length of the search
        View searchTextView = searchView.findViewById(R.id.search_src_text);

        if (searchTextView != null && searchTextView instanceof EditText){
            EditText searchEditText = (EditText) searchTextView;
            // The input filter limits the query to 100 characters.
            searchEditText.setFilters(searchFilters);

            // Setup the listener for when a user hits Enter on the keyboard to submit the query
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // This is a hack to trigger a new search
                    searchView.setQuery(searchView.getQuery(), true);
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        presenter.onSearchIMEActionClicked();
                    }
                    // Returning false leaves the editor action to the view's default handling.
                    return false;
                }
            });
        }

        // Start reacting to query text changes only after a short delay
        searchView.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchEnabled = true;
            }
        }, 500);
    }

    /**
     * Inflates the full document menu, then lets the presenter decide which actions fit this
     * document. Read, trash, restore and delete also depend on the presenter's current group. Rows
     * of any other type get no items.
     */
    public final void populateDocumentContextMenu(ContextMenu menu, DocumentsAdapter.ListItem listItem) {
        if (listItem.getItemType() == 1) {
            DocumentX doc = ((DocumentsAdapter.DocumentItem) listItem).docX;
            MenuInflater menuInflater = getActivity().getMenuInflater();
            menuInflater.inflate(R.menu.context_document_item, menu);

            menu.findItem(R.id.action_mark_as_favorite).setVisible(presenter.isFavoriteDocumentEnabled(doc));
            menu.findItem(R.id.action_mark_as_unfavorite).setVisible(presenter.isUnfavoriteDocumentEnabled(doc));
            menu.findItem(R.id.action_mark_as_read).setVisible(presenter.isMarkAsReadDocumentEnabled(doc, presenter.getGroup()));
            menu.findItem(R.id.action_mark_as_unread).setVisible(presenter.isMarkAsUnreadDocumentEnabled(doc, presenter.getGroup()));
            menu.findItem(R.id.add_to).setVisible(presenter.isAddDocumentToEnabled(doc));
            menu.findItem(R.id.action_trash_document).setVisible(presenter.isTrashDocumentEnabled(doc, presenter.getGroup()));
            menu.findItem(R.id.action_restore_document).setVisible(presenter.isRestoreDocumentEnabled(doc, presenter.getGroup()));
            menu.findItem(R.id.action_delete_document).setVisible(presenter.isDeleteDocumentEnabled(doc, presenter.getGroup()));
            menu.findItem(R.id.action_share).setVisible(presenter.isShareDocumentEnabled(doc));
            menu.findItem(R.id.action_email_pdf).setVisible(presenter.isEmailDocumentEnabled(doc));

            // hiding the remove from folder item
            menu.findItem(R.id.action_remove_from_folder).setVisible(false);
        }
    }

    /**
     * Key used to store the query in onSaveInstanceState and read it in onCreate.
     */
    private static final String BUNDLE_QUERY_STRING = "searchQueryString";

    @Override
    public void setSearchQuery(@NonNull String searchQuery) {
        // Replaces the text and submits it, which hides the keyboard. The text change reaches the
        // presenter only once searchEnabled is true.
        searchView.setQuery(searchQuery, true);
    }

    public final void confirmDeleteDocument(final DocumentX doc) {
        String title = getActivity().getString(R.string.delete_document_confirmation_title, doc.getTitle());
        String message = getActivity().getString(R.string.delete_document_confirmation_message);

        // The dialog cannot be dismissed by back or an outside tap. Only OK deletes, through the
        // presenter; Cancel just closes it.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        presenter.onDeleteDocument(doc.getLocalId());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                }).create();

        dialog.show();
    }

    public static final String FRAGMENT_TAG = SearchFragment.class.getSimpleName();

    public final void showDocumentTargetPicker(long docLocalId, long docGroupLocalId) {
        // The picker gets this fragment as its target, so its result comes back to
        // onActivityResult. The two ids go into its arguments under the keys that onActivityResult
        // reads from the result intent.
        LibraryLocationPickerDialogFragment dialogFragment = LibraryLocationPickerDialogFragment.newInstanceForEdition(this);

        dialogFragment.getArguments().putLong("doc_local_id", docLocalId);
        dialogFragment.getArguments().putLong("doc_group_local_id", docGroupLocalId);

        dialogFragment.show(getFragmentManager(), "DocumentTargetPickerDialogFragmentTag");
    }

    @Override
    public void showDocumentAddedToFolder(Folder folder) {
        // The folder name is wrapped in bold HTML and quotes before it goes into the format
        // string. The result is parsed as HTML for the toast.
        String message = getString(R.string.document_added_to_folder, "<b>\"" + folder.name + "\"</b>");
        Toast.makeText(getActivity(), Html.fromHtml(message), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showDocumentAddedToGroup(Group group) {
        // Formatted the same way as the folder message, using the group's name.
        String message = getString(R.string.document_added_to_group, "<b>\"" + group.name + "\"</b>");
        Toast.makeText(getActivity(), Html.fromHtml(message), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAddToMyPublicationsConfirmationDialog(final long docLocalId) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The custom view holds the "don't ask me again" checkbox. Its state is read only when the
        // user agrees.
        final View confirmDialogView  =inflater.inflate(R.layout.dialog_add_doc_to_my_publications_confirmation, null);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.document_add_to_my_pub_confirm_dialog_title)
                .setMessage(R.string.document_add_to_my_pub_confirm_dialog_message)
                .setView(confirmDialogView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CheckBox dontAskAgainCheckBox = confirmDialogView.findViewById(R.id.dontAskMeAgainCheckBox);
                        boolean dontAskAgain = dontAskAgainCheckBox.isChecked();

                        // The choice is passed on together with the document id. Cancel has no
                        // listener and only closes the dialog.
                        presenter.onAddDocumentToMyPublicationsConfirmed(docLocalId, dontAskAgain);
                    }
                }).show();
    }

    @Override
    public void showCannotAddDocumentToGroupWithMissingFilesDialog() {
        // An information-only dialog. It cannot be cancelled, and OK simply closes it.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.cannot_add_to_group_title))
                .setMessage(getString(R.string.cannot_add_to_group_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), null)
                .show();
    }

    @Override
    public void showDocumentAddedToMyPublications() {
        CharSequence message = getResources().getText(R.string.document_added_to_my_publications);
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showRecentSearchItems(Cursor cursor) {
        // The recent-search hint message replaces the list when the cursor is empty.
        recentSearchesAdapter.setCursor(cursor);

        if (recentSearchesAdapter.getItemCount() > 0) {
            recentSearchesContent.showContentView();
        } else {
            recentSearchesContent.showMessageView(R.string.search_pane_hint);
        }
    }

    @Override
    public void showLoadingRecentSearchItems() {
        recentSearchesContent.showLoadingContent();
        // Child 0 of the switcher holds the recent-searches list.
        contentSwitcher.setDisplayedChild(0);
    }

    @Override
    public void showTagsResults(Cursor cursor) {
        // Tags and documents arrive as separate cursors. Each one refreshes the combined result
        // state.
        tagsAdapter.setCursor(cursor);

        updateResultsView();
    }

    @Override
    public void showDocumentsResults(Cursor cursor) {
        documentsAdapter.setDocumentsWithFileCursor(cursor);

        updateResultsView();
    }

    @Override
    public void showLoadingDocumentsAndTagsResults() {

        searchResultsContent.showLoadingContent();
        // Child 1 of the switcher holds the merged tag and document results.
        contentSwitcher.setDisplayedChild(1);
    }
}

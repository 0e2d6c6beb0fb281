/*
 * Library search screen for choosing documents to attach to a status post. onCreate restores the
 * query and the selection, builds the presenter and the adapters, and onActivityCreated starts the
 * presenter, which reports back through showLoadingDocumentsResults and through
 * showDocumentsResults with a cursor for the documents adapter. The search box feeds query changes
 * to the presenter and the add button passes the checked documents to it, while the activity keeps
 * this list in step with the post screen through updateSelectedDocumnets and
 * removeSelectedDocument.
 */
package com.evmetor.ui.news_feed.post;

import android.database.Cursor;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evmetor.R;
import com.evmetor.ui.news_feed.model.SelectableDocument;
import com.evmetor.util.PlatformUtils;
import com.evmetor.widget.ContextMenuRecyclerView;
import com.evmetor.widget.LoadingContentView;

import java.util.ArrayList;
import java.util.List;

import me.mvdw.recyclerviewmergeadapter.adapter.RecyclerViewMergeAdapter;

public class UserPostSearchFragment extends Fragment implements
        View.OnClickListener,
        UserPostDocumentsAdapter.AddDocumentListener,
        UserPostSearchPresenter.SearchView {

    public static final String FRAGMENT_TAG = UserPostSearchFragment.class.getSimpleName();
    private LoadingContentView loadingContentView;
    private RecyclerViewMergeAdapter<RecyclerView.Adapter> mergeAdapter;
    private UserPostDocumentsAdapter documentsAdapter;
    private ContextMenuRecyclerView recyclerView;
    private androidx.appcompat.widget.SearchView searchView;
    private UserPostSearchPresenter presenter;
    private View addReferencesButton;
    private View cancelReferencesButton;

    public static UserPostSearchFragment createInstance() {
        return new UserPostSearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values come back from onSaveInstanceState after recreation; a fresh instance starts
        // with no query and no selection.
        String queryString = savedInstanceState != null ?
                savedInstanceState.getString("searchQueryString", "") : "";
        ArrayList<SelectableDocument> selectedDocuments = savedInstanceState != null ?
                savedInstanceState.<SelectableDocument>getParcelableArrayList("EXTRA_SELECTED_DOCUMENTS") : new ArrayList<SelectableDocument>();
        // The cast requires UserPostActivity as the host; the presenter gets the activity, this
        // view, the loader manager and the restored query.
        presenter = new UserPostSearchPresenterImpl((UserPostActivity) getActivity(),
                this, getLoaderManager(), queryString);

        // Adapters are built here, before onViewCreated attaches mergeAdapter to the list and
        // before updateSelectedDocumnets can reach them.
        initAdapters(selectedDocuments);
    }

    /**
     * Stays false until half a second after the menu is set up, so the query text set by setQuery
     * during setup does not start a search.
     */
    boolean searchEnabled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.your_library);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ab_back);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View rootView = inflater.inflate(R.layout.fragment_user_post_search, container, false);
        addReferencesButton = rootView.findViewById(R.id.userPostAddReferencesButton);
        cancelReferencesButton = rootView.findViewById(R.id.userPostCancelReferencesButton);
        addReferencesButton.setOnClickListener(this);
        cancelReferencesButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingContentView = view.findViewById(R.id.searchResultsListView2);
        View documentsView = loadingContentView.setContentView(R.layout.include_recyclerview);
        recyclerView = documentsView.findViewById(R.id.recyclerView);
        // mergeAdapter wraps only the documents adapter, so its item count is the document count.
        recyclerView.setAdapter(mergeAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Starts the search with the restored query; the results arrive through
        // showDocumentsResults.
        presenter.run();
        // Rebinds the rows so they reflect selection updates made before the view existed.
        documentsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_search, menu);
        setupSearchMenu(menu);
    }

    private void setupSearchMenu(Menu menu) {
        MenuItem searchMenuItem = menu.findItem(R.id.action_do_search);
        searchView = (androidx.appcompat.widget.SearchView) searchMenuItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        // A restored non-empty query reopens the search field so the user sees it.
        if (!TextUtils.isEmpty(presenter.getSearchQuery())) {
            searchMenuItem.expandActionView();
        }
        // Passing false sets the text without submitting it; the text change this causes is
        // ignored while searchEnabled is still false.
        searchView.setQuery(presenter.getSearchQuery(), false);

        // If the inner text field is not found, only the hint colour change is skipped.
        try {
            SearchView.SearchAutoComplete autoComplete =
                    searchView.findViewById(R.id.search_src_text);
            autoComplete.setHintTextColor(getActivity().getResources().getColor(R.color.feed_color_white_alpha));
        } catch (NullPointerException ignored) {
        }

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Rebuilds the menu after the search field closes, which runs setupSearchMenu
                // again.
                getActivity().invalidateOptionsMenu();
                return true;
            }
        });

        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Searching happens as the text changes, so submitting only hides the keyboard.
                PlatformUtils.hideKeyboard(searchView);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // isAdded keeps callbacks that arrive after the fragment has left its activity
                // from reaching the presenter.
                if (isAdded() && searchEnabled) {
                    presenter.onSearchQueryChanged(newText);
                }
                return true;
            }
        });

        // Query changes are only handled after a short delay
        searchView.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchEnabled = true;
            }
        }, 500);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads both of these keys back.
        outState.putString("searchQueryString", presenter.getSearchQuery());
        //Save currently selected documents
        outState.putParcelableArrayList("EXTRA_SELECTED_DOCUMENTS", documentsAdapter.getSelectedDocuments());
    }

    private void initAdapters(ArrayList<SelectableDocument> selectedDocuments) {
        mergeAdapter = new RecyclerViewMergeAdapter<RecyclerView.Adapter>();

        documentsAdapter = new UserPostDocumentsAdapter(this, selectedDocuments);
        mergeAdapter.addAdapter(documentsAdapter);
    }

    @Override
    public void showLoadingDocumentsResults() {
        loadingContentView.showLoadingContent();
    }

    @Override
    public void showDocumentsResults(Cursor documentsCursor) {
        documentsAdapter.setDocumentsWithFileCursor(documentsCursor);
        updateEmptyState();
    }

    private void updateEmptyState() {
        // Zero items shows a no-results message instead of an empty list.
        if (mergeAdapter.getItemCount() > 0) {
            loadingContentView.showContentView();
        } else {
            loadingContentView.showMessageView(R.string.no_results);
        }
    }

    public void removeSelectedDocument(String selectedRemoteId) {
        // Keeps the search list in step when an attachment is removed on the post screen.
        documentsAdapter.removeSelectedDocument(selectedRemoteId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userPostAddReferencesButton: {
                ArrayList<SelectableDocument> documents = documentsAdapter.getSelectedDocuments();
                // Both presenter calls receive the same snapshot of the checked documents.
                presenter.onUpdateSelectedDocuments(documents);
                presenter.onDisplaySelectedDocuments(documents);
            } break;
            case R.id.userPostCancelReferencesButton: {
                // Routed through the activity, whose back handling pops this fragment off the back
                // stack while it is visible.
                getActivity().onBackPressed();

            } break;
            // Only the add and cancel buttons register this listener.
            default: throw new RuntimeException("Invalid view id detected");

        }
    }

    /**
     * Updated already selected documents from user post
     *
     * @param attachedDocuments list of documents attached to user post
     */
    public void updateSelectedDocumnets(List<SelectableDocument> attachedDocuments ) {
        // A fragment that is created but has not yet run onCreate has no adapter, so the list is
        // not applied.
        if(documentsAdapter != null) {
            documentsAdapter.setSelectedDocuments(attachedDocuments);
        }
    }

    @Override
    public void onSelectedDocumentsUpdated(List<SelectableDocument> selectedDocuments) {
        // Forwards the adapter's selection changes to the presenter.
        presenter.onUpdateSelectedDocuments(selectedDocuments);
    }

}

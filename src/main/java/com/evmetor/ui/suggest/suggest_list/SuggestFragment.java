/*
 * Shows a grid of document suggestions and passes user actions to a presenter, which owns the item
 * list and calls back into this fragment to redraw. onCreate builds the presenter and an adapter
 * that reads the presenter's list directly. onViewCreated wires the pull-to-refresh layout, the
 * two-child view animator and the recycler. onActivityCreated then lets the presenter either fetch
 * or restore, so presenter callbacks that touch those views run only after they exist. Adapter
 * clicks come back here and go on to the presenter, and results from the details and document
 * screens patch single items in the adapter.
 */
package com.evmetor.ui.suggest.suggest_list;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.ui.suggest.suggest_details.SuggestDetailsActivity;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

public class SuggestFragment
    extends Fragment
    implements SuggestPresenter.SuggestView, SuggestionsAdapter.SuggestionsAdapterListener
{
    /**
     * Set from the application in the no-argument constructor and handed to the presenter in
     * onCreate.
     */
    private final RequestsFactoryEx requestsFactory;

    private SuggestPresenter presenter;

    private SwipyRefreshLayout refreshLayout;
    private SuggestionsAdapter adapter;
    /**
     * Child 0 shows messageTextView with empty or error text, and child 1 shows the list; the show
     * callbacks below switch between them.
     */
    private ViewAnimator viewSwitcher;
    private RecyclerView recyclerView;
    private TextView messageTextView;

    /**
     * The platform recreates fragments through this no-argument constructor, so the requests
     * factory comes from the application here rather than as an argument.
     */
    public SuggestFragment() {
        super();

        requestsFactory = EvmetorApplication.getRequestsFactoryEx();
    }

    public static Fragment createInstance() {
        return new SuggestFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One object serves as both presenter and the adapter's data source, so the adapter always
        // reads the presenter's live item list.
        SuggestPresenterImpl presenterImpl = new SuggestPresenterImpl(getActivity(), this, requestsFactory);
        presenter = presenterImpl;

        adapter = new SuggestionsAdapter(presenterImpl);
        // Must run before any view holder is created, since each holder keeps the listener it
        // receives at creation.
        adapter.setListener(this);
    }

    /**
     * Assumes the host is an AppCompatActivity with a support action bar; the cast or the title
     * call fails otherwise.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.tab_suggest);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);

        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        refreshLayout = rootView.findViewById(R.id.swipeRefreshView);
        refreshLayout.setColorSchemeResources(R.color.blue);
        // The direction is ignored: any swipe reloads the whole list, the same as the refresh menu
        // item.
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh(SwipyRefreshLayoutDirection direction) {
                presenter.onSuggestItemsRefresh();
            }
        });

        viewSwitcher = rootView.findViewById(R.id.viewSwitcher);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(adapter);
        // The column count comes from a resource, so it can differ by configuration; cards flow
        // vertically in a staggered grid.
        recyclerView.setLayoutManager(
                new StaggeredGridLayoutManager(
                        getActivity().getResources().getInteger(R.integer.feed_columns_count),
                        StaggeredGridLayoutManager.VERTICAL
                )
        );

        messageTextView = rootView.findViewById(R.id.messageTextView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu below is never called and the refresh item never
        // appears.
        setHasOptionsMenu(true);

        // Runs after onViewCreated, so a fresh fetch or a restore can update refreshLayout, the
        // switcher and the adapter.
        presenter.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The presenter stores its items with their per-item copy, library and feedback state, so
        // recreation shows them again without refetching.
        presenter.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_refreshable, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean isHandled;

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                presenter.onSuggestItemsRefresh();
                isHandled = true;
                break;

            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

    @Override
    public void showGettingSuggestions() {
        // Posted rather than set directly, so the spinner is started from the view's message queue
        // after this call returns.
        refreshLayout.post(new Runnable() {
            @Override public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        // Keeps the list child visible while loading, so items already on screen stay under the
        // spinner.
        viewSwitcher.setDisplayedChild(1);
    }

    @Override
    public void showDocumentSuggestions() {
        refreshLayout.setRefreshing(false);
        // The presenter has already refilled its list, and the whole list may differ, so every
        // position is rebound.
        adapter.notifyDataSetChanged();

        // With zero items the empty message replaces the grid instead of leaving a blank area.
        if (adapter.getItemCount() > 0) {
            viewSwitcher.setDisplayedChild(1);

        } else {
            messageTextView.setText(R.string.empty);
            viewSwitcher.setDisplayedChild(0);
        }
    }

    @Override
    public void showOnGetSuggestionsErrorDueToNoInternet() {
        showError(R.string.error_no_connection);
    }

    @Override
    public void showOnGetSuggestionsErrorDueToMiscError() {
        showError(R.string.error_unknown);
    }

    @Override
    public void showDocumentBeingCopied(SuggestItem suggestItem) {
        // A full rebind. The presenter sets the item's copying flag right after this call, and the
        // rebind runs on a later layout pass, so it sees the flag.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showDocumentCopiedToLibrary(SuggestItem suggestedItem) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showOnCopyDocumentError(SuggestItem suggestItem) {
        Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void openDocument(Uri documentUri) {
        Intent intent = DocumentActivity.createIntentForViewingDocument(getActivity(), documentUri, false);
        // The request code is matched in onActivityResult below.
        startActivityForResult(intent, DocumentActivity.REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // This request code is the one the presenter uses to open the details screen. Its
            // result carries the item under "SUGGESTED_ITEM_KEY", and the library uri is copied
            // from it onto the matching listed item.
            case SuggestDetailsActivity.KEY_SUGGEST_DETAILS_RESULT:
                // A result without data leaves the list unchanged.
                if (data == null) {
                    break;
                }
                Bundle b = data.getExtras();
                SuggestItem si = b.getParcelable("SUGGESTED_ITEM_KEY");
                // Matching is by catalog document id, because the returned item is a separate
                // object read from the intent extras.
                adapter.updateItemDocLocationState(si);
                break;
            case DocumentActivity.REQUEST_CODE:
                // Only a cancelled result flagged documentNotFound is acted on; other result codes
                // are ignored.
                switch ( resultCode) {
                    case Activity.RESULT_CANCELED:
                        if (data != null && data.getBooleanExtra("documentNotFound", false)) {
                            Uri documentUri = data.getParcelableExtra("documentUri");
                            // When the missing document's uri is given, only items linked to it
                            // are reset; without one, the whole list is refetched to rebuild
                            // library links.
                            if (documentUri != null) {
                                adapter.updateItemUriState(documentUri);
                            } else {
                                presenter.onSuggestItemsRefresh();
                            }
                        }
                        break;
                }
                break;
        }
    }

    /**
     * With an empty list the error replaces the grid. With items on screen the list stays and a
     * toast is shown instead, skipped when the fragment is detached because the toast needs the
     * activity.
     */
    private void showError(int messageResourceId) {
        refreshLayout.setRefreshing(false);

        if (adapter.getItemCount() == 0) {
            messageTextView.setText(messageResourceId);

            viewSwitcher.setDisplayedChild(0);

        } else if (isAdded()) {
            Toast.makeText(
                    getActivity(),
                    messageResourceId,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    @Override
    public void onGetFullTextClicked(SuggestItem suggestedItem) {
        presenter.onGetFullTextClicked(suggestedItem);
    }

    @Override
    public void onAddToLibraryClicked(SuggestItem suggestedItem) {
        presenter.onCreateDocumentCopyClicked(suggestedItem);
    }

    /**
     * Reached only when the item already has a library uri, which the view holder checks before
     * choosing this callback.
     */
    @Override
    public void onOpenInLibraryClicked(SuggestItem si){ presenter.onOpenDocumentClicked(si.getUserLibraryUri());}

    @Override
    public void onSuggestItemShown(String suggestTrace) {
        presenter.onSuggestItemShown(suggestTrace);
    }

    @Override
    public void onClickSuggestItem(SuggestItem si) {
        presenter.onClickSuggestItem(si);
    }
}

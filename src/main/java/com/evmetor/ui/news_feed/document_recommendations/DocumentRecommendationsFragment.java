/*
 * Shows one document recommendation feed item: a source header drawn by
 * DocumentRecommendationSourceBinder and the item's attachables listed in an AttachablesAdapter.
 * Adapter clicks are forwarded to a DocumentRecommendationsPresenterImpl, which reports back
 * through the View methods. Those methods refresh the adapter and, for library changes, push the
 * updated item to the host through Listener. The feed item comes from the arguments on first
 * creation and from saved state afterwards. The adapter and binder are made in onCreateView, the
 * item is bound in onViewCreated, and the presenter is created in onActivityCreated, so click
 * handling depends on that order.
 */
package com.evmetor.ui.news_feed.document_recommendations;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.ui.news_feed.feed_item.Attachable;
import com.evmetor.ui.news_feed.feed_item.DocumentRecommendationFeedItem;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item_viewholder.AttachablesAdapter;
import com.evmetor.ui.news_feed.feed_item_viewholder.DocumentRecommendationItemViewHolder;

public class DocumentRecommendationsFragment extends Fragment implements DocumentRecommendationsPresenter.View,
        AttachablesAdapter.Listener {

    /**
     * Host contract. onAttach casts the context to this type, so any host activity must implement
     * it or attaching throws ClassCastException.
     */
    public static interface Listener {
        void updateNewsItem(FeedItem feedItem);
        void finishActivity();
    }

    /**
     * The host looks up this tag to reuse a restored instance instead of adding a new one.
     */
    final static public String FRAGMENT_TAG = DocumentRecommendationsFragment.class.getSimpleName();

    private DocumentRecommendationsPresenter presenter;
    private AttachablesAdapter adapter;
    private DocumentRecommendationItemViewHolder.DocumentRecommendationSourceBinder sourceBinder;
    private DocumentRecommendationFeedItem feedItem;
    private Listener listener;


    /**
     * Stores the item under "keyNewsFeedItem", the key that onViewCreated and onSaveInstanceState
     * also use. It differs from the activity's "keyFeedItem".
     */
    public static Fragment createInstance(FeedItem feedItem) {
        Fragment fragment = new DocumentRecommendationsFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable("keyNewsFeedItem", feedItem);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the library and finish callbacks, which report to the host activity.
        listener = (Listener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Clears the title and shows a back arrow as the Up indicator. The casts require an
     * AppCompatActivity host that has already set a support action bar, otherwise the calls fail.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(null);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ab_back);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View view = inflater.inflate(R.layout.fragment_document_recommendations, container, false);

        adapter = new AttachablesAdapter(false, true, Integer.MAX_VALUE);
        adapter.setListener(this);

        RecyclerView recyclerView = view.findViewById(R.id.content_sub_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(adapter);

        // The header view found here is wrapped by the binder, which onViewCreated fills in once
        // the feed item is known.
        View sourceFrameView = view.findViewById(R.id.newsFeedItemSourceFrame);

        sourceBinder = new DocumentRecommendationItemViewHolder.DocumentRecommendationSourceBinder(sourceFrameView);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // First creation reads the factory arguments, and recreation reads the copy saved in
        // onSaveInstanceState.
        if(savedInstanceState == null) {
            Bundle arguments = getArguments();
            // createInstance accepts any FeedItem, but this assignment needs a
            // DocumentRecommendationFeedItem, and the line after next needs it to be non-null.
            feedItem = arguments.getParcelable("keyNewsFeedItem");
        }
        else {
            feedItem = savedInstanceState.getParcelable("keyNewsFeedItem");
        }

        sourceBinder.bind(feedItem);

        adapter.setItems(feedItem.attachables);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that status changes made on the attachables during this session are restored
        // with the item.
        outState.putParcelable("keyNewsFeedItem", feedItem);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Created only here, so adapter callbacks that reach the presenter rely on
        // onActivityCreated having run. The fragment serves as the presenter's View.
        presenter = new DocumentRecommendationsPresenterImpl(getActivity(), this, EvmetorApplication.getRequestsFactoryEx());
    }

    @Override
    public void onGetFullTextClicked(Attachable attachable, int position) {
        presenter.onGetFullTextClicked(feedItem, attachable);
    }

    @Override
    public void onShareDocumentClicked(Attachable attachable) {
        presenter.onShareDocumentClicked(feedItem, attachable);
    }

    @Override
    public void onOpenInLibraryClicked(Attachable attachable) {
        presenter.onOpenInLibraryClicked(attachable);
    }

    @Override
    public void onAddToLibraryClicked(Attachable attachable, int position) {
        presenter.onAddToLibraryClicked(feedItem, attachable, position);
    }

    @Override
    public void onResolveDocumentUri(Attachable attachable) {
        presenter.onResolveDocumentUri(attachable);
    }

    @Override
    public void showOpenDocumentInBrowserError(FeedItem newsItem, Attachable attachable) {
        // The guard skips the toast once the fragment is detached and has no activity.
        if(isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showDocumentLocalUriResolved() {
        // Redraws every row, because the presenter has written the resolved URI and status onto an
        // attachable.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFinish() {
        listener.finishActivity();
    }

    @Override
    public void showDocumentBeingAddedToLibrary(FeedItem feedItem, Attachable attachable) {
        // Library status changes are pushed to the host so its back result carries them, and then
        // the whole list is redrawn.
        listener.updateNewsItem(feedItem);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showDocumentAddedToLibrarySuccess(FeedItem feedItem, Attachable attachable) {
        listener.updateNewsItem(feedItem);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showDocumentAddedToLibraryError(FeedItem feedItem, Attachable attachable) {
        listener.updateNewsItem(feedItem);
        adapter.notifyDataSetChanged();

        if(isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showDocumentBeingShared(FeedItem feedItem, Attachable attachable) {
        // Share callbacks refresh through the adapter's updateNewsItem and do not notify the host
        // listener, unlike the library callbacks.
        adapter.updateNewsItem(feedItem);
    }

    @Override
    public void showDocumentShareSuccess(FeedItem feedItem, Attachable attachable) {
        adapter.updateNewsItem(feedItem);
    }

    @Override
    public void showDocumentShareError(FeedItem feedItem, Attachable attachable) {
        adapter.updateNewsItem(feedItem);

        if(isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }
}

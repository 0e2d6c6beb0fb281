/*
 * Runs the news feed screen: the fragment owns the views, a presenter and an adapter, and relays
 * between them. In onCreate it finds or creates a DataFragment by tag, builds one
 * NewsFeedPresenterImpl around it, and gives that same presenter to the adapter. Taps from the
 * adapter come back through NewsFeedAdapterListener and are either forwarded to the presenter or
 * turned into activities whose results return in onActivityResult. The presenter answers through
 * the NewsFeedView methods, which mostly rebind the adapter, set the swipe directions or show a
 * toast. A background load fills the static userProfile and userImageUri.
 */
package com.evmetor.ui.news_feed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AlertDialog;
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

import com.android.volley.toolbox.ImageLoader;
import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.content.ProfileLoader;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.ProfilePhotoSelector;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.ui.news_feed.attachable_details.AttachableDetailsActivity;
import com.evmetor.ui.news_feed.comments.CommentActivity;
import com.evmetor.ui.news_feed.document_recommendations.DocumentRecommendationsActivity;
import com.evmetor.ui.news_feed.feed_item.Attachable;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item.FollowableProfile;
import com.evmetor.ui.news_feed.feed_item.GroupDocAddedFeedItem;
import com.evmetor.ui.news_feed.model.CommentWithSocialProfile;
import com.evmetor.ui.news_feed.model.ContentRss;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.SourceRss;
import com.evmetor.ui.news_feed.post.UserPostActivity;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;

/**
 * Implements both sides of the loop: adapter events arrive through NewsFeedAdapterListener, and
 * presenter results arrive through NewsFeedPresenter.NewsFeedView.
 */
public class NewsFeedFragment extends Fragment
        implements NewsFeedAdapter.NewsFeedAdapterListener, NewsFeedPresenter.NewsFeedView {

    /**
     * Static, so every instance shares it. It is written only in loadUserProfile's onPostExecute
     * when the load returns a profile, and stays null until then or when the load fails.
     */
    public static Profile userProfile;
    /**
     * Set together with userProfile from ProfilePhotoSelector.getSquare256Url(me.photos, true), so
     * both are null or both are set.
     */
    public static Uri userImageUri;

    private static final String className = NewsFeedFragment.class.getName();


    //View
    private SwipyRefreshLayout swipeRefreshLayout;
    /**
     * Kept as a field so showNewsFeedItems can scroll back to the top; the scroll listener reads
     * the manager from the RecyclerView instead.
     */
    private StaggeredGridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private TextView messageTextView;
    /**
     * Switches between child 0, the message view, and child 1, the recycler view.
     */
    private ViewAnimator viewSwitcher;

    // Adapter
    private NewsFeedAdapter adapter;


    // Presenter
    private NewsFeedPresenter presenter;

    // Set this to never change!
    private final ImageLoader imageLoader = EvmetorApplication.volleyImageLoader;

    //APIs
    private final RequestsFactoryEx requestsFactory = EvmetorApplication.getRequestsFactoryEx();

    /**
     * Takes no arguments and sets no bundle; all state comes from the DataFragment and the
     * presenter.
     */
    public static Fragment createInstance() {
        return new NewsFeedFragment();
    }

    /**
     * The presenter and adapter are built here, before any view exists, so onViewCreated can
     * attach the adapter right away and the view callbacks can use both.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retrieve user profile
        loadUserProfile();


        // Try to retrieve the current state of the data.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // A missing tag gives null here; a fragment of another type under this tag would make the
        // cast throw ClassCastException.
        DataFragment dataFragment = DataFragment.class.cast(fm.findFragmentByTag(DataFragment.TAG));

        // If the data fragment is null, we're starting from the top with no data.
        // Create a new data fragment.
        if (dataFragment == null) {
            dataFragment = new DataFragment();
            // commit is asynchronous, but the new instance is handed to the presenter directly
            // below, so the presenter does not have to wait for the transaction.
            fm.beginTransaction().add(dataFragment, DataFragment.TAG).commit();
        }
        // This single instance is both the presenter field and the adapter's presenter, so taps
        // handled by the adapter and by this fragment reach the same object.
        NewsFeedPresenterImpl presenterImpl = new NewsFeedPresenterImpl(getActivity(), this, dataFragment, requestsFactory);
        presenter = presenterImpl;

        // Adapter
        adapter = new NewsFeedAdapter(presenterImpl, this, imageLoader);
    }


    /**
     * Reads the current user's profile from the content provider on a background thread and
     * publishes it on the main thread. Any exception, including one from a null activity after
     * detaching, leaves the result null, and the static fields then keep their old values.
     */
    private void loadUserProfile(){
        // Retrieve user profile
        new AsyncTask<Void, Void, Profile>() {
            @Override protected Profile doInBackground(Void... params) {
                Profile me = null;
                try {
                    me = ProfileLoader.loadProfile(getActivity().getContentResolver(),
                            EvmetorContentProvider.PROFILE_ME_CONTENT_URI);
                } catch (Exception e) {
                    // Ignored; the profile stays null
                }
                return me;
            }

            @Override protected void onPostExecute(Profile me) {
                if(me != null){
                    NewsFeedFragment.userProfile = me;
                    // Parses the URL chosen for the 256 square photo into a Uri for later image
                    // loading.
                    NewsFeedFragment.userImageUri = Uri.parse(ProfilePhotoSelector.getSquare256Url(me.photos, true));
                }
            }
        }.execute();
    }


    /**
     * Assumes the host is an AppCompatActivity with a support action bar; otherwise the cast or
     * getSupportActionBar() call fails. The title and home indicator are reset each time the view
     * is created.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.news_feed);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);

        //Set the fragment view
        View view = inflater.inflate(R.layout.fragment_feed, container, false);
        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Swipe layout
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshView);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue);
        // Which pull directions are possible is set elsewhere by setDirection: TOP always, and
        // BOTTOM as well only while the presenter reports a next page.
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override public void onRefresh(SwipyRefreshLayoutDirection direction) {
                switch (direction) {
                    case TOP:
                        presenter.onNewsFeedItemsRefresh();
                        break;
                    case BOTTOM:
                        presenter.onNewsFeedItemsLoadMore();
                        break;
                }
            }
        });

        // View switcher
        viewSwitcher = view.findViewById(R.id.viewSwitcher);

        // Recycler view
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Reports to the presenter once scrolling settles at the top.
            // findFirstVisibleItemPositions returns one entry per span, so with two columns it
            // holds two positions, and [0] is the first column's.
            @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                StaggeredGridLayoutManager layoutManager = StaggeredGridLayoutManager.class.cast(recyclerView.getLayoutManager());
                int firstVisiblePosition = layoutManager.findFirstVisibleItemPositions(null)[0];
                if(firstVisiblePosition == 0) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        presenter.onScrolledToTop();
                    }
                }
            }

            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A negative dy means the list moved up and enables the page restore; a positive
                // dy disables it; a dy of 0 changes nothing.
                if (dy < 0) {
                    presenter.enableRestorePage();
                } else if(dy > 0) {
                    presenter.disableRestorePage();
                }
            }
        });
        // The adapter is attached before the layout manager; the list lays out nothing until
        // setLayoutManager below provides one.
        recyclerView.setAdapter(adapter);

        // Layout manager

        int columnsCount = getActivity().getResources().getInteger(R.integer.feed_columns_count);
        layoutManager = new StaggeredGridLayoutManager(columnsCount, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);


        // Text
        messageTextView = view.findViewById(R.id.messageTextView);
    }

    /**
     * Enables the menu, dismisses any restore dialog left over from a previous instance, then lets
     * the presenter start with the saved state.
     */
    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        hideRestoreNewsItemsProgressBar();
        presenter.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter is told after super.onDestroyView so it can stop touching views that are
        // now being released.
        presenter.onDestroyView();
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The inflated menu holds menu_refresh, which onOptionsItemSelected maps to the same
        // refresh as a top pull.
        inflater.inflate(R.menu.fragment_refreshable, menu);

    }

    /**
     * Only menu_refresh is handled here; every other id goes to super, which decides the returned
     * flag.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                presenter.onNewsFeedItemsRefresh();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    /* ------------------------------------ */
    /* ------------------------------------ */
    /* ------- NEWS_FEED_PRESENTER -------- */
    /* ------------------------------------ */
    /* ------------------------------------ */

    @Override public void showRefreshingNewsFeed() {
        // Child 1 is the recycler view
        viewSwitcher.setDisplayedChild(1);
        // setRefreshing(true) is queued with post and runs later on the UI thread instead of
        // inside this call.
        swipeRefreshLayout.post(new Runnable() {
            @Override public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
    }

    /**
     * Rebinds the whole list and sets the pull directions. With hasNextPage false only TOP is
     * allowed, so a bottom pull cannot request another page. The list scrolls to position 0 only
     * for a refresh or the first load, so a page added at the bottom keeps the reader's place. An
     * empty adapter switches to the message view showing R.string.empty.
     */
    @Override public void showNewsFeedItems(boolean hasNextPage,
            boolean fromSwipeRefreshOrInitialState) {
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setDirection(
                hasNextPage ? SwipyRefreshLayoutDirection.BOTH : SwipyRefreshLayoutDirection.TOP);

        adapter.notifyDataSetChanged();
        if(fromSwipeRefreshOrInitialState){
            layoutManager.scrollToPositionWithOffset(0,0);
        }

        if (adapter.getItemCount() > 0) {
            viewSwitcher.setDisplayedChild(1);
        } else {
            messageTextView.setText(R.string.empty);
            // Child 0 is the message view
            viewSwitcher.setDisplayedChild(0);
        }
    }

    @Override public void showOnGetNewsFeedItemsErrorDueToNoInternet() {
        showErrorMessage(R.string.error_no_connection);
    }

    @Override public void showOnGetNewsFeedItemsErrorDueToMiscError() {
        showErrorMessage(R.string.error_cannot_get_feed);
    }

    /**
     * The full-screen message is shown only when nothing is listed. Otherwise a toast appears, and
     * only while the fragment is attached, since getActivity() can be null after detaching.
     */
    private void showErrorMessage(int messageId) {
        swipeRefreshLayout.setRefreshing(false);

        if (adapter.getItemCount() == 0) { // if there is a list, don't show the text but keep the list and show a small message at the bottom
            messageTextView.setText(messageId);
            viewSwitcher.setDisplayedChild(0);
        } else if(isAdded()){
            Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Like, share, follow and document callbacks all rebind every row with notifyDataSetChanged
     * instead of one position; their error variants also show a toast while attached.
     */
    @Override
    public void showItemBeingLiked(FeedItem item) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showItemLikeSuccess(FeedItem item) {
        adapter.notifyDataSetChanged();
    }

    @Override public void showItemLikeError(FeedItem item) {
        adapter.notifyDataSetChanged();
        if(isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void showItemMiscError(FeedItem item) {
        adapter.notifyDataSetChanged();
        // Rebinds first, then reuses the no-argument overload for the attached-only toast.
        showItemMiscError();
    }

    @Override
    public void showItemMiscError() {
        if(isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT)
                    .show();
        }
    }


    @Override
    public void showItemBeingShared(FeedItem item) {
        adapter.notifyDataSetChanged();
    }

    @Override public void showItemShareSuccess(FeedItem item) {
        adapter.notifyDataSetChanged();
    }

    @Override public void showItemShareError(FeedItem item) {
        adapter.notifyDataSetChanged();
        if(isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void showOpenDocumentInBrowserError(FeedItem feedItem, Attachable attachable){
        if(isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void showDocumentBeingShared(FeedItem item, Attachable att) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showDocumentShareSuccess(FeedItem feedItem, Attachable attachable) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showDocumentShareError(FeedItem feedItem, Attachable attachable) {
        adapter.notifyDataSetChanged();
        if(isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void showDocumentBeingAddedToLibrary(FeedItem item, Attachable att) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showDocumentAddedToLibrarySuccess(FeedItem item, Attachable attachable) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showDocumentAddedToLibraryError(FeedItem item, Attachable attachable) {
        adapter.notifyDataSetChanged();
        if(isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Rebinds after the presenter resolves a local Uri requested through resolveDocumentUri.
     */
    @Override public void onDocumentLocalUriResolved(Attachable attachable) {
        adapter.notifyDataSetChanged();
    }



    @Override public void showProfileBeingFollowed(FeedItem item, FollowableProfile profile) {
        adapter.notifyDataSetChanged();
    }

    @Override public void showProfileFollowSuccess(FeedItem item, FollowableProfile profile) {
        adapter.notifyDataSetChanged();
    }

    @Override public void showProfileFollowError(FeedItem item, FollowableProfile profile) {
        adapter.notifyDataSetChanged();
        if(isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Rebinds after the presenter resolves a follow state requested through
     * resolveFollowRelationship.
     */
    @Override
    public void onFollowRelationsShipResolved(Profile profile, FollowableProfile.FollowState followState) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Deletion goes ahead only through the dialog's positive button, which calls
     * onConfirmedDeleteUserPost. The negative button has a null listener and only dismisses the
     * dialog.
     */
    @Override public void onDeleteUserPostRequested(final FeedItem item, final String id, final Profile profile) {
        // Show a dialog
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.delete_user_post_title))
                .setMessage(getResources().getString(R.string.delete_user_post_message))
                .setPositiveButton(R.string.delete_post, new DialogInterface.OnClickListener() {

                    @Override public void onClick(DialogInterface dialog, int which) {
                        presenter.onConfirmedDeleteUserPost(item, id, profile);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    @Override
    public void updateNewsItem(NewsItem newsItem) {
        adapter.updateNewsItem(newsItem);
    }

    /**
     * Resets the spinner and pull directions like showNewsFeedItems, but notifies only a range.
     * For example, position 3 with itemCount 2 removes rows 3 and 4 and leaves the rest bound.
     */
    @Override public void notifyItemsRemoved(int position, int itemCount, boolean hasMoreFeedItems) {
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setDirection(hasMoreFeedItems ? SwipyRefreshLayoutDirection.BOTH : SwipyRefreshLayoutDirection.TOP);

        adapter.notifyItemRangeRemoved(position, itemCount);
    }

    /**
     * Like notifyItemsRemoved, but for a range inserted at position.
     */
    @Override public void notifyItemsInserted(int position, int itemCount, boolean hasMoreFeedItems) {
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setDirection(hasMoreFeedItems ? SwipyRefreshLayoutDirection.BOTH : SwipyRefreshLayoutDirection.TOP);

        adapter.notifyItemRangeInserted(position, itemCount);
    }

    /**
     * Shows the dialog on the activity's fragment manager under NewsFeedDialogFragment.TAG, the
     * same tag that hideRestoreNewsItemsProgressBar looks up.
     */
    @Override public void showRestoreNewsItems() {
        NewsFeedDialogFragment.newInstance().show(getActivity().getSupportFragmentManager(),
                NewsFeedDialogFragment.TAG);
    }

    /**
     * Does nothing when the fragment is detached or no dialog carries the tag.
     * dismissAllowingStateLoss also works after the activity has saved its state.
     */
    @Override public void hideRestoreNewsItemsProgressBar() {
        if (isAdded()) {
            Fragment fragment = getActivity().getSupportFragmentManager()
                    .findFragmentByTag(NewsFeedDialogFragment.TAG);
            if (fragment != null) {
                NewsFeedDialogFragment.class.cast(fragment).dismissAllowingStateLoss();
            }
        }
    }



    @Override
    public void openDocument(FeedItem feedItem, Attachable attachable) {
        // Opens the copy of the document in the user's library, taken from the attachable.
        Intent intent = DocumentActivity.createIntentForViewingDocument(getActivity(),
                    attachable.getDocumentInUserLibraryUri(), false);
        intent.putExtra("keyFeedItem", feedItem);
        // The request code is matched in onActivityResult. That case reads back the "keyFeedItem"
        // extra put here.
        startActivityForResult(intent, DocumentActivity.REQUEST_CODE);
    }


    /* ------------------------------------ */
    /* ------------------------------------ */
    /* ------------ FEED ADAPTER ---------- */
    /* ------------------------------------ */
    /* ------------------------------------ */

    @Override public void onDeleteGroupUserPostRequested(final FeedItem item, final String groupUUID,
            final Profile me) {
        // Show a dialog
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.delete_user_post_title))
                .setMessage(getResources().getString(R.string.delete_user_post_message))
                .setPositiveButton(R.string.delete_post, new DialogInterface.OnClickListener() {

                    // The group post is deleted only on confirmation, through
                    // onConfirmedDeleteGroupUserPost with the captured group id and profile.
                    @Override public void onClick(DialogInterface dialog, int which) {
                        presenter.onConfirmedDeleteGroupUserPost(item, groupUUID, me);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * From here on, most adapter events are passed straight to the presenter; only comment,
     * details, user post and recommendation taps start activities from this fragment.
     */
    @Override
    public void onLikeClicked(FeedItem feedItem, boolean isAlreadyLiked) {
        presenter.onLikeItemClicked(feedItem, isAlreadyLiked);
    }


    @Override public void onShareClicked(FeedItem feedItem) {
        presenter.onShareItemClicked(feedItem);
    }


    @Override public void onOriginalSharerClicked(FeedItem feedItem, Profile originalSharer) {
        presenter.onOriginalSharerClicked(feedItem, originalSharer);
    }


    @Override public void onCommentClicked(FeedItem feedItem) {
        Intent intent = new Intent(getActivity(), CommentActivity.class);
        intent.putExtra("keyFeedItem", feedItem);
        intent.putExtra("keyExpandedComments", false);
        // The request code is shared with onExpandedCommentsClicked. Both results are handled by
        // the same case in onActivityResult.
        startActivityForResult(intent, CommentActivity.REQUEST_CODE);
    }

    @Override public void onDeleteCommentClicked(NewsItem item,
            CommentWithSocialProfile commentWithSocial, int position) {
        // Always throws: comment deletion and editing are not handled by this fragment, so
        // reaching either from the feed adapter crashes the app.
        throw new RuntimeException("onDeleteCommentClicked should not be called here");
    }

    @Override public void onEditCommentClicked(NewsItem item,
            CommentWithSocialProfile commentWithSocial, int position) {
        throw new RuntimeException("onEditCommentClicked should not be called here");
    }

    @Override public void onExpandedCommentsClicked(FeedItem feedItem) {
        Intent intent = new Intent(getActivity(), CommentActivity.class);
        intent.putExtra("keyFeedItem", feedItem);
        intent.putExtra("keyExpandedComments", true);
        // keyExpandedComments true is the only difference from onCommentClicked; both share
        // CommentActivity.REQUEST_CODE.
        startActivityForResult(intent, CommentActivity.REQUEST_CODE);
    }

    @Override public void onCommentsCounterClicked(FeedItem feedItem) {
        // A tap on the comment counter opens the expanded comments, the same as the expand action.
        onExpandedCommentsClicked(feedItem);
    }


    @Override public void onLikesCounterClicked(FeedItem feedItem) {
        presenter.onLikesCounterClicked(feedItem);
    }


    @Override public void onSharesCounterClicked(FeedItem feedItem) {
        presenter.onSharesCounterClicked(feedItem);
    }


    @Override public void onGetFullTextClicked(FeedItem feedItem, Attachable attachable, int attachmentPosition) {
        presenter.onOpenDocumentInBrowserClicked(feedItem, attachable, attachmentPosition);
    }

    @Override public void onShareDocumentClicked(FeedItem feedItem, Attachable attachable) {
        presenter.onDocumentShareClicked(feedItem, attachable);
    }

    @Override public void onCloneDocumentClicked(FeedItem feedItem, Attachable attachable,
            int attachmentPosition) {
        // Both this method and onCreateDocumentCopyClicked lead to the presenter's
        // onCreateDocumentCopy with the same arguments.
        presenter.onCreateDocumentCopy(feedItem, attachable, attachmentPosition);
    }

    @Override public void onShowMoreClicked(FeedItem feedItem) {
        Intent intent = new Intent(getActivity(), AttachableDetailsActivity.class);
        intent.putExtra("keyFeedItem", feedItem);
        // Started from the hosting activity rather than the fragment, so the result goes to the
        // activity; the AttachableDetailsActivity case in this fragment's onActivityResult runs
        // only if that result is passed on here.
        getActivity().startActivityForResult(intent, AttachableDetailsActivity.REQUEST_CODE);
    }


    @Override public void onCreateDocumentCopyClicked(FeedItem feedItem, Attachable attachable,
            int attachmentPosition) {
        presenter.onCreateDocumentCopy(feedItem, attachable, attachmentPosition);
    }

    @Override public void onOpenInLibraryClicked(FeedItem feedItem, Attachable attachable) {
        presenter.onDocumentOpenInLibraryClicked(feedItem, attachable);
    }

    @Override public void onProfileClicked(FeedItem feedItem, Profile profile) {
        presenter.onProfileClicked(feedItem, profile);
    }


    @Override
    public void onUserPostClicked() {
        // The request code is matched in onActivityResult. The result carries the post text and
        // attachment list.
        startActivityForResult(new Intent(getActivity(), UserPostActivity.class), UserPostActivity.REQUEST_CODE);
    }


    /**
     * The request codes are case labels, so they must be distinct compile-time constants; a
     * duplicate value would not compile. Unknown codes fall to default and are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case UserPostActivity.REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        String userPostText = data.getStringExtra("USER_POST_TEXT");
                        ArrayList<String> attachableUris = data
                                .getStringArrayListExtra("USER_POST_ATTACH_DOCUMENTS");
                        // A null text or list is passed to the presenter as it is; this case does
                        // nothing for RESULT_CANCELED.
                        presenter.postUserPost(userPostText, attachableUris);
                        // This break leaves only the inner switch. The outer break below ends the
                        // user post's case.
                        break;
                }
                break;
            case DocumentActivity.REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_CANCELED:
                        // Only a cancelled result with documentNotFound true triggers an update.
                        // The data null check covers a cancel that carries no intent.
                        boolean fileNotFound = (data != null) && data.getBooleanExtra("documentNotFound", false);
                        if (fileNotFound) {
                            FeedItem viewedFeedItem = data.getParcelableExtra("keyFeedItem");

                            // Without the returned item the whole feed reloads; with it, only that
                            // item's news item is updated in the adapter.
                            if (viewedFeedItem == null) {
                                presenter.onNewsFeedItemsRefresh();
                            } else {
                                adapter.updateNewsItem(viewedFeedItem.newsItem);
                            }
                        }
                }
                break;
            case AttachableDetailsActivity.REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The same pattern as the document case, but on RESULT_OK: a missing item
                        // refreshes the feed and a present one updates only its row.
                        FeedItem feedItem = data.getParcelableExtra("keyFeedItem");
                        if (feedItem == null) {
                            presenter.onNewsFeedItemsRefresh();
                        } else {
                            adapter.updateNewsItem(feedItem.newsItem);
                        }
                }
                break;
            // Results from onCommentClicked and onExpandedCommentsClicked both land here because
            // they share a request code.
            case CommentActivity.REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        FeedItem feedItem = data.getParcelableExtra("keyFeedItem");
                        if (feedItem == null) {
                            presenter.onNewsFeedItemsRefresh();
                        } else {
                            adapter.updateNewsItem(feedItem.newsItem);
                        }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unlike onDeleteGroupUserPostRequested, this shows no dialog and forwards the deletion to the
     * presenter directly.
     */
    @Override public void onDeleteGroupUserPost(FeedItem feedItem, String groupUUID, Profile me) {
        presenter.onDeleteGroupUserPost(feedItem, groupUUID, me);
    }


    @Override public void onDeleteUserPost(FeedItem feedItem, String id, Profile me) {
        // Forwards the deletion directly, without the confirmation dialog of
        // onDeleteUserPostRequested.
        presenter.onDeleteUserPost(feedItem, id, me);
    }


    @Override
    public void resolveDocumentUri(Attachable attachable){
        // The answer returns later through onDocumentLocalUriResolved, which rebinds the list.
        presenter.resolveDocumentLocalUri(attachable);
    }


    @Override
    public void onShowMoreDocumentRecommendationsClicked(FeedItem item){
        Intent intent = new Intent(getActivity(), DocumentRecommendationsActivity.class);
        intent.putExtra("keyFeedItem", item);
        // The request code is started from the activity. It has no case in this fragment's
        // onActivityResult.
        getActivity().startActivityForResult(intent, DocumentRecommendationsActivity.REQUEST_CODE);
    }

    @Override
    public void onGetFullTextClicked(GroupDocAddedFeedItem item, Attachable attachable, int attachmentPosition) {
        // The overload for a group document item forwards to the same presenter method as the
        // FeedItem version.
        presenter.onOpenDocumentInBrowserClicked(item, attachable, attachmentPosition);
    }

    @Override
    public void onFollowProfileClicked(FeedItem item, FollowableProfile profile, boolean isCurrentlyFollowing, int position) {
        presenter.onFollowProfileClicked(item, profile, isCurrentlyFollowing, position);
    }

    @Override
    public void resolveFollowRelationship(FollowableProfile profile){
        // The answer returns later through onFollowRelationsShipResolved.
        presenter.resolveFollowRelationship(profile);
    }


    @Override
    public void onShowMoreProfilesClicked(FeedItem item){
        presenter.onShowMoreProfilesClicked(item);
    }

    @Override
    public void onRssPostClicked(NewsItem<SourceRss,ContentRss> item) {
        presenter.onRssPostClicked(item);
    }

    @Override
    public void onRssChannelClicked(NewsItem<SourceRss,ContentRss> item) {
        presenter.onRssChannelClicked(item);
    }

    /**
     * The tap is consumed with no action.
     */
    @Override
    public void onNotEnoughFollowsItemClicked() {
        // do nothing
    }

}

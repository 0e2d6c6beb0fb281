/*
 * Shows the detail view of one feed item that has a post and attachables: a source header chosen
 * by item type, like/share/comment controls, and a list where the post text is shown as the first
 * attachable. The item comes from the fragment arguments or from saved state. User actions go to
 * an AttachableDetailsPresenterImpl, and the presenter's View callbacks rebind the controls or
 * refresh the list. Most item changes are also pushed to the hosting activity through
 * Listener.updateNewsItem so it can be returned to the caller. The presenter is created in
 * onActivityCreated, after onCreateView and onViewCreated have set up the views and the item.
 */
package com.evmetor.ui.news_feed.attachable_details;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.CommonControlsBinder;
import com.evmetor.ui.news_feed.comments.CommentActivity;
import com.evmetor.ui.news_feed.feed_item.Attachable;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item.FeedItemFactory;
import com.evmetor.ui.news_feed.feed_item.FeedItemWithAttachablesAndPost;
import com.evmetor.ui.news_feed.feed_item.GroupDocAddedFeedItem;
import com.evmetor.ui.news_feed.feed_item.GroupStatusPostedFeedItem;
import com.evmetor.ui.news_feed.feed_item.NewPubFeedItem;
import com.evmetor.ui.news_feed.feed_item.NewStatusFeedItem;
import com.evmetor.ui.news_feed.feed_item.SharedDocumentFeedItem;
import com.evmetor.ui.news_feed.feed_item_viewholder.AttachablesAdapter;
import com.evmetor.ui.news_feed.feed_item_viewholder.GroupDocAddedItemViewHolder;
import com.evmetor.ui.news_feed.feed_item_viewholder.GroupStatusPostedItemViewHolder;
import com.evmetor.ui.news_feed.feed_item_viewholder.NewPubItemViewHolder;
import com.evmetor.ui.news_feed.feed_item_viewholder.NewStatusItemViewHolder;
import com.evmetor.ui.news_feed.feed_item_viewholder.SharedDocumentItemViewHolder;
import com.evmetor.ui.news_feed.feed_item_viewholder.SourceBinder;
import com.evmetor.ui.news_feed.model.CommentWithSocialProfile;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.Post;

public class AttachableDetailsFragment extends Fragment implements AttachableDetailsPresenter.View, AttachablesAdapter.Listener, NewStatusItemViewHolder.Listener {

    /**
     * The hosting activity looks the fragment up by this tag to reuse an existing instance.
     */
    public static final String FRAGMENT_TAG = "UserPostFragmentTAG";
    /**
     * Used for both the arguments bundle and saved state. It differs from the "keyFeedItem" key
     * the activity uses.
     */
    private static final String KEY_FEED_ITEM = "keyNewsFeedItem";

    private AttachablesAdapter attachablesAdapter;

    /**
     * Must be implemented by the host context; onAttach casts it directly.
     */
    public interface Listener {
        void onProfileClicked(FeedItem feedItem, Profile profile);

        void updateNewsItem(FeedItem item);

        void finishActivity();
    }

    private AttachableDetailsPresenter presenter;
    private Listener listener;
    /**
     * The parcel read into this field must be a FeedItemWithAttachablesAndPost. Its attachables
     * list is changed in place when the post text is prepended.
     */
    private FeedItemWithAttachablesAndPost feedItem;
    private SourceBinder sourceBinder;
    private CommonControlsBinder commonControlsBinder;

    /**
     * Puts the item into arguments so the framework can rebuild the fragment with it.
     */
    public static Fragment createInstance(FeedItem feedItem) {
        AttachableDetailsFragment newsFeedFragment = new AttachableDetailsFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_FEED_ITEM, feedItem);
        newsFeedFragment.setArguments(args);

        return newsFeedFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Listener causes a ClassCastException here.
        listener = (Listener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(null);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ab_back);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageLoader volleyImageLoader = EvmetorApplication.volleyImageLoader;

        View itemView = inflater.inflate(R.layout.include_news_feed_item_new_status_details, container, false);

        attachablesAdapter = new AttachablesAdapter(false, true, Integer.MAX_VALUE);
        // Taps on attachable rows come back through this fragment's AttachablesAdapter.Listener
        // methods, which pass them to the presenter.
        attachablesAdapter.setListener(this);

        RecyclerView attachablesContainer = itemView.findViewById(R.id.content_sub_recyclerView);
        attachablesContainer.setLayoutManager(new LinearLayoutManager(attachablesContainer.getContext()));
        attachablesContainer.setAdapter(attachablesAdapter);

        View commonControls = itemView.findViewById(R.id.news_feed_common_controls_like_share);
        commonControlsBinder = new CommonControlsBinder(commonControls);

        // Arguments on first creation, saved state afterwards. The saved item already holds the
        // prepended post attachable, which onViewCreated depends on.
        if (savedInstanceState == null) {
            this.feedItem = getArguments().getParcelable(KEY_FEED_ITEM);
        } else {
            this.feedItem = savedInstanceState.getParcelable(KEY_FEED_ITEM);
        }

        View actionView = itemView.findViewById(R.id.actionView);
        actionView.setVisibility(View.GONE);

        View sourceFrame = itemView.findViewById(R.id.newsFeedItemSourceFrame);
        // Only these five types set sourceBinder, and onViewCreated uses it without a check, so
        // the item must be one of them.
        switch (feedItem.getType()) {
            case NEW_STATUS:
                sourceBinder = new NewStatusItemViewHolder.NewStatusSourceBinder(sourceFrame, volleyImageLoader, new NewStatusItemViewHolder.NewStatusSourceBinder.Listener() {
                    @Override
                    public void onProfileClicked(NewStatusFeedItem feedItem, Profile profile) {
                        listener.onProfileClicked(feedItem, profile);
                    }

                    @Override
                    public void onDeleteUserPost(final NewStatusFeedItem feedItem, String postId, Profile postProfile) {
                        // Deletion from the header only opens the confirmation dialog. The postId
                        // and postProfile passed in are not used; the dialog reads them from the
                        // item.
                        confirmDeleteUserPost(feedItem);
                    }
                });
                break;
            case GROUP_STATUS_POSTED:
                sourceBinder = new GroupStatusPostedItemViewHolder.GroupStatusPostedSourceBinder(sourceFrame, volleyImageLoader, new GroupStatusPostedItemViewHolder.GroupStatusPostedSourceBinder.Listener() {
                    @Override
                    public void onProfileClicked(GroupStatusPostedFeedItem feedItem, Profile profile) {
                        listener.onProfileClicked(feedItem, profile);
                    }

                    @Override
                    public void onDeleteUserPost(final GroupStatusPostedFeedItem feedItem, String postId, Profile postProfile) {
                        confirmDeleteUserPost(feedItem);
                    }
                });
                break;
            case NEW_PUB:
                sourceBinder = new NewPubItemViewHolder.NewPubSourceBinder(sourceFrame, volleyImageLoader, new NewPubItemViewHolder.NewPubSourceBinder.Listener() {
                    @Override
                    public void onProfileClicked(NewPubFeedItem feedItem, Profile profile) {
                        listener.onProfileClicked(feedItem, profile);
                    }
                });
                break;
            case GROUP_DOC_ADDED:
                sourceBinder = new GroupDocAddedItemViewHolder.GroupDocAddedSourceBinder(sourceFrame, volleyImageLoader, new GroupDocAddedItemViewHolder.GroupDocAddedSourceBinder.Listener() {
                    @Override
                    public void onProfileClicked(GroupDocAddedFeedItem feedItem, Profile profile) {
                        listener.onProfileClicked(feedItem, profile);
                    }
                });
                break;
            case SHARED_DOCUMENT:
                sourceBinder = new SharedDocumentItemViewHolder.SharedDocumentSourceBinder(sourceFrame, volleyImageLoader, new SharedDocumentItemViewHolder.SharedDocumentSourceBinder.Listener() {
                    @Override
                    public void onProfileClicked(SharedDocumentFeedItem feedItem, Profile profile) {
                        listener.onProfileClicked(feedItem, profile);
                    }
                });
                break;
        }

        return itemView;
    }

    /**
     * Only the positive button reaches the presenter; the negative button just dismisses.
     * item.getPost() must be non-null, because its id is read when the user confirms.
     */
    private void confirmDeleteUserPost(final FeedItemWithAttachablesAndPost item) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.delete_user_post_title))
                .setMessage(getResources().getString(R.string.delete_user_post_message))
                .setPositiveButton(R.string.delete_post, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.onConfirmedDeleteUserPost(item, item.getPost().id, item.getProfile());
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so sourceBinder and feedItem are already set.
        sourceBinder.bind(this.feedItem);

        commonControlsBinder.setCommonListener(this);
        commonControlsBinder.bind(this.feedItem);

        // Prepends only on first creation. A restored item already has the entry, and adding it
        // again would show the post twice. Example: attachables [A, B] with post P become [P-text,
        // A, B], and after rotation the restored list is still [P-text, A, B].
        if (savedInstanceState == null) {
            Post post = feedItem.getPost();
            if (post != null) {
                Attachable postAsAttachable = new Attachable(post.text);
                feedItem.attachables.add(0, postAsAttachable);
            }
        }

        attachablesAdapter.setItems(feedItem.attachables);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_FEED_ITEM, feedItem);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        Activity applicationContext = getActivity();
        presenter = new AttachableDetailsPresenterImpl(applicationContext, this, EvmetorApplication.getRequestsFactoryEx());

        // Asks the presenter to update the item only while its liked-by-me status is UNKNOWN or
        // CHANGING. An item with a settled status is shown as it is.
        if (feedItem.isLikedByMeStatus() == FeedItem.OperationStatus.UNKNOWN ||
                feedItem.isLikedByMeStatus() == FeedItem.OperationStatus.CHANGING) {
            presenter.updateItem(feedItem);
        }
    }

    /**
     * Profile taps from the controls are ignored; header profile taps reach the host through the
     * source binder listeners.
     */
    @Override
    public void onProfileClicked(FeedItem feedItem, Profile profile) {
        //swallow this event
    }

    @Override
    public void onDeleteUserPost(FeedItem feedItem, String postId, Profile postProfile) {
        // swallow this event
    }

    /**
     * The index is ignored; only the item and attachable go to the presenter.
     */
    @Override
    public void onGetFullTextClicked(FeedItem feedItem, Attachable attachable, int
            currentNewsItemIndex) {
        presenter.onGetFullTextClicked(feedItem, attachable);
    }

    @Override
    public void resolveDocumentUri(Attachable attachable) {
        //swallow this event
    }

    @Override
    public void onOpenInLibraryClicked(FeedItem feedItem, Attachable attachable) {
        //swallow this event
    }

    @Override
    public void onCreateDocumentCopyClicked(FeedItem feedItem, Attachable attachable, int
            currentNewsItemIndex) {
        //swallow this event
    }

    @Override
    public void onShowMoreClicked(FeedItem feedItem) {

    }

    @Override
    public void onLikeClicked(FeedItem feedItem, boolean isUserLikedItem) {
        // The host receives the item before the presenter acts. The presenter's
        // being/success/error callbacks below push each later state to the host again.
        listener.updateNewsItem(feedItem);
        presenter.onLikeItemClicked(feedItem, isUserLikedItem);
    }

    @Override
    public void onShareClicked(FeedItem feedItem) {
        listener.updateNewsItem(feedItem);
        presenter.onShareItemClicked(feedItem);
    }

    @Override
    public void onOriginalSharerClicked(FeedItem feedItem, Profile originalSharer) {
        //swallow this event
    }

    @Override
    public void onCommentClicked(FeedItem feedItem) {

        // keyExpandedComments false opens comments collapsed; onExpandedCommentsClicked sends
        // true. Both start CommentActivity for a result with its REQUEST_CODE.
        Intent intent = new Intent(getActivity(), CommentActivity.class);
        intent.putExtra("keyFeedItem", feedItem);
        intent.putExtra("keyExpandedComments", false);

        startActivityForResult(intent, CommentActivity.REQUEST_CODE);
    }

    @Override
    public void onDeleteCommentClicked(NewsItem feedItem, CommentWithSocialProfile comment, int position) {

    }

    @Override
    public void onEditCommentClicked(NewsItem feedItem, CommentWithSocialProfile comment, int position) {

    }

    @Override
    public void onExpandedCommentsClicked(FeedItem feedItem) {
        Intent intent = new Intent(getActivity(), CommentActivity.class);
        intent.putExtra("keyFeedItem", feedItem);
        intent.putExtra("keyExpandedComments", true);

        startActivityForResult(intent, CommentActivity.REQUEST_CODE);
    }

    @Override
    public void onCommentsCounterClicked(FeedItem feedItem) {
        // Counter taps open the comments expanded, just as the expand control does.
        onExpandedCommentsClicked(feedItem);
    }

    @Override
    public void onLikesCounterClicked(FeedItem feedItem) {
        presenter.onLikesCounterClicked(feedItem);
    }

    @Override
    public void onSharesCounterClicked(FeedItem feedItem) {
        presenter.onSharesCounterClicked(feedItem);
    }

    /**
     * The adapter-level callbacks carry no item, so they use this fragment's own feedItem. Here
     * position is ignored, while onAddToLibraryClicked passes it on.
     */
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
    public void showOpenDocumentInBrowserError(FeedItem feedItem, Attachable attachable) {
        // Toasts only while attached, since getActivity() returns null once the fragment is
        // detached.
        if (isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showDocumentLocalUriResolved() {
        // Rebinds every row so that an attachable whose local Uri is now known is redrawn.
        attachablesAdapter.notifyDataSetChanged();
    }

    @Override
    public void showItemBeingLiked(FeedItem feedItem) {
        listener.updateNewsItem(feedItem);
        commonControlsBinder.bind(feedItem);
    }

    @Override
    public void showItemLikeError(FeedItem feedItem) {
        listener.updateNewsItem(feedItem);
        commonControlsBinder.bind(feedItem);
        if (isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void updateNewsItem(NewsItem newsItem) {
        // Rebuilds the item from the NewsItem through FeedItemFactory; the result must be a
        // FeedItemWithAttachablesAndPost or the cast fails. The fresh item has no post entry, so
        // the post text is prepended again here. The host gets the same object before the prepend,
        // so the entry also appears in the item it later returns.
        feedItem = (FeedItemWithAttachablesAndPost)new FeedItemFactory().createListItemFromNewsItem(newsItem);
        listener.updateNewsItem(feedItem);
        Post post = feedItem.getPost();
        if (post != null) {
            Attachable postAsAttachable = new Attachable(post.text);
            feedItem.attachables.add(0, postAsAttachable);
        }
        attachablesAdapter.setItems(feedItem.attachables);
        commonControlsBinder.bind(feedItem);
    }

    @Override
    public void showItemBeingShared(FeedItem feedItem) {
        listener.updateNewsItem(feedItem);
        commonControlsBinder.bind(feedItem);
    }

    @Override
    public void showItemShareSuccess(FeedItem feedItem) {
        listener.updateNewsItem(feedItem);
        commonControlsBinder.bind(feedItem);
    }

    @Override
    public void showItemShareError(FeedItem feedItem) {
        listener.updateNewsItem(feedItem);
        commonControlsBinder.bind(feedItem);
    }

    @Override
    public void showItemLikeSuccess(FeedItem feedItem) {
        listener.updateNewsItem(feedItem);
        commonControlsBinder.bind(feedItem);
    }

    @Override
    public void onFinish() {
        listener.finishActivity();
    }

    @Override
    public void showDocumentBeingAddedToLibrary(FeedItem feedItem, Attachable attachable) {
        listener.updateNewsItem(feedItem);
        attachablesAdapter.notifyDataSetChanged();
    }

    @Override
    public void showDocumentAddedToLibrarySuccess(FeedItem feedItem, Attachable attachable) {
        listener.updateNewsItem(feedItem);
        attachablesAdapter.notifyDataSetChanged();
    }

    @Override
    public void showDocumentAddedToLibraryError(FeedItem feedItem, Attachable attachable) {
        listener.updateNewsItem(feedItem);
        attachablesAdapter.notifyDataSetChanged();
        if (isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showDocumentBeingShared(FeedItem feedItem, Attachable attachable) {
        attachablesAdapter.updateNewsItem(feedItem);
    }

    @Override
    public void showDocumentShareSuccess(FeedItem feedItem, Attachable attachable) {
        attachablesAdapter.updateNewsItem(feedItem);
    }

    @Override
    public void showDocumentShareError(FeedItem feedItem, Attachable attachable) {
        attachablesAdapter.updateNewsItem(feedItem);
        if (isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }
}

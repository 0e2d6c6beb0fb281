/*
 * Shows a new-follower feed item with three parts: a header naming who gained the connections, the
 * like/share/comment controls, and a staggered grid of the followed profiles. onViewCreated reads
 * the item from the arguments or saved state and uses it to drive the header binder, the controls
 * binder and the profiles adapter. Follow taps go to a ConnectionsPresenterImpl, whose callbacks
 * update single adapter rows. Like, share and counter taps go to an
 * AttachableDetailsPresenterImpl, whose callbacks rebind the controls and pass each new item
 * snapshot to the host Listener. Both presenters are created in onActivityCreated, after the views
 * and adapter exist.
 */
package com.evmetor.ui.news_feed.connections;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.ProfilePhotoSelector;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.CommonControlsBinder;
import com.evmetor.ui.news_feed.attachable_details.AttachableDetailsPresenter;
import com.evmetor.ui.news_feed.attachable_details.AttachableDetailsPresenterImpl;
import com.evmetor.ui.news_feed.comments.CommentActivity;
import com.evmetor.ui.news_feed.feed_item.Attachable;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item.FeedItemFactory;
import com.evmetor.ui.news_feed.feed_item.FollowableProfile;
import com.evmetor.ui.news_feed.feed_item.NewFollowerFeedItem;
import com.evmetor.ui.news_feed.feed_item_viewholder.FollowableProfilesAdapter;
import com.evmetor.ui.news_feed.feed_item_viewholder.SourceBinder;
import com.evmetor.ui.news_feed.model.CommentWithSocialProfile;
import com.evmetor.ui.news_feed.model.ContentNewFollower;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.SourceProfile;
import com.evmetor.ui.news_feed.sharers_likers.FollowableProfilePresenter;
import com.evmetor.util.UIUtils;

import java.util.List;

/**
 * Shows the list of new connections of a "new follower" feed item.
 */
public class ConnectionsFragment extends Fragment implements
    AttachableDetailsPresenter.View,
    FollowableProfilesAdapter.Listener,
    FollowableProfilePresenter.View {

    /**
     * Tag the host activity uses to find this fragment again after recreation.
     */
    public static final String FRAGMENT_TAG = ConnectionsFragment.class.getName();

    private static class BundleKeys {
        /**
         * The same key serves for the creation argument and for saved state.
         */
        static final String KEY_FEED_ITEM = "newsFeedItem";
    }

    /**
     * Puts the item into the arguments; onViewCreated reads it back only when there is no saved
     * state.
     */
    public static Fragment createInstance(FeedItem newsItem) {
        Fragment fragment = new ConnectionsFragment();
        Bundle args = new Bundle();
        args.putParcelable(BundleKeys.KEY_FEED_ITEM, newsItem);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be implemented by the host activity; onAttach casts the context to it.
     */
    public interface Listener {
        void finishActivity();

        /**
         * Receives every updated snapshot, so the host can hand back the latest item when leaving.
         */
        void updateNewsItem(FeedItem item);
    }

    private ImageLoader imageLoader;
    private ConnectionsSourceBinder sourceBinder;
    private CommonControlsBinder controlsBinder;
    private Listener listener;

    /**
     * Replaced by updateNewsItem with a freshly built item, so saved state and later follow calls
     * use the newest version.
     */
    private NewFollowerFeedItem feedItem; // News item to bind data

    private RecyclerView recyclerView;
    private FollowableProfilesAdapter adapter;

    private FollowableProfilePresenter presenter;

    private final RequestsFactoryEx requestsFactory = EvmetorApplication.getRequestsFactoryEx();

    private AttachableDetailsPresenter attachablePresenter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Listener makes this cast throw ClassCastException at
        // attach time.
        listener = (Listener) context;
    }

    /**
     * Assumes the host is an AppCompatActivity whose support action bar is already set, as
     * ConnectionsActivity does in onCreate before adding this fragment. Only the binders are built
     * here; the item is bound later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(null);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ab_back);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imageLoader = EvmetorApplication.volleyImageLoader;

        final View view = inflater.inflate(R.layout.fragment_connections, container, false);

        recyclerView = view.findViewById(R.id.content_sub_recyclerView);

        final View sourceViewGroup = view.findViewById(R.id.newsFeedItemSourceFrame);
        // The source listener interface declares no methods, so this empty implementation only
        // satisfies the constructor.
        sourceBinder = new ConnectionsSourceBinder(sourceViewGroup, imageLoader,
            new ConnectionsSourceBinder.Listener() {

            }
        );

        final View controlsContainer = view.findViewById(R.id.news_feed_common_controls_like_share);
        controlsBinder = new CommonControlsBinder(controlsContainer);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments hold the launch item; after recreation the saved copy is used instead,
        // because it may be newer than the arguments.
        if (savedInstanceState == null) {
            feedItem = getArguments().getParcelable(BundleKeys.KEY_FEED_ITEM);
        }
        else {
            feedItem = savedInstanceState.getParcelable(BundleKeys.KEY_FEED_ITEM);
        }

        // Header and controls are bound from the same item, and the controls report their taps
        // back to this fragment.
        sourceBinder.bind(feedItem);
        controlsBinder.setCommonListener(this);
        controlsBinder.bind(feedItem);

        adapter = new FollowableProfilesAdapter(this, imageLoader, Integer.MAX_VALUE);
        recyclerView.setAdapter(adapter);
        // The column count comes from an integer resource, so it can differ by device
        // configuration.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(
            getActivity().getResources().getInteger(R.integer.feed_columns_count),
            StaggeredGridLayoutManager.VERTICAL));

        // Fills the grid with the item's followed profiles; later changes arrive row by row
        // through updateProfile.
        adapter.updateProfiles(feedItem.newsItem.content.followings);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current item, including any replacement made through updateNewsItem.
        outState.putParcelable(BundleKeys.KEY_FEED_ITEM, feedItem);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Created here, after onViewCreated has set feedItem and the adapter, because the
        // presenter receives the item now and its callbacks write into the adapter.
        presenter = new ConnectionsPresenterImpl(getActivity(), this, requestsFactory);
        presenter.onActivityCreated(savedInstanceState, feedItem);
        // A separate presenter handles like, share and counter actions; its callbacks land in the
        // show* and updateNewsItem methods below.
        attachablePresenter = new AttachableDetailsPresenterImpl(getActivity(), this, EvmetorApplication.getRequestsFactoryEx());
    }


    @Override
    public void onProfileClicked(FeedItem newsItem, Profile profile) {
        // do nothing
    }

    /**
     * Passes the fragment's current feedItem instead of the item from the adapter callback, so a
     * snapshot replaced by updateNewsItem is the one used.
     */
    @Override
    public void onFollowProfileClicked(FeedItem newsItem, FollowableProfile followableProfile, boolean followMode,
                                       int position) {
        // toggling the follow relationship
        presenter.onFollowProfileClicked(this.feedItem, followableProfile, followMode, position);
    }

    @Override
    public void resolveFollowRelationship(FollowableProfile followableProfile) {
        // Asks the presenter for the actual following status
        presenter.resolveFollowRelationship(followableProfile);
    }

    @Override
    public void onShowMoreProfilesClicked(FeedItem newsItem) {
        // do nothing
    }

    /**
     * The being-followed, success and error callbacks all redraw the row from the status the
     * profile object now holds; only the error path adds a toast.
     */
    @Override
    public void showProfileBeingFollowed(FeedItem newsItem, FollowableProfile followableProfile) {
        adapter.updateProfile(followableProfile.getProfile(), followableProfile.getIsFollowedByMeStatus());
    }

    @Override
    public void showProfileFollowSuccess(FeedItem newsItem, FollowableProfile followableProfile) {
        adapter.updateProfile(followableProfile.getProfile(), followableProfile.getIsFollowedByMeStatus());
    }

    @Override
    public void showProfileFollowError(FeedItem newsItem, FollowableProfile followableProfile) {
        // Rollback the view to the previous state
        adapter.updateProfile(followableProfile.getProfile(), followableProfile.getIsFollowedByMeStatus());

        // isAdded guards the toast, since a callback can arrive after the fragment has left its
        // activity, when getActivity gives no context.
        if (isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show(); // TODO. Get specific error
        }
    }

    @Override
    public void onFollowRelationsShipResolved(Profile profile, FollowableProfile.FollowState state) {
        // Applies the state the presenter resolved for this profile to its row.
        adapter.updateProfile(profile, state);
    }

    @Override
    public void updateProfiles(List<Profile> profiles) {
        adapter.updateProfiles(profiles);
    }

    @Override
    public void showServerError(FeedItem newsItem) {

        if (isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show(); // TODO. Get specific error
        }
    }


    /**
     * The snapshot goes to the host before the presenter handles the like.
     */
    @Override
    public void onLikeClicked(FeedItem newsItem, boolean newLikeValue) {
        // store a snapshot
        listener.updateNewsItem(newsItem);

        attachablePresenter.onLikeItemClicked(newsItem, newLikeValue);
    }

    @Override
    public void onShareClicked(FeedItem newsItem) {
        // store a snapshot
        listener.updateNewsItem(newsItem);

        attachablePresenter.onShareItemClicked(newsItem);
    }

    @Override
    public void onOriginalSharerClicked(FeedItem newsItem, Profile profile) {
        // This screen does not take this callback, nor the two comment-editing callbacks below;
        // each throws when called.
        throw new UnsupportedOperationException("Invalid method call onOriginalSharerClicked()");
    }

    @Override
    public void onCommentClicked(FeedItem feedItem) {
        // Opens the comments screen with the item under the same "keyFeedItem" key the activities
        // use, setting keyExpandedComments to false where onExpandedCommentsClicked sets it to
        // true.
        final Intent intent = new Intent(getActivity(), CommentActivity.class);
        intent.putExtra("keyFeedItem", feedItem);
        intent.putExtra("keyExpandedComments", false);
        startActivityForResult(intent, CommentActivity.REQUEST_CODE);
    }

    @Override
    public void onDeleteCommentClicked(NewsItem newsItem, CommentWithSocialProfile comment,
                                       int commentPosition) {
        throw new UnsupportedOperationException("Invalid method call onDeleteCommentClicked()");
    }

    @Override
    public void onEditCommentClicked(NewsItem newsItem, CommentWithSocialProfile comment,
                                     int commentPosition) {
        throw new UnsupportedOperationException("Invalid method call onEditCommentClicked()");
    }

    @Override
    public void onExpandedCommentsClicked(FeedItem feedItem) {
        final Intent intent = new Intent(getActivity(), CommentActivity.class);
        intent.putExtra("keyFeedItem", feedItem);
        intent.putExtra("keyExpandedComments", true);
        startActivityForResult(intent, CommentActivity.REQUEST_CODE);
    }

    @Override
    public void onCommentsCounterClicked(FeedItem newsItem) {
        // Counter taps reuse the expanded-comments path.
        onExpandedCommentsClicked(newsItem);
    }

    @Override
    public void onLikesCounterClicked(FeedItem newsItem) {
        attachablePresenter.onLikesCounterClicked(newsItem);
    }

    @Override
    public void onSharesCounterClicked(FeedItem newsItem) {
        attachablePresenter.onSharesCounterClicked(newsItem);
    }

    /**
     * The document library and share callbacks below have no effect on this screen; only the
     * browser-open error shows a toast.
     */
    @Override
    public void showDocumentBeingAddedToLibrary(FeedItem newsItem, Attachable attachable) {
        // do nothing
    }

    @Override
    public void showDocumentAddedToLibrarySuccess(FeedItem newsItem, Attachable attachable) {
        // do nothing
    }

    @Override
    public void showDocumentAddedToLibraryError(FeedItem newsItem, Attachable attachable) {
        // do nothing
    }

    @Override
    public void showOpenDocumentInBrowserError(FeedItem newsItem, Attachable attachable) {
        if (isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show(); // TODO. Get specific error
        }
    }

    @Override
    public void showDocumentLocalUriResolved() {
        // do nothing
    }

    @Override
    public void showDocumentBeingShared(FeedItem newsItem, Attachable attachable) {
        // do nothing
    }

    @Override
    public void showDocumentShareSuccess(FeedItem newsItem, Attachable attachable) {
        // do nothing
    }

    @Override
    public void showDocumentShareError(FeedItem newsItem, Attachable attachable) {
        // do nothing
    }

    /**
     * Each like and share state callback stores the item with the host and rebinds the controls,
     * so the shown counts match the stored snapshot; the like error also shows a toast.
     */
    @Override
    public void showItemBeingLiked(FeedItem newsItem) {
        // store a snapshot
        listener.updateNewsItem(newsItem);

        controlsBinder.bind(newsItem);
    }

    @Override
    public void showItemLikeError(FeedItem newsItem) {
        // store a snapshot
        listener.updateNewsItem(newsItem);

        controlsBinder.bind(newsItem);

        if (isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show(); // TODO. Get specific error
        }
    }

    @Override
    public void updateNewsItem(NewsItem newsItem) {
        final FeedItemFactory feedItemFactory = new FeedItemFactory();
        // The cast requires the factory to build a NewFollowerFeedItem from this news item; any
        // other type throws ClassCastException. Only the controls are rebound, while the header
        // and profile grid keep their earlier binding.
        feedItem = (NewFollowerFeedItem) feedItemFactory.createListItemFromNewsItem(newsItem);

        // store a snapshot
        listener.updateNewsItem(feedItem);
        // update the bindings with the new snapshot
        controlsBinder.bind(feedItem);
    }

    @Override
    public void showItemBeingShared(FeedItem newsItem) {
        // store a snapshot
        listener.updateNewsItem(newsItem);

        controlsBinder.bind(newsItem);
    }

    @Override
    public void showItemShareSuccess(FeedItem newsItem) {
        // store a snapshot
        listener.updateNewsItem(newsItem);

        controlsBinder.bind(newsItem);
    }

    @Override
    public void showItemShareError(FeedItem newsItem) {
        // store a snapshot
        listener.updateNewsItem(newsItem);

        controlsBinder.bind(newsItem);
    }

    @Override
    public void showItemLikeSuccess(FeedItem newsItem) {
        // store a snapshot
        listener.updateNewsItem(newsItem);

        controlsBinder.bind(newsItem);
    }

    @Override
    public void onFinish() {
        // Lets the host close; ConnectionsActivity handles this through its back navigation.
        listener.finishActivity();
    }

    /**
     * Fills the shared source header with the new-follower sentence, the time since creation and
     * the source profile's photo; taps on the header do nothing.
     */
    public static class ConnectionsSourceBinder extends SourceBinder {

        public interface Listener {

        }

        private final ImageLoader imageLoader;
        private final Listener listener;
        private NewFollowerFeedItem feedItem;

        public ConnectionsSourceBinder(View viewGroup, ImageLoader imageLoader, Listener listener) {
            super(viewGroup);
            this.imageLoader = imageLoader;
            this.listener = listener;
        }

        @Override
        public <T extends FeedItem> void bind(T feedItem) {
            // Set before super.bind() because the overrides below read this field; an item of
            // another type throws here.
            this.feedItem = (NewFollowerFeedItem) feedItem;
            super.bind();
        }

        @Override
        protected void bindSourceText(TextView textView, TextView subTextView, TextView actionView, View decorationView) {
            final Resources resources = textView.getResources();

            final String timeFromNow = UIUtils.getTimeFromNowString(resources, feedItem.newsItem.created.getTime());
            String text;
            int start;
            int end;

            // Both branches pick the plural form and the number from the size of followings; for
            // example, 3 followings selects the resource's form for 3 and formats 3 into it.
            if (feedItem.newsItem.source.profile.isMe) {
                String connectionsQty = resources.getQuantityString(R.plurals.new_connections,
                    feedItem.newsItem.content.followings.size(),
                    feedItem.newsItem.content.followings.size());
                text = resources.getString(R.string.news_feed_new_follower_source_details_me, connectionsQty);
                // The bold, coloured range is the first "You" in the formatted text, so the string
                // resource must contain that exact word.
                start = text.indexOf("You");
                end = start + "You".length();
                decorationView.setVisibility(View.VISIBLE);
            }
            else {
                String connectionsQty = resources.getQuantityString(R.plurals.new_connections,
                    feedItem.newsItem.content.followings.size(),
                    feedItem.newsItem.content.followings.size());
                text = resources.getString(R.string.news_feed_new_follower_source_details,
                    feedItem.newsItem.source.profile.firstName,
                    feedItem.newsItem.source.profile.lastName,
                    connectionsQty);
                // from the "text" we know where to apply some spannable customisations
                start = text.indexOf(feedItem.newsItem.source.profile.firstName);
                // The last-name search starts after the first name, so a last name contained in
                // the first name is not matched there. With first name "Anna" and last name "Ann"
                // in "Anna Ann ...", start is 0, the search from 4 finds 5, and end is 8, covering
                // "Anna Ann"; searching from 0 would stop at 3.
                end = text.indexOf(feedItem.newsItem.source.profile.lastName,
                    start + feedItem.newsItem.source.profile.firstName.length()
                )
                    + feedItem.newsItem.source.profile.lastName.length();
            }
            decorationView.setVisibility(View.GONE);

            // Bold and the darker grey are applied over the same name range, while the text colour
            // set below covers the rest of the line.
            SpannableString ss = new SpannableString(text);
            ss.setSpan(new StyleSpan(Typeface.BOLD),
                start,
                end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(resources.getColor(R.color.feed_color_warm_grey_darker)),
                start,
                end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setTextColor(resources.getColor(R.color.feed_color_warm_grey_darker));
            textView.setTypeface(Typeface.DEFAULT);
            textView.setText(ss);

            // The relative time goes into the action view, and the sub-text line is hidden.
            String timeAgo = resources.getString(R.string.news_feed_new_status_source_me_time_ago, timeFromNow);
            actionView.setText(timeAgo);
            subTextView.setVisibility(View.GONE);
        }

        @Override
        protected void bindSourceImageView(NetworkImageView sourceImageView) {
            // Uses the source profile's photos, not those of the followed profiles, for the header
            // image.
            String photoUrl = ProfilePhotoSelector.getSquare48PhotoUrl(feedItem.newsItem.source.profile.photos, true);
            sourceImageView.setImageUrl(photoUrl, imageLoader);
        }

        @Override
        protected void onSourceClicked() {
            // do nothing
        }

        @Override
        protected void onActionViewClicked() {
            // do nothing
        }
    }
}

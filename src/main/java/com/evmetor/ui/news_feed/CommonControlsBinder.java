/*
 * Wires the like, share and comment controls of one feed item view and turns their taps into
 * CommonListener calls. The constructor looks up the views once. bind then stores the item and
 * refreshes each control from its counts and its liked or shared status. A single click listener
 * routes each tap by view id to a dispatch method that reads the stored item, and comment edit and
 * delete callbacks from CommentsAdapter are forwarded with the bound item's news item.
 * setCommonListener should be called before bind, because the comment counter reads the listener's
 * class while binding.
 */
package com.evmetor.ui.news_feed;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evmetor.R;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.comments.CommentsNewsFeedAdapter;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item_viewholder.CommentsAdapter;
import com.evmetor.ui.news_feed.model.CommentWithSocialProfile;
import com.evmetor.ui.news_feed.model.NewsItem;

/**
 * Binds the like, share and comment controls common to news feed items.
 */
public class CommonControlsBinder implements View.OnClickListener, CommentsAdapter.Listener {
    /**
     * Callbacks the host receives for taps on the controls; each carries the item that was bound
     * when the tap happened.
     */
    public interface CommonListener {
        public void onLikeClicked(FeedItem item, boolean shouldLike);

        public void onShareClicked(FeedItem item);

        public void onCommentClicked(FeedItem item);

        public void onExpandedCommentsClicked(FeedItem item);

        public void onSharesCounterClicked(FeedItem item);

        public void onLikesCounterClicked(FeedItem item);

        public void onCommentsCounterClicked(FeedItem item);

        public void onOriginalSharerClicked(FeedItem item, Profile sharerProfile);

        public void onEditCommentClicked(NewsItem newsItem, CommentWithSocialProfile commentWithSocialProfile, int position);

        public void onDeleteCommentClicked(NewsItem item, CommentWithSocialProfile commentWithSocialProfile, int position);
    }

    protected final Resources resources;
    protected final TextView newsFeedItemLikeButton;
    protected final TextView newsFeedItemShareButton;
    protected final TextView newsFeedItemCommentButton;
    protected final ProgressBar likeProgressBar;
    protected final ProgressBar shareProgressBar;
    protected final ViewSwitcher likeShareCommentViewSwitcher;
    protected final View likeShareCommentLinearLayout;
    protected final TextView likesCountTextView;
    protected final TextView sharesCountTextView;
    protected final TextView commentCountTextView;
    /**
     * Item from the latest bind call; every dispatch method and comment callback reads it, so a
     * recycled view reports the item it currently shows.
     */
    protected FeedItem feedItem;
    /**
     * Set through setCommonListener; the dispatch methods skip the call when it is null, but
     * bindCommentCount and the comment callbacks use it directly.
     */
    protected CommonListener listener;

    public CommonControlsBinder(View itemRoot) {
        resources = itemRoot.getResources();

        likeShareCommentViewSwitcher = itemRoot.findViewById(R.id.likeShareCommentViewSwitcher);
        likeShareCommentLinearLayout = itemRoot.findViewById(R.id.likeShareCommentLinearLayout);

        newsFeedItemLikeButton = itemRoot.findViewById(R.id.newsFeedItemLikeTextView);

        likeProgressBar = itemRoot.findViewById(R.id.newsFeedItemLikeProgressBar);
        // Progress bars start INVISIBLE rather than GONE, so they keep their layout space and the
        // row does not shift when one appears.
        likeProgressBar.setVisibility(View.INVISIBLE);

        likesCountTextView = itemRoot.findViewById(R.id.newsFeedItemLikesCountView);

        newsFeedItemShareButton = itemRoot.findViewById(R.id.newsFeedItemShareTextView);
        // Until bind replaces it, the share button uses this class's own onClick, which does
        // nothing.
        newsFeedItemShareButton.setOnClickListener(this);

        shareProgressBar = itemRoot.findViewById(R.id.newsFeedItemShareProgressBar);
        shareProgressBar.setVisibility(View.INVISIBLE);

        sharesCountTextView = itemRoot.findViewById(R.id.newsFeedItemSharesCountView);

        newsFeedItemCommentButton = itemRoot.findViewById(R.id.newsFeedItemCommentTextView);
        commentCountTextView = itemRoot.findViewById(R.id.newsFeedItemCommentCountView);
    }

    /**
     * Replaces any earlier listener; call it before bind, since binding inspects the listener.
     */
    public final void setCommonListener(CommonListener listener) {
        this.listener = listener;
    }

    public void bind(FeedItem item) {
        // clear progress icons left over from a previously bound item
        likeProgressBar.setVisibility(View.INVISIBLE);
        shareProgressBar.setVisibility(View.INVISIBLE);

        // Stored before the bind helpers run, so clicks dispatched afterwards refer to this item.
        feedItem = item;
        bindLikes(item, resources);
        bindShares(item, resources);
        bindCommentButton();
        updateCountsSwitcher(item);
        bindCommentCount(item, resources);
    }

    private void bindCommentButton() {
        newsFeedItemCommentButton.setOnClickListener(itemClickListener);
    }

    /**
     * Chooses the counts row: a non-zero sum of comments, likes and shares selects child 1 and
     * shows the layout, otherwise child 0 with the layout GONE. Example: 0 comments, 2 likes and 0
     * shares sum to 2, so child 1 is shown.
     */
    private void updateCountsSwitcher(FeedItem item) {
        int displayedChild = 0;
        int visibility = View.GONE;
        if ((item.getCommentCount() + item.getLikesCount() + item.getSharesCount()) != 0) {
            displayedChild = 1;
            visibility = View.VISIBLE;
        }
        likeShareCommentViewSwitcher.setDisplayedChild(displayedChild);
        likeShareCommentLinearLayout.setVisibility(visibility);
    }

    /**
     * For a likable item, sets the count text and click listeners, then picks the button's look
     * from the liked status; for any other item, hides the button, the progress bar and the count.
     */
    private void bindLikes(FeedItem item, Resources resources) {
        if (item.isLikable()) {
            int likesVisibility = View.GONE;

            if (item.getLikesCount() > 0) {
                likesVisibility = View.VISIBLE;
            }

            likesCountTextView.setVisibility(likesVisibility);
            // getQuantityString picks the plural form for the count and formats the count into it;
            // the text is set even when the view is hidden at zero.
            likesCountTextView.setText(resources.getQuantityString(R.plurals.likes, item.getLikesCount(), item.getLikesCount()));
            newsFeedItemLikeButton.setOnClickListener(itemClickListener);
            likesCountTextView.setOnClickListener(itemClickListener);

            switch (item.isLikedByMeStatus()) {

                case UNKNOWN:
                    // we don't know yet whether item is liked, so hide like related controls
                    likeProgressBar.setVisibility(View.INVISIBLE);
                    newsFeedItemLikeButton.setVisibility(View.INVISIBLE);
                    break;

                case NOT_DONE:
                    likeProgressBar.setVisibility(View.INVISIBLE);
                    newsFeedItemLikeButton.setVisibility(View.VISIBLE);
                    newsFeedItemLikeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_feed_like, 0, 0, 0);
                    newsFeedItemLikeButton.setText(R.string.news_feed_like);
                    break;

                case DONE:
                    likeProgressBar.setVisibility(View.INVISIBLE);
                    newsFeedItemLikeButton.setVisibility(View.VISIBLE);
                    newsFeedItemLikeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_feed_liked, 0, 0, 0);
                    newsFeedItemLikeButton.setText(R.string.news_feed_liked);
                    break;
                // While a like change is in progress only the spinner shows, and dispatchLikeClick
                // ignores taps in this state.
                case CHANGING:
                    likeProgressBar.setVisibility(View.VISIBLE);
                    newsFeedItemLikeButton.setVisibility(View.INVISIBLE);
                    break;

            }

        } else {
            newsFeedItemLikeButton.setVisibility(View.INVISIBLE);
            likeProgressBar.setVisibility(View.INVISIBLE);
            likesCountTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors bindLikes for shares, except that a shared item keeps a visible but disabled button
     * with grey text and icon.
     */
    private void bindShares(FeedItem item, Resources resources) {
        if (item.isShareable()) {
            int sharesVisibility = View.GONE;

            if (item.getSharesCount() > 0) {
                sharesVisibility = View.VISIBLE;
            }

            sharesCountTextView.setVisibility(sharesVisibility);
            sharesCountTextView.setText(resources.getQuantityString(R.plurals.shares, item.getSharesCount(), item.getSharesCount()));
            newsFeedItemShareButton.setOnClickListener(itemClickListener);
            sharesCountTextView.setOnClickListener(itemClickListener);

            switch (item.getSharedByMeStatus()) {

                case UNKNOWN:
                    // we don't know yet whether item is shared, so hide share related controls
                    newsFeedItemShareButton.setVisibility(View.INVISIBLE);
                    shareProgressBar.setVisibility(View.INVISIBLE);

                    break;
                case NOT_DONE:
                    // Re-enabled here because a recycled view may still carry the disabled state
                    // from a previously bound shared item.
                    newsFeedItemShareButton.setEnabled(true);
                    newsFeedItemShareButton.setTextColor(resources.getColor(R.color.feed_color_elsevier));
                    newsFeedItemShareButton.setVisibility(View.VISIBLE);
                    shareProgressBar.setVisibility(View.INVISIBLE);
                    newsFeedItemShareButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_feed_share, 0, 0, 0);
                    newsFeedItemShareButton.setText(R.string.news_feed_share);
                    break;
                case DONE:
                    newsFeedItemShareButton.setEnabled(false);
                    newsFeedItemShareButton.setTextColor(resources.getColor(R.color.feed_color_greyish));
                    newsFeedItemShareButton.setVisibility(View.VISIBLE);
                    shareProgressBar.setVisibility(View.INVISIBLE);
                    newsFeedItemShareButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_feed_share_disabled, 0, 0, 0);
                    newsFeedItemShareButton.setText(R.string.news_feed_shared);
                    break;
                case CHANGING:
                    newsFeedItemShareButton.setVisibility(View.INVISIBLE);
                    shareProgressBar.setVisibility(View.VISIBLE);
                    break;
            }

        } else {
            newsFeedItemShareButton.setVisibility(View.INVISIBLE);
            shareProgressBar.setVisibility(View.INVISIBLE);
            sharesCountTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the count only above zero. When the listener's class implements
     * CommentsNewsFeedAdapter.CommentCountDisabled, the counter is made unclickable, disabled and
     * italic instead of dispatching. isAssignableFrom on the listener's class acts as an
     * instanceof check and needs a non-null listener.
     */
    private void bindCommentCount(FeedItem item, Resources resources) {
        int commentCount = item.getCommentCount();
        commentCountTextView.setVisibility(commentCount > 0 ? View.VISIBLE : View.GONE);
        commentCountTextView.setText(resources.getQuantityString(R.plurals.comments, commentCount, commentCount));

        if (CommentsNewsFeedAdapter.CommentCountDisabled.class.isAssignableFrom(listener.getClass())) {
            commentCountTextView.setOnClickListener(null);
            commentCountTextView.setEnabled(false);
            commentCountTextView.setTypeface(null, Typeface.ITALIC);
        } else {
            commentCountTextView.setOnClickListener(itemClickListener);
        }
    }

    private void dispatchCommentsCounterClick() {
        if (listener != null) {
            listener.onCommentsCounterClicked(feedItem);
        }
    }

    private void dispatchLikesCounterClick() {
        if (listener != null) {
            listener.onLikesCounterClicked(feedItem);
        }
    }

    private void dispatchSharesCounterClick() {
        if (listener != null) {
            listener.onSharesCounterClicked(feedItem);
        }
    }

    /**
     * Protected, unlike the other dispatchers, so a subclass can override what a comment tap does.
     */
    protected void onCommentClicked() {
        if (listener != null) {
            listener.onCommentClicked(feedItem);
        }
    }

    /**
     * Turns a tap into a like (true) when the item is not yet liked and an unlike (false) when it
     * is; UNKNOWN and CHANGING taps are dropped, so nothing is sent while the status is unresolved
     * or a change is pending.
     */
    private void dispatchLikeClick() {
        if (listener != null) {
            switch (feedItem.isLikedByMeStatus()) {
                case NOT_DONE:
                    listener.onLikeClicked(feedItem, true);
                    break;

                case DONE:
                    listener.onLikeClicked(feedItem, false);
                    break;

                default:
                    return;
            }

        }
    }

    /**
     * Only a not-yet-shared item dispatches; shared, unknown or changing states ignore the tap, so
     * there is no unshare path here.
     */
    private void dispatchShareClick() {
        if (listener != null) {
            switch (feedItem.getSharedByMeStatus()) {
                case NOT_DONE:
                    listener.onShareClicked(feedItem);
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Passes the stored item's original sharer along with the item itself.
     */
    private void dispatchOriginalSharerClick() {
        if (listener != null) {
            listener.onOriginalSharerClicked(feedItem, feedItem.getOriginalSharer());
        }
    }

    /**
     * One listener for every control, routed by view id; ids that match no case are ignored. As a
     * field initializer it exists before the constructor body runs.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.newsFeedItemLikeTextView:
                    dispatchLikeClick();
                    break;
                case R.id.newsFeedItemShareTextView:
                    dispatchShareClick();
                    break;
                case R.id.newsFeedItemCommentTextView:
                    onCommentClicked();
                    break;
                case R.id.newsFeedItemLikesCountView:
                    dispatchLikesCounterClick();
                    break;
                case R.id.newsFeedItemSharesCountView:
                    dispatchSharesCounterClick();
                    break;
                case R.id.newsFeedItemCommentCountView:
                    dispatchCommentsCounterClick();
                    break;
                case R.id.sharerText:
                    dispatchOriginalSharerClick();
                    break;
            }
        }
    };

    /**
     * Required by View.OnClickListener; its one use in this class is as the placeholder share
     * listener set in the constructor.
     */
    @Override
    public void onClick(View v) {
        // do nothing
    }

    /**
     * Forwards with the bound item's news item; this needs both an earlier bind and a non-null
     * listener.
     */
    @Override
    public void onEditCommentClicked(CommentWithSocialProfile commentWithSocialProfile, int position) {
        listener.onEditCommentClicked(feedItem.newsItem, commentWithSocialProfile, position);
    }

    @Override
    public void onDeleteCommentClicked(CommentWithSocialProfile commentWithSocialProfile, int position) {
        listener.onDeleteCommentClicked(feedItem.newsItem, commentWithSocialProfile, position);
    }
}

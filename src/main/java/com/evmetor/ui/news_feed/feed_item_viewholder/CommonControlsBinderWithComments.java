/*
 * Extends the shared feed-item controls with a list of comments under the buttons. The constructor
 * builds a CommentsAdapter and registers itself as that adapter's listener. Edit and delete taps
 * on a comment are then forwarded to this class's Listener together with the bound item's
 * NewsItem. Each bind runs the parent's bind first and then updateCountsSwitcher. Based on the
 * adapter's showLatest flag, that picks either a one-comment preview with a working comment button
 * or the full list with the button disabled.
 */
package com.evmetor.ui.news_feed.feed_item_viewholder;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.evmetor.R;
import com.evmetor.ui.news_feed.CommonControlsBinder;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.model.CommentWithSocialProfile;
import com.evmetor.ui.news_feed.model.NewsItem;

import java.util.Arrays;

public class CommonControlsBinderWithComments extends CommonControlsBinder implements View.OnClickListener, CommentsAdapter.Listener {
    private final TextView previousCommentsView;
    private final RecyclerView commentsRecyclerView;
    private final CommentsAdapter commentsAdapter;
    private CommonControlsBinderWithComments.Listener listener;

    public CommonControlsBinderWithComments(View commonControlsView, ImageLoader imageLoader, boolean showLatest) {
        super(commonControlsView);

        // remove parent onclick
        commonControlsView.findViewById(R.id.buttonsLayout).setOnClickListener(null);

        previousCommentsView = commonControlsView.findViewById(R.id.previousCommentsView);

        commentsRecyclerView = commonControlsView.findViewById(R.id.commentsRecyclerView);
        commentsRecyclerView.setLayoutManager(new LinearLayoutManager(commentsRecyclerView.getContext()));

        commentsAdapter = new CommentsAdapter(imageLoader, showLatest);
        commentsAdapter.setListener(this);
        commentsRecyclerView.setAdapter(commentsAdapter);
    }

    public void setListener(CommonControlsBinderWithComments.Listener listener) {
        // The same object serves as the parent's common listener, so parent-driven actions and
        // comment actions reach one receiver.
        super.setCommonListener(listener);
        this.listener = listener;
    }

    @Override
    public void bind(FeedItem item) {
        super.bind(item);
        updateCountsSwitcher(item);
    }

    private void updateCountsSwitcher(FeedItem feedItem) {
        // The list is shown only for commentable items that already have comments; otherwise it is
        // GONE in either mode.
        if (feedItem.isCommentable() && !feedItem.newsItem.comments.latest.isEmpty()) {

            if (commentsAdapter.isShowLatest()) {
                // Preview mode shows only the last element of latest: with three comments, index 2
                // alone is shown, wrapped in a fixed-size one-element list.
                CommentWithSocialProfile comment = feedItem.newsItem.comments.latest.get(
                        feedItem.newsItem.comments.latest.size() - 1);
                commentsAdapter.setItems(Arrays.asList(new CommentWithSocialProfile[]{comment}));
            }

            commentsRecyclerView.setVisibility(View.VISIBLE);
        } else {
            commentsRecyclerView.setVisibility(View.GONE);
        }

        // when all comments are listed, the comment button is disabled
        if (commentsAdapter.isShowLatest()) {
            newsFeedItemCommentButton.setOnClickListener(this);
        } else {
            // Full mode hands the whole latest list to the adapter, even when the list view was
            // hidden above.
            commentsAdapter.setItems(feedItem.newsItem.comments.latest);
            newsFeedItemCommentButton.setTextColor(resources.getColor(R.color.feed_color_greyish));
            newsFeedItemCommentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_feed_comment_disabled, 0, 0, 0);
            newsFeedItemCommentButton.setOnClickListener(null);
            newsFeedItemCommentButton.setEnabled(false);
        }

        // The previous-comments link is hidden on every bind.
        previousCommentsView.setVisibility(View.GONE);
    }

    @Override
    final public void onClick(View v) {
        // In preview mode the comment button routes here and on to the parent's onCommentClicked.
        switch (v.getId()) {
            case R.id.newsFeedItemCommentTextView:
                onCommentClicked();
                break;
            case R.id.previousCommentsView:
                onPreviousCommentsClicked();
                break;
        }
    }

    @Override
    public void onEditCommentClicked(CommentWithSocialProfile comment, int position) {
        if (listener != null) {
            // The position is the one CommentsAdapter read with getAdapterPosition at tap time.
            listener.onEditCommentClicked(feedItem.newsItem, comment, position);
        }
    }

    @Override
    public void onDeleteCommentClicked(CommentWithSocialProfile comment, int position) {
        if (listener != null) {
            listener.onDeleteCommentClicked(feedItem.newsItem, comment, position);
        }
    }

    public void onPreviousCommentsClicked() {
        if (listener != null) {
            listener.onExpandedCommentsClicked(feedItem);
        }
    }

    public interface Listener extends CommonControlsBinder.CommonListener {
        @Override
        void onDeleteCommentClicked(NewsItem newsItem, CommentWithSocialProfile comment, int position);

        @Override
        void onEditCommentClicked(NewsItem newsItem, CommentWithSocialProfile comment, int position);

        @Override
        void onExpandedCommentsClicked(FeedItem feedItem);
    }
}

/*
 * Binds a status-post feed item into a card made of three cooperating parts. A nested
 * NewStatusSourceBinder fills the header with the author's name, the post time, an avatar and a
 * delete action that appears only on the viewer's own posts. A CommonControlsBinderWithComments
 * handles the shared controls, and an AttachablesAdapter shows attachments in a nested list, with
 * a "show more" row once there are more than two. Clicks from all three parts are forwarded,
 * together with the bound feed item, to the single Listener given to setListener.
 */
package com.evmetor.ui.news_feed.feed_item_viewholder;

import android.content.res.Resources;
import android.graphics.Typeface;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.evmetor.R;
import com.evmetor.model.ProfilePhotoSelector;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.feed_item.Attachable;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item.NewStatusFeedItem;
import com.evmetor.ui.news_feed.model.ContentNewStatus;
import com.evmetor.ui.news_feed.model.SourceProfile;
import com.evmetor.util.UIUtils;

/**
 * Implements AttachablesAdapter.Listener so that attachment actions from the nested list return
 * here. Each one is then forwarded with the currently bound feedItem added.
 */
public class NewStatusItemViewHolder extends FeedItemViewHolder<NewStatusFeedItem> implements AttachablesAdapter.Listener {

    private final View rootView;
    private Listener listener;
    private final TextView titleView;
    private final View divider;

    private final TextView showMoreText;
    private final View showMoreLayout;

    private final CommonControlsBinderWithComments commonControlsBinder;
    private final NewStatusSourceBinder sourceBinder;

    private final AttachablesAdapter attachablesAdapter;

    /**
     * Passes true, so cards built through this overload always show comments; the three-argument
     * overload lets the caller choose.
     */
    public static NewStatusItemViewHolder create(ViewGroup parent, ImageLoader imageLoader) {
        ViewGroup rootView = createView(parent, R.layout.include_news_feed_item_new_status);
        return new NewStatusItemViewHolder(rootView, imageLoader, true);
    }

    public static NewStatusItemViewHolder create(ViewGroup parent, ImageLoader imageLoader, boolean showComments) {
        ViewGroup rootView = createView(parent, R.layout.include_news_feed_item_new_status);
        return new NewStatusItemViewHolder(rootView, imageLoader, showComments);
    }

    private NewStatusItemViewHolder(ViewGroup rootView, ImageLoader imageLoader, boolean showComments) {
        super(rootView, imageLoader);
        this.rootView = rootView;

        attachablesAdapter = new AttachablesAdapter(false, true, 2);
        attachablesAdapter.setListener(this);

        // The attachment list lives inside contentFrame, which comes from the superclass. It uses
        // a LinearLayoutManager, whose default orientation is vertical, so attachments stack one
        // under another.
        RecyclerView attachablesRecyclerView = contentFrame.findViewById(R.id.content_sub_recyclerView);
        attachablesRecyclerView.setLayoutManager(new LinearLayoutManager(attachablesRecyclerView.getContext()));
        attachablesRecyclerView.setAdapter(attachablesAdapter);

        View commonControlsRootView = rootView.findViewById(R.id.newsFeedCommonControlsViewGroup);
        commonControlsBinder = new CommonControlsBinderWithComments(commonControlsRootView, imageLoader, showComments);

        View sourceRootView = rootView.findViewById(R.id.newsFeedItemSourceFrame);
        // The anonymous listener reads the listener field when a click happens, not when it is
        // built. So a listener set later through setListener still receives header clicks.
        sourceBinder = new NewStatusSourceBinder(sourceRootView, imageLoader, new NewStatusSourceBinder.Listener() {
            @Override
            public void onProfileClicked(NewStatusFeedItem feedItem, Profile profile) {
                listener.onProfileClicked(feedItem, profile);
            }

            @Override
            public void onDeleteUserPost(NewStatusFeedItem feedItem, String postId, Profile profile) {
                listener.onDeleteUserPost(feedItem, postId, profile);
            }
        });

        titleView = contentFrame.findViewById(R.id.content_new_status_title);
        // Needs LinkMovementMethod so that clickable spans in the title text respond to taps
        // instead of being drawn as plain text.
        titleView.setMovementMethod(LinkMovementMethod.getInstance());
        divider = contentFrame.findViewById(R.id.divider);
        showMoreText = contentFrame.findViewById(R.id.showMoreText);
        showMoreLayout = contentFrame.findViewById(R.id.showMoreLayout);

    }


    public View getView() {
        return rootView;
    }

    /**
     * Listener extends CommonControlsBinderWithComments.Listener, so the same object is handed to
     * the common controls binder and handles their callbacks too.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        commonControlsBinder.setListener(listener);
    }


    @Override
    protected void bindItem(NewStatusFeedItem item) {

        sourceBinder.bind(item);
        commonControlsBinder.bind(item);

        titleView.setText(processTaggedUsers(item.newsItem.content.post));
        // The divider shows only when there is at least one attachable; an empty list hides it and
        // leaves no gap.
        if (item.attachables.isEmpty()) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }

        // The adapter always receives the full list, and the count shown in the show-more text is
        // derived from that same list.
        attachablesAdapter.setItems(item.attachables);

        Resources res = showMoreText.getResources();

        // Only the first two attachables are shown inline; the rest are behind "show more"
        if (item.attachables.size() > 2) {
            showMoreLayout.setVisibility(View.VISIBLE);
            // The number passed is the count that is not shown inline. For example, 5 attachables
            // show the row with 5 - 2 = 3, while 2 or fewer hide it.
            showMoreText.setText(res.getString(R.string.show_more, item.attachables.size() - 2));

        } else {

            showMoreLayout.setVisibility(View.GONE);
        }

        // The click listener is replaced on every bind so that it captures this call's item. A
        // recycled card therefore never reports the item it showed before.
        showMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShowMoreClicked(item);
            }
        });

    }


    @Override
    protected void onItemClicked() {
        if (listener != null) {
            // Tapping the card body opens the author's profile, the same action as tapping the
            // header. Until a listener is set, the tap is ignored.
            listener.onProfileClicked(feedItem, feedItem.newsItem.source.profile);
        }
    }

    @Override
    public void onGetFullTextClicked(Attachable attachable, int position) {
        listener.onGetFullTextClicked(feedItem, attachable, position);
    }

    @Override
    public CommonControlsBinderWithComments getCommonControlsBinder() {
        return commonControlsBinder;
    }

    @Override
    public void onShareDocumentClicked(Attachable attachable) {
    }

    @Override
    public void onOpenInLibraryClicked(Attachable attachable) {
        listener.onOpenInLibraryClicked(feedItem, attachable);
    }

    @Override
    public void onAddToLibraryClicked(Attachable attachable, int position) {
        // The adapter's "add to library" action is reported to the listener as a request to create
        // a document copy, with the same attachable and position.
        listener.onCreateDocumentCopyClicked(feedItem, attachable, position);
    }

    @Override
    public void onResolveDocumentUri(Attachable attachable) {
        listener.resolveDocumentUri(attachable);
    }

    /**
     * One object handles every callback of this card, since the interface also includes all the
     * common controls callbacks.
     */
    public interface Listener extends CommonControlsBinderWithComments.Listener {
        void onProfileClicked(FeedItem feedItem, Profile profile);

        void onCreateDocumentCopyClicked(FeedItem feedItem, Attachable attachable, int position);

        void onGetFullTextClicked(FeedItem feedItem, Attachable attachable, int position);

        void onOpenInLibraryClicked(FeedItem feedItem, Attachable attachable);

        void onDeleteUserPost(FeedItem feedItem, String postId, Profile profile);

        void resolveDocumentUri(Attachable attachable);

        void onShowMoreClicked(FeedItem feedItem);
    }

    /**
     * Fills the card header for status posts. bind stores the item in currentItem before the base
     * bind runs, because every hook below reads currentItem.
     */
    public static class NewStatusSourceBinder extends SourceBinder {

        public interface Listener {
            void onProfileClicked(NewStatusFeedItem feedItem, Profile profile);

            void onDeleteUserPost(NewStatusFeedItem feedItem, String postId, Profile profile);
        }

        private final Listener listener;
        private final ImageLoader imageLoader;
        private NewStatusFeedItem currentItem;

        public NewStatusSourceBinder(View rootView, ImageLoader imageLoader, Listener listener) {
            super(rootView);
            this.imageLoader = imageLoader;
            this.listener = listener;
        }

        @Override
        public <T extends FeedItem> void bind(T feedItem) {
            // The cast throws ClassCastException if any feed item other than a NewStatusFeedItem
            // is passed.
            currentItem = (NewStatusFeedItem) feedItem;
            super.bind();
        }

        @Override
        protected void bindSourceText(TextView sourceName, TextView sourceSubtitle, TextView sourceTimeAgo, View actionView) {
            Resources res = sourceName.getResources();
            String timeAgoStr =  UIUtils.getTimeFromNowString(res, currentItem.newsItem.created.getTime());
            String textStr, meText;
            int meTextStart, meTextEnd;
            // For the viewer's own post, the header uses a fixed string with "You" emphasized and
            // shows the action view used for deletion. For anyone else's post, it formats the
            // first and last name and hides that view.
            if (currentItem.newsItem.source.profile.isMe) {
                textStr = res.getString(R.string.news_feed_new_status_source_me);
                meText = "You";
                meTextStart = textStr.indexOf(meText);
                meTextEnd = meTextStart + meText.length();
                actionView.setVisibility(View.VISIBLE);
            } else {
                String firstName = currentItem.newsItem.source.profile.firstName;
                String lastName = currentItem.newsItem.source.profile.lastName;
                textStr = res.getString(R.string.news_feed_new_status_source, firstName, lastName);
                meTextStart = textStr.indexOf(firstName);
                // The last name is searched only after the end of the first name, so a last name
                // that also occurs earlier cannot pull the span back. For example, in "Ann Ann
                // wrote" the first name starts at 0, the search for the last name begins at 3 and
                // finds it at 4, and the end is 4 + 3 = 7.
                meTextEnd = textStr.indexOf(lastName, meTextStart + firstName.length()) + lastName.length();
                actionView.setVisibility(View.GONE);
            }

            Spannable sourceText = new SpannableString(textStr);
            // Bold and color cover the same range. The TextView itself is then reset to the
            // default typeface and the same color, so only the name range looks emphasized.
            sourceText.setSpan(new StyleSpan(Typeface.BOLD), meTextStart, meTextEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sourceText.setSpan(new ForegroundColorSpan(res.getColor(R.color.feed_color_warm_grey_darker)), meTextStart, meTextEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sourceName.setTextColor(res.getColor(R.color.feed_color_warm_grey_darker));
            sourceName.setTypeface(Typeface.DEFAULT);
            sourceName.setText(sourceText);
            // The time-ago text comes from newsItem.created, and the subtitle is hidden because
            // status posts have none.
            sourceTimeAgo.setText(res.getString(R.string.news_feed_new_status_source_me_time_ago, timeAgoStr));
            sourceSubtitle.setVisibility(View.GONE);
        }

        @Override
        protected void bindSourceImageView(NetworkImageView sourceImageView) {
            sourceImageView.setImageUrl(ProfilePhotoSelector.getSquare48PhotoUrl(currentItem.newsItem.source.profile.photos, true), imageLoader);
        }

        @Override
        protected void onSourceClicked() {
            if (listener != null) {

                listener.onProfileClicked(currentItem, currentItem.newsItem.source.profile);
            }

        }

        @Override
        protected void onActionViewClicked() {
            if (listener != null) {
                // Deletion is requested with the post id from the item's content, together with
                // the author's profile.
                listener.onDeleteUserPost(currentItem, currentItem.newsItem.content.post.id, currentItem.newsItem.source.profile);
            }
        }

    }
}

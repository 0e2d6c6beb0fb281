/*
 * Binds one feed row announcing that a person added documents to a group. A nested source binder
 * builds the header sentence, making the person's name and the group name bold and darker. A
 * CommonControlsBinderWithComments draws the shared controls, and a nested RecyclerView lists the
 * item's attachables. When there are more than two, a "show more" row counts the rest. Attachable
 * callbacks come back into this holder, which forwards them to its own Listener together with the
 * inherited feedItem; setListener has to run before any click arrives.
 */
package com.evmetor.ui.news_feed.feed_item_viewholder;

import android.content.res.Resources;
import android.graphics.Typeface;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.evmetor.ui.news_feed.feed_item.GroupDocAddedFeedItem;
import com.evmetor.ui.news_feed.model.SourceProfile;
import com.evmetor.util.UIUtils;

public class GroupDocAddedItemViewHolder extends FeedItemViewHolder<GroupDocAddedFeedItem> implements AttachablesAdapter.Listener {

    /**
     * Implemented by the screen; attachable actions arrive here with the row's feed item added.
     */
    public interface Listener extends CommonControlsBinderWithComments.Listener {
        void onProfileClicked(FeedItem feedItem, Profile profile);
        void onGetFullTextClicked(GroupDocAddedFeedItem feedItem, Attachable attachable, int position);
        void onOpenInLibraryClicked(FeedItem feedItem, Attachable attachable);
        void onCloneDocumentClicked(FeedItem feedItem, Attachable attachable, int position);
        void resolveDocumentUri(Attachable attachable);
        void onShowMoreClicked(FeedItem feedItem);
    }

    /**
     * Fills the row header with the generated sentence, the source person's photo and a "time ago"
     * line, and reports header taps.
     */
    public static class GroupDocAddedSourceBinder extends SourceBinder {

        public interface Listener {
            void onProfileClicked(GroupDocAddedFeedItem feedItem, Profile profile);
        }

        private final ImageLoader imageLoader;

        /**
         * Current item; the overridden header hooks below read it, so bind sets it before calling
         * super.bind().
         */
        private GroupDocAddedFeedItem feedItem;
        private final Listener listener;

        public GroupDocAddedSourceBinder(View root, ImageLoader imageLoader, Listener listener) {
            super(root);
            this.imageLoader = imageLoader;
            this.listener = listener;
        }

        @Override
        public <T extends FeedItem> void bind(T feedItem) {
            // The cast throws ClassCastException if another FeedItem type is passed.
            this.feedItem = (GroupDocAddedFeedItem) feedItem;
            super.bind();
        }

        @Override
        protected void bindSourceText(TextView sourceName, TextView sourceSubtitle, TextView sourceTimeAgo, View newsFeedItemSourceActionView) {
            Resources resources = sourceName.getResources();

            // Relative time of the news item's creation, later wrapped in its own format string.
            String timeAgo = UIUtils.getTimeFromNowString(sourceName.getResources(), feedItem.newsItem.created.getTime());

            String text;
            int nameStart;
            int nameEnd;
            if (feedItem.newsItem.source.profile.isMe) {
                // getQuantityString picks the plural form from totalCount and inserts that same
                // count as the number, so one document and several documents read correctly.
                text = resources.getString(R.string.news_feed_group_doc_added_title_me,
                        resources.getQuantityString(R.plurals.documents, feedItem.newsItem.content.totalCount, feedItem.newsItem.content.totalCount),
                        feedItem.newsItem.content.group.name);
                // The highlighted name span covers the literal word "You" in the formatted text.
                nameStart = text.indexOf("You");
                nameEnd = nameStart + "You".length();

                // This text is replaced by the styled sentence further down, before the method
                // returns.
                sourceName.setText(resources.getString(R.string.news_feed_group_doc_added_title_me));

            } else {
                text = resources.getString(R.string.news_feed_group_doc_added_title,
                        feedItem.newsItem.source.profile.firstName,
                        feedItem.newsItem.source.profile.lastName,
                        resources.getQuantityString(R.plurals.documents, feedItem.newsItem.content.totalCount, feedItem.newsItem.content.totalCount),
                        feedItem.newsItem.content.group.name);

                // Span runs from the first name's start to the end of the last name found after
                // it, e.g. "Ana Li added 3 documents to Lab" gives nameStart 0, first-name end 3,
                // last name found at 4, nameEnd 6, so "Ana Li" is highlighted.
                nameStart = text.indexOf(feedItem.newsItem.source.profile.firstName);
                nameEnd = nameStart + feedItem.newsItem.source.profile.firstName.length();
                nameEnd = text.indexOf(feedItem.newsItem.source.profile.lastName, nameEnd);
                nameEnd += feedItem.newsItem.source.profile.lastName.length();
            }

            // The first occurrence of the group name in the sentence is the one highlighted.
            int titleStart = text.indexOf(feedItem.newsItem.content.group.name);
            int titleEnd = titleStart + feedItem.newsItem.content.group.name.length();

            // Name and group name each get bold and the darker grey; spans are exclusive at both
            // ends, so nothing typed next to them inherits the style.
            Spannable sb = new SpannableString(text);
            sb.setSpan(new StyleSpan(Typeface.BOLD), nameStart, nameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(resources.getColor(R.color.feed_color_warm_grey_darker)), nameStart, nameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.BOLD), titleStart, titleEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(resources.getColor(R.color.feed_color_warm_grey_darker)), titleStart, titleEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The base colour and plain typeface are set on the view so text outside the spans is
            // not bold.
            sourceName.setTextColor(resources.getColor(R.color.feed_color_warm_grey_darker));
            sourceName.setTypeface(Typeface.DEFAULT);
            sourceName.setText(sb);

            // This item type has no subtitle line.
            sourceSubtitle.setVisibility(View.GONE);
            sourceTimeAgo.setText(resources.getString(R.string.news_feed_group_doc_added_title_time_ago, timeAgo));
        }

        @Override
        protected void bindSourceImageView(NetworkImageView sourceImage) {
            String url = ProfilePhotoSelector.getSquare48PhotoUrl(feedItem.newsItem.source.profile.photos, true);
            sourceImage.setImageUrl(url, imageLoader);
        }

        @Override
        protected void onSourceClicked() {
            // Header taps report the source person's profile, and only when a listener was given.
            if (listener != null) {
                listener.onProfileClicked(feedItem, feedItem.newsItem.source.profile);
            }
        }

        @Override
        protected void onActionViewClicked() { }
    }


    /**
     * Comments shown by default; the overload below lets the caller choose.
     */
    public static GroupDocAddedItemViewHolder create(ViewGroup itemViewGroup, ImageLoader imageLoader) {
        ViewGroup itemLayout = createView(itemViewGroup, R.layout.include_news_feed_item_group_doc_added);
        return new GroupDocAddedItemViewHolder(itemLayout, imageLoader, true);
    }

    public static GroupDocAddedItemViewHolder create(ViewGroup itemViewGroup, ImageLoader imageLoader, boolean showComment) {
        ViewGroup itemLayout = createView(itemViewGroup, R.layout.include_news_feed_item_group_doc_added);
        return new GroupDocAddedItemViewHolder(itemLayout, imageLoader, showComment);
    }

    private Listener listener;
    private final CommonControlsBinderWithComments commonControlsBinder;
    private final SourceBinder sourceBinder;
    private final AttachablesAdapter attachablesAdapter;
    private final TextView showMoreText;
    private final View showMoreLayout;

    private GroupDocAddedItemViewHolder(ViewGroup root, ImageLoader imageLoader, boolean showComment) {
        super(root, imageLoader);

        View commonControlsViewGroup = root.findViewById(R.id.newsFeedCommonControlsViewGroup);
        commonControlsBinder = new CommonControlsBinderWithComments(commonControlsViewGroup, imageLoader, showComment);

        View newsFeedItemSourceFrame = root.findViewById(R.id.newsFeedItemSourceFrame);
        // Header taps reach the outer listener at tap time, so a listener set later through
        // setListener is still used.
        sourceBinder = new GroupDocAddedSourceBinder(newsFeedItemSourceFrame, imageLoader, new GroupDocAddedSourceBinder.Listener() {
            @Override
            public void onProfileClicked(GroupDocAddedFeedItem feedItem, Profile profile) {
                listener.onProfileClicked(feedItem, profile);
            }
        });

        // bindItem treats the first two attachables as shown inline.
        attachablesAdapter = new AttachablesAdapter(false, false, 2);
        attachablesAdapter.setListener(this);

        showMoreText = contentFrame.findViewById(R.id.showMoreText);
        showMoreLayout = contentFrame.findViewById(R.id.showMoreLayout);

        RecyclerView recyclerView = contentFrame.findViewById(R.id.content_sub_recyclerView);
        // Attachables are listed vertically inside the row.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(attachablesAdapter);
    }

    @Override
    public void onGetFullTextClicked(Attachable attachable, int position) {
        // Attachable callbacks add the inherited current feedItem before reaching the screen's
        // listener.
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
        listener.onCloneDocumentClicked(feedItem, attachable, position);
    }

    @Override
    public void onResolveDocumentUri(Attachable attachable) {
        listener.resolveDocumentUri(attachable);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        // The common controls get the same listener, as Listener extends their listener type.
        commonControlsBinder.setListener(listener);
    }

    @Override
    protected void bindItem(final GroupDocAddedFeedItem item) {
        sourceBinder.bind(item);
        commonControlsBinder.bind(item);

        attachablesAdapter.setItems(item.attachables);
        Resources resources = showMoreText.getResources();
        // Example: 5 attachables shows the row with a count of 3; 2 or fewer hides it.
        if (item.attachables.size() > 2) {
            showMoreLayout.setVisibility(View.VISIBLE);
            showMoreText.setText(resources.getString(R.string.show_more, item.attachables.size() - 2));
        } else {
            showMoreLayout.setVisibility(View.GONE);
        }

        // Set again on every bind so the tap reports the item now bound, not one from a recycled
        // row.
        showMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onShowMoreClicked(item);
            }
        });
    }

    @Override
    protected void onItemClicked() {
        if (listener != null) {
            Profile profile = feedItem.newsItem.source.profile;
            listener.onProfileClicked(feedItem, profile);
        }
    }
}

/*
 * Binds a news-feed entry for newly published documents: a source header naming the publisher with
 * a document count, common controls with optional comments, and a nested list of attachables with
 * a "show more" row beyond two. The holder is itself the AttachablesAdapter's listener. It
 * forwards each document action to its own Listener and adds the currently bound feedItem. That
 * Listener also extends the common-controls listener, so the single object passed to setListener
 * serves both.
 */
package com.evmetor.ui.news_feed.feed_item_viewholder;

import android.content.res.Resources;
import android.graphics.Typeface;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.evmetor.ui.news_feed.feed_item.NewPubFeedItem;
import com.evmetor.util.UIUtils;

public class NewPubItemViewHolder extends FeedItemViewHolder<NewPubFeedItem> implements AttachablesAdapter.Listener {

    private final CommonControlsBinderWithComments commonControlsBinder;
    private final NewPubSourceBinder sourceBinder;
    private final AttachablesAdapter attachablesAdapter;
    /**
     * Not set by the constructor; setListener has to be called before any click is forwarded,
     * since most forwarding methods call it without a null check.
     */
    private Listener listener;
    private final View showMoreLayout;
    private final TextView showMoreText;

    /**
     * Receives every action from this entry; methods that take an item receive the bound feedItem,
     * and the position arguments are adapter positions from the nested list.
     */
    public interface Listener extends CommonControlsBinderWithComments.Listener {
        void onShowMoreClicked(FeedItem item);
        void onProfileClicked(FeedItem item, Profile profile);
        void onGetFullTextClicked(FeedItem item, Attachable attachable, int position);
        void onShareDocumentClicked(FeedItem item, Attachable attachable);
        void onOpenInLibraryClicked(FeedItem item, Attachable attachable);
        void onCloneDocumentClicked(FeedItem item, Attachable attachable, int position);
        void resolveDocumentUri(Attachable attachable);
    }

    public static NewPubItemViewHolder create(ViewGroup parent, ImageLoader imageLoader) {
        ViewGroup rootView = createView(parent, R.layout.include_news_feed_item_new_pub);
        // Convenience overload that always includes the comment controls.
        return new NewPubItemViewHolder(rootView, imageLoader, true);
    }

    public static NewPubItemViewHolder create(ViewGroup parent, ImageLoader imageLoader, boolean includeComments) {
        ViewGroup rootView = createView(parent, R.layout.include_news_feed_item_new_pub);
        return new NewPubItemViewHolder(rootView, imageLoader, includeComments);
    }

    private NewPubItemViewHolder(ViewGroup parent, ImageLoader imageLoader, boolean includeComments) {
        super(parent, imageLoader);

        View commonControls = parent.findViewById(R.id.newsFeedCommonControlsViewGroup);
        commonControlsBinder = new CommonControlsBinderWithComments(commonControls, imageLoader, includeComments);

        View sourceView = parent.findViewById(R.id.newsFeedItemSourceFrame);
        // Here listener is the outer field, read at click time, so a later setListener also
        // redirects header clicks.
        sourceBinder = new NewPubSourceBinder(sourceView, imageLoader, new NewPubSourceBinder.Listener() {
            @Override
            public void onProfileClicked(NewPubFeedItem item, Profile profile) {
                listener.onProfileClicked(item, profile);
            }
        });

        // The 2 matches the threshold in bindItem that decides when the show-more row appears.
        attachablesAdapter = new AttachablesAdapter(false, true, 2);
        // Adapter callbacks land in the override methods below, which add feedItem before passing
        // them on.
        attachablesAdapter.setListener(this);
        showMoreText = contentFrame.findViewById(R.id.showMoreText);
        showMoreLayout = contentFrame.findViewById(R.id.showMoreLayout);

        RecyclerView recyclerView = contentFrame.findViewById(R.id.content_sub_recyclerView);
        recyclerView.setAdapter(attachablesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
    }



    public void setListener(NewPubItemViewHolder.Listener listener) {
        this.listener = listener;
        commonControlsBinder.setListener(listener);
    }

    @Override
    protected void bindItem(final NewPubFeedItem item) {
        sourceBinder.bind(item);
        commonControlsBinder.bind(item);

        attachablesAdapter.setItems(item.attachables);

        Resources res = showMoreText.getResources();
        // Example: 5 attachables show the row with "show more" for 3; with 2 or fewer the row is
        // hidden.
        if (item.attachables.size() > 2) {
            showMoreLayout.setVisibility(View.VISIBLE);
            showMoreText.setText(res.getString(R.string.show_more, item.attachables.size() - 2));
        } else {
            showMoreLayout.setVisibility(View.GONE);
        }
        // Reattached on every bind so the click reports the item bound now rather than one from an
        // earlier bind of this recycled holder.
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
            // feedItem is the item from the latest bind, so this always opens the current
            // publisher's profile.
            listener.onProfileClicked(feedItem, feedItem.newsItem.source.profile);
        }
    }

    @Override
    public void onGetFullTextClicked(Attachable attachable, int adapterPosition) {
        listener.onGetFullTextClicked(feedItem, attachable, adapterPosition);
    }

    @Override
    public CommonControlsBinderWithComments getCommonControlsBinder() {
        return commonControlsBinder;
    }

    @Override
    public void onShareDocumentClicked(Attachable document) {
        listener.onShareDocumentClicked(feedItem, document);
    }

    @Override
    public void onOpenInLibraryClicked(Attachable attachable) {
        listener.onOpenInLibraryClicked(feedItem, attachable);
    }

    @Override
    public void onAddToLibraryClicked(Attachable attachable, int adapterPosition) {
        // The adapter's add-to-library action is forwarded as a clone request, together with the
        // same adapter position.
        listener.onCloneDocumentClicked(feedItem, attachable, adapterPosition);
    }

    @Override
    public void onResolveDocumentUri(Attachable attachable) {
        // Only this callback passes no feed item, just the attachable.
        listener.resolveDocumentUri(attachable);
    }

    /**
     * Fills the shared source header for a new-publication item; bind stores the item because the
     * hooks below read it.
     */
    public static class NewPubSourceBinder extends SourceBinder {

        private final ImageLoader imageLoader;
        private final Listener listener;
        private NewPubFeedItem newPubItem;

        public interface Listener {
            void onProfileClicked(NewPubFeedItem item, Profile profile);
        }

        public NewPubSourceBinder(View parent, ImageLoader imageLoader, Listener listener) {
            super(parent);
            this.imageLoader = imageLoader;
            this.listener = listener;
        }

        @Override
        public <T extends FeedItem> void bind(T testItem) {
            // Throws ClassCastException if handed any other FeedItem type.
            this.newPubItem = (NewPubFeedItem) testItem;
            super.bind();
        }

        @Override
        protected void bindSourceText(TextView sourceName, TextView sourceTimeAgo, TextView sourceSubtitle, View actionView) {
            Resources res = sourceName.getResources();
            String timeFromNow = UIUtils.getTimeFromNowString(sourceName.getResources(), newPubItem.newsItem.created.getTime());

            int beginTitle, endTitle;
            String title;
            if (newPubItem.newsItem.source.profile.isMe) {
                String me_title = res.getString(R.string.news_feed_new_pub_title_me);
                // Own publications use the documents_me plural; others use documents_their in the
                // else branch, both counted by content.totalCount.
                String subtitle = res.getString(R.string.news_feed_new_pub_title_subtitle, res.getQuantityString(R.plurals.documents_me, newPubItem.newsItem.content.totalCount, newPubItem.newsItem.content.totalCount));
                title = me_title + subtitle;

                //Spannable sourceName
                beginTitle = title.indexOf(me_title);
                endTitle = beginTitle + me_title.length();
            } else {
                String one = res.getString(R.string.news_feed_new_pub_title, newPubItem.newsItem.source.profile.firstName, newPubItem.newsItem.source.profile.lastName);
                String two = res.getString(R.string.news_feed_new_pub_title_subtitle, res.getQuantityString(R.plurals.documents_their, newPubItem.newsItem.content.totalCount, newPubItem.newsItem.content.totalCount));
                title = one + two;

                //Spannable title
                beginTitle = title.indexOf(newPubItem.newsItem.source.profile.firstName);
                // The last-name search starts after the first name. Example: first name at 0 with
                // length 4 and last name found at 5 with length 5 give the span [0, 10).
                endTitle = title.indexOf(newPubItem.newsItem.source.profile.lastName, beginTitle + newPubItem.newsItem.source.profile.firstName.length()) + newPubItem.newsItem.source.profile.lastName.length();

            }
            Spannable spanTitle = new SpannableString(title);
            spanTitle.setSpan(new StyleSpan(Typeface.BOLD), beginTitle, endTitle, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanTitle.setSpan(new ForegroundColorSpan(res.getColor(R.color.feed_color_warm_grey_darker)), beginTitle, endTitle, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


            // The whole view is reset to regular weight and the base colour so that only the
            // spanned name range shows bold and darker.
            sourceName.setTextColor(res.getColor(R.color.feed_color_warm_grey_darker));
            sourceName.setTypeface(Typeface.DEFAULT);
            sourceName.setText(spanTitle);
            sourceTimeAgo.setText(res.getString(R.string.news_feed_new_pub_title_time_ago, timeFromNow));
        }

        @Override
        protected void bindSourceImageView(NetworkImageView sourceImage) {
            // Loads the publisher's 48-pixel square photo through the ImageLoader given at
            // construction.
            sourceImage.setImageUrl(ProfilePhotoSelector.getSquare48PhotoUrl(newPubItem.newsItem.source.profile.photos, true), imageLoader);
        }

        @Override
        protected void onSourceClicked() {
            if (listener != null) {
                listener.onProfileClicked(newPubItem, newPubItem.newsItem.source.profile);
            }
        }

        @Override
        protected void onActionViewClicked() {

        }
    }
}

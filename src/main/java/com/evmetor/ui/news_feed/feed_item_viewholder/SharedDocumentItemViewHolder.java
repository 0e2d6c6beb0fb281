/*
 * Binds a feed post that shares documents: a header naming who shared it, a list of the attached
 * documents, a "show more" row when there are more than two, and the common controls with
 * comments. The constructor connects a SharedDocumentSourceBinder for the header and an
 * AttachablesAdapter for the list. Clicks from both are forwarded to this holder's Listener, with
 * the currently bound feed item added to each callback. setListener should run before any click
 * can arrive, because most forwarding paths call the listener without a null check. On
 * add-to-library, the item's documentAddToLibraryMethod chooses between the clone callback and the
 * copy callback.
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
import com.evmetor.ui.news_feed.feed_item.SharedDocumentFeedItem;
import com.evmetor.ui.news_feed.model.SourceProfile;
import com.evmetor.util.UIUtils;

public class SharedDocumentItemViewHolder extends FeedItemViewHolder<SharedDocumentFeedItem>
        implements AttachablesAdapter.Listener
{
    /**
     * Inflates the shared-document layout and builds a holder with public comments turned on; the
     * overload below lets the caller choose.
     */
    public static SharedDocumentItemViewHolder create(ViewGroup parent, ImageLoader imageLoader)
    {
        ViewGroup listItemView = FeedItemViewHolder.createView(parent, R.layout.include_news_feed_shared_document);
        return new SharedDocumentItemViewHolder(listItemView, imageLoader, true);
    }

    public static SharedDocumentItemViewHolder create(ViewGroup parent, ImageLoader imageLoader, boolean publicComments)
    {
        ViewGroup listItemView = FeedItemViewHolder.createView(parent, R.layout.include_news_feed_shared_document);
        return new SharedDocumentItemViewHolder(listItemView, imageLoader, publicComments);
    }

    /**
     * Every callback takes the feed item, so the host knows which post an attachable belongs to.
     * Because the interface extends the comments listener, setListener can pass one object to both
     * this holder and its common-controls binder.
     */
    public interface Listener extends CommonControlsBinderWithComments.Listener
    {
        void onProfileClicked(FeedItem feedItem, Profile profile);

        void onOpenInLibraryClicked(FeedItem feedItem, Attachable attachable);

        void onShareDocumentClicked(FeedItem feedItem, Attachable attachable);

        void onGetFullTextClicked(FeedItem feedItem, Attachable attachable, int index);

        void onCreateDocumentCopyClicked(FeedItem feedItem, Attachable attachable, int index);

        void onCloneDocumentClicked(FeedItem feedItem, Attachable attachable, int index);

        void resolveDocumentUri(Attachable attachable);

        void onShowMoreClicked(FeedItem feedItem);
    }

    /**
     * Assigned only by setListener, after construction. The anonymous callbacks below read this
     * field at click time, so they use whatever listener is current at that moment.
     */
    private Listener listener;

    private final CommonControlsBinderWithComments commonControlsBinder;
    private final SourceBinder sourceBinder;

    private final AttachablesAdapter attachablesAdapter;

    private final View showMoreLayout;
    private final TextView showMoreText;

    private SharedDocumentItemViewHolder(ViewGroup itemView, ImageLoader imageLoader, boolean publicComments)
    {
        super(itemView, imageLoader);

        View commonControlsVG = itemView.findViewById(R.id.newsFeedCommonControlsViewGroup);
        commonControlsBinder = new CommonControlsBinderWithComments(commonControlsVG, imageLoader, publicComments);

        View sourceFrame = itemView.findViewById(R.id.newsFeedItemSourceFrame);
        // The anonymous listener reads the outer listener field when a click happens, not when it
        // is created. At construction time that field is still null.
        sourceBinder = new SharedDocumentSourceBinder(sourceFrame, imageLoader, new SharedDocumentSourceBinder.Listener()
        {
            @Override
            public void onProfileClicked(SharedDocumentFeedItem feedItem, Profile profile)
            {
                listener.onProfileClicked(feedItem, profile);
            }
        });

        attachablesAdapter = new AttachablesAdapter(false, true, 2);
        // With the holder registered as the adapter's listener, each click in a document row
        // arrives in one of the AttachablesAdapter.Listener methods below.
        attachablesAdapter.setListener(this);

        // contentFrame comes from the base holder; the show-more row and the recycler view both
        // sit inside it.
        showMoreText = contentFrame.findViewById(R.id.showMoreText);
        showMoreLayout = contentFrame.findViewById(R.id.showMoreLayout);

        // The adapter and the vertical layout manager are attached once per holder; each bind only
        // replaces the adapter's items.
        RecyclerView contentRecyclerView = contentFrame.findViewById(R.id.content_sub_recyclerView);
        contentRecyclerView.setAdapter(attachablesAdapter);
        contentRecyclerView.setLayoutManager(new LinearLayoutManager(contentRecyclerView.getContext()));
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
        commonControlsBinder.setListener(listener);
    }

    @Override
    protected void bindItem(final SharedDocumentFeedItem feedItem)
    {
        sourceBinder.bind(feedItem);
        commonControlsBinder.bind(feedItem);

        // The adapter receives the full list; the size check below only decides whether the
        // show-more row appears.
        attachablesAdapter.setItems(feedItem.attachables);

        Resources resources = showMoreText.getResources();
        // Example: with 5 attachables the row is shown and the show_more string is formatted with
        // 3. With 2 or fewer the row is set to GONE, so it takes no space.
        if (feedItem.attachables.size() > 2)
        {
            showMoreLayout.setVisibility(View.VISIBLE);
            showMoreText.setText(resources.getString(R.string.show_more, feedItem.attachables.size() - 2));
        }
        else
        {
            showMoreLayout.setVisibility(View.GONE);
        }

        // The click listener is set again on every bind so that the captured feedItem is always
        // the item currently bound to this recycled holder.
        showMoreLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onShowMoreClicked(feedItem);
            }
        });
    }

    @Override
    protected void onItemClicked()
    {
        // This is the only forwarding path that checks the listener for null; it opens the profile
        // of the post's source.
        if (listener != null)
        {
            listener.onProfileClicked(feedItem, feedItem.newsItem.source.profile);
        }
    }

    @Override
    public void onShareDocumentClicked(Attachable attachable)
    {

    }

    @Override
    public void onOpenInLibraryClicked(Attachable attachable)
    {
        listener.onOpenInLibraryClicked(feedItem, attachable);
    }

    @Override
    public void onGetFullTextClicked(Attachable attachable, int index)
    {
        listener.onGetFullTextClicked(feedItem, attachable, index);
    }

    @Override
    public void onAddToLibraryClicked(Attachable attachable, int index)
    {
        // Only CLONING and CREATING_COPY produce a callback; any other value of
        // documentAddToLibraryMethod does nothing.
        SharedDocumentFeedItem feedItem = this.feedItem;

        switch (feedItem.documentAddToLibraryMethod)
        {
            case CLONING:
                listener.onCloneDocumentClicked(feedItem, attachable, index);

                break;
            case CREATING_COPY:
                listener.onCreateDocumentCopyClicked(feedItem, attachable, index);
                break;
        }
    }

    @Override
    public void onResolveDocumentUri(Attachable attachable)
    {
        // Unlike the other forwards, this one passes only the attachable, without the feed item.
        listener.resolveDocumentUri(attachable);
    }

    @Override
    public CommonControlsBinderWithComments getCommonControlsBinder()
    {
        return commonControlsBinder;
    }

    /**
     * The base class calls its hooks with no item argument, so bind(T) first stores the item in
     * boundItem and then runs the base bind().
     */
    public static class SharedDocumentSourceBinder extends SourceBinder
    {
        public interface Listener
        {
            void onProfileClicked(SharedDocumentFeedItem feedItem, Profile profile);
        }

        private final ImageLoader imageLoader;
        private final Listener listener;

        private SharedDocumentFeedItem boundItem;

        public SharedDocumentSourceBinder(View sourceFrameView, ImageLoader imageLoader, Listener listener)
        {
            super(sourceFrameView);
            this.imageLoader = imageLoader;
            this.listener = listener;
        }

        @Override
        public <T extends FeedItem> void bind(T feedItem)
        {
            // The caller must pass a SharedDocumentFeedItem; any other FeedItem fails this cast.
            boundItem = (SharedDocumentFeedItem)feedItem;
            super.bind();
        }

        @Override
        protected void bindSourceText(TextView sourceName, TextView sourceSubtitle, TextView sourceTimeAgo, View actionView)
        {
            Resources resources = sourceName.getResources();

            String timeAgo = UIUtils.getTimeFromNowString(resources, boundItem.newsItem.created.getTime());

            String fullName;
            int start;
            int end;

            // For the user's own post, the span targets the literal word "You" inside the
            // me-string.
            if (boundItem.newsItem.source.profile.isMe)
            {
                fullName = resources.getString(R.string.news_feed_shared_doc_source_me);
                start = fullName.indexOf("You");
                end = start + "You".length();
            }
            else
            {
                fullName = resources.getString(R.string.news_feed_shared_doc_source,
                        boundItem.newsItem.source.profile.firstName, boundItem.newsItem.source.profile.lastName);
                // Searching for the last name only after the first name keeps the span from ending
                // early. For example, if the text were "Ann Lee shared", start is 0, the search
                // for "Lee" from index 3 finds 4, and end is 7, so the span covers "Ann Lee".
                start = fullName.indexOf(boundItem.newsItem.source.profile.firstName);
                int end1 = fullName.indexOf(boundItem.newsItem.source.profile.lastName, start + boundItem.newsItem.source.profile.firstName.length());
                end = end1 + boundItem.newsItem.source.profile.lastName.length();
            }
            final Spannable spannable = new SpannableString(fullName);
            // Bold and the darker grey apply to the same name range. The rest of the text uses the
            // base color and the plain typeface set below.
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(resources.getColor(R.color.feed_color_warm_grey_darker)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The whole line gets the same grey as the name span, so only the bold weight sets the
            // name apart.
            sourceName.setTextColor(resources.getColor(R.color.feed_color_warm_grey_darker));
            sourceName.setTypeface(Typeface.DEFAULT);
            sourceName.setText(spannable);
            sourceSubtitle.setVisibility(View.GONE);

            // The subtitle is hidden, and the relative time is placed into its own formatted
            // string.
            sourceTimeAgo.setText(resources.getString(R.string.news_feed_shared_doc_source_me_time_ago, timeAgo));
        }

        @Override
        protected void bindSourceImageView(NetworkImageView sourceImageView)
        {
            // The base bind sets the placeholder before this call, so the placeholder shows while
            // the 48-square photo loads.
            sourceImageView.setImageUrl(ProfilePhotoSelector.getSquare48PhotoUrl(boundItem.newsItem.source.profile.photos, true), imageLoader);
        }

        @Override
        protected void onSourceClicked()
        {
            if (listener != null)
            {
                listener.onProfileClicked(boundItem, boundItem.newsItem.source.profile);
            }
        }

        @Override
        protected void onActionViewClicked() {}
    }
}

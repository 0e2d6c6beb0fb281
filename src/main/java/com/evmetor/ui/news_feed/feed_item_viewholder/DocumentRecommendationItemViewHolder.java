/*
 * Renders a news-feed card that recommends documents. The card has a source header that gives the
 * reason (document added, document read, or another reason, plus how long ago) and the title of
 * the user document the recommendation is based on. Below that sit a nested list of attachables
 * and a show-more row. create() builds the view, and the base bind() stores the item and calls
 * bindItem, which fills the nested DocumentRecommendationSourceBinder and the attachables adapter.
 * Attachable actions from the adapter come back through this holder, which adds the bound feed
 * item and forwards them to the Listener from setListener. A tap on the content frame reports the
 * source profile.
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
import com.evmetor.R;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.feed_item.Attachable;
import com.evmetor.ui.news_feed.feed_item.DocumentRecommendationFeedItem;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.model.ContentDocumentRecommendation;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.SourceProfile;
import com.evmetor.util.UIUtils;

public class DocumentRecommendationItemViewHolder extends FeedItemViewHolder<DocumentRecommendationFeedItem> implements AttachablesAdapter.Listener {

    /**
     * Builds the card by inflating the shared feed shell with the importable-document layout
     * placed in its content frame. Call setListener afterwards, because the forwarding methods
     * below use the listener.
     */
    static public DocumentRecommendationItemViewHolder create(ViewGroup parent, ImageLoader imageLoader) {
        ViewGroup itemView = createView(parent, R.layout.include_news_feed_item_importable_document);
        return new DocumentRecommendationItemViewHolder(itemView, imageLoader);
    }

    // UI elements
    private final View showMoreLayout;
    private final TextView showMoreText;
    private final DocumentRecommendationSourceBinder sourceBinder;

    // UI adapters
    private final AttachablesAdapter attachablesAdapter = new AttachablesAdapter(false, true, 2);

    // Listener
    private Listener listener;


    /**
     * The host implements these callbacks. Each attachable callback carries the bound feed item,
     * which the adapter-level callbacks lack, and the two background-color callbacks pass the
     * color through unchanged.
     */
    public interface Listener extends CommonControlsBinderWithComments.Listener {
        void onProfileClicked(FeedItem item, Profile profile);
        void onShowMoreDocumentRecommendationsClicked(FeedItem feedItem);
        void onGetFullTextClicked(FeedItem feedItem, Attachable attachable, int backgroundColor);
        void onShareDocumentClicked(FeedItem feedItem, Attachable attachable);
        void onOpenInLibraryClicked(FeedItem feedItem, Attachable attachable);
        void onCreateDocumentCopyClicked(FeedItem feedItem, Attachable attachable, int backgroundColor);
        void resolveDocumentUri(Attachable attachable);
    }


    /**
     * Wires the nested attachables list and the source header once per holder; when RecyclerView
     * reuses the holder they are rebound, not recreated.
     */
    private DocumentRecommendationItemViewHolder(ViewGroup itemView, ImageLoader imageLoader) {
        super(itemView, imageLoader);

        // Adapter events are routed to this holder so that the overrides below can attach the
        // currently bound feedItem before forwarding.
        attachablesAdapter.setListener(this);

        RecyclerView recyclerView = contentFrame.findViewById(R.id.content_sub_recyclerView);
        // The sub-list lives inside the content frame and uses a default, vertical
        // LinearLayoutManager.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(attachablesAdapter);

        View sourceFrame = itemView.findViewById(R.id.newsFeedItemSourceFrame);
        sourceBinder = new DocumentRecommendationSourceBinder(sourceFrame);

        showMoreText = contentFrame.findViewById(R.id.showMoreText);
        showMoreLayout = contentFrame.findViewById(R.id.showMoreLayout);
    }


    public void setListener(Listener listener) {
        this.listener = listener;
    }


    @Override
    protected void bindItem(final DocumentRecommendationFeedItem item) {

        // Fills the reason and original-title texts from item.newsItem.
        sourceBinder.bind(item);

        // Display only two attachables
        attachablesAdapter.setItems(item.attachables);

        // Handle the view of more documents
        Resources resources = showMoreText.getResources();
        // The show-more row appears only when there are more than two attachables and states how
        // many are left out. For example, 5 attachables give show_more formatted with 3. With 0 to
        // 2 attachables the row is GONE and takes no space.
        if (item.attachables.size() > 2) {
            showMoreLayout.setVisibility(View.VISIBLE);
            showMoreText.setText(resources.getString(R.string.show_more, item.attachables.size() - 2));
        } else {
            showMoreLayout.setVisibility(View.GONE);
        }

        // The click listener is replaced on every bind, so it captures the item bound now and not
        // one from an earlier use of a recycled holder.
        showMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShowMoreDocumentRecommendationsClicked(item);
            }
        });
    }


    /**
     * A tap on the content frame opens the source profile; nothing happens before setListener is
     * called.
     */
    @Override
    protected void onItemClicked() {
        if (listener != null) {
            listener.onProfileClicked(feedItem, feedItem.newsItem.source.profile);
        }
    }


    /**
     * Document recommendation cards have no common controls, so callers of this base method get
     * null here and must handle it.
     */
    @Override
    public CommonControlsBinderWithComments getCommonControlsBinder() {
        return null;
    }


    /**
     * Each adapter callback below adds feedItem, the item from the latest bind, and forwards to
     * the listener.
     */
    @Override
    public void onGetFullTextClicked(Attachable attachable, int backgroundColor) {
        listener.onGetFullTextClicked(feedItem, attachable, backgroundColor);
    }

    @Override
    public void onShareDocumentClicked(Attachable attachable) {
        listener.onShareDocumentClicked(feedItem, attachable);
    }

    @Override
    public void onOpenInLibraryClicked(Attachable attachable) {
        listener.onOpenInLibraryClicked(feedItem, attachable);
    }

    /**
     * The adapter's add-to-library action reaches the listener as a request to create a document
     * copy.
     */
    @Override
    public void onAddToLibraryClicked(Attachable attachable, int backgroundColor) {
        listener.onCreateDocumentCopyClicked(feedItem, attachable, backgroundColor);
    }

    /**
     * URI resolution is forwarded with the attachable only, without the feed item.
     */
    @Override
    public void onResolveDocumentUri(Attachable attachable) {
        listener.resolveDocumentUri(attachable);
    }


    /**
     * Source
     */
    static public class DocumentRecommendationSourceBinder {

        // UI elements
        private final TextView reasonView;
        private final TextView originalTitleView;

        public DocumentRecommendationSourceBinder(View itemView) {
            reasonView = itemView.findViewById(R.id.documentRecommendationReason);
            originalTitleView = itemView.findViewById(R.id.recommentationOriginalDocTitle);
        }

        /**
         * Fills both texts from the feed item's newsItem. The binder keeps no item between binds.
         */
        public void bind(DocumentRecommendationFeedItem feedItem) {
            bindReason(feedItem.newsItem);
            bindOriginalTitle(feedItem.newsItem);
        }

        private void bindReason(NewsItem<SourceProfile, ContentDocumentRecommendation> newsItem) {
            // The reason is based on the subtype of the content and the time ago
            Resources resources = reasonView.getResources();
            String type;
            // A switch on a String needs subType to be non-null, or it throws
            // NullPointerException. Any value other than the two aggregated ones falls through to
            // the generic reason text.
            switch (newsItem.content.subType) {
                case "aggregated-new-document-added":
                    type = resources.getString(R.string.news_feed_document_recommendation_title_reason_added);
                    break;
                case "aggregated-new-document-read":
                    type = resources.getString(R.string.news_feed_document_recommendation_title_reason_read);
                    break;
                default:
                    type = resources.getString(R.string.news_feed_document_recommendation_title_reason_other);
            }
            // The relative time since the item's created timestamp becomes the second argument of
            // the title format.
            String reason = UIUtils.getTimeFromNowString(resources, newsItem.created.getTime());

            // Compose the text and highlight it
            String highlight = resources.getString(R.string.news_feed_document_recommendation_title_highlight);
            // The text is the highlight followed by the formatted title. For example, with a
            // 10-character highlight the formatted reason starts at index 10.
            StringBuilder text = new StringBuilder();
            text.append(highlight).append(resources.getString(R.string.news_feed_document_recommendation_title,
                    type, reason));

            Spannable sourceSpannableText = new SpannableString(text.toString());
            // The text begins with highlight, so indexOf finds it at the start and the span covers
            // exactly that prefix. SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing if text is
            // inserted at either edge.
            sourceSpannableText.setSpan(new StyleSpan(Typeface.BOLD),
                    text.indexOf(highlight), (text.indexOf(highlight)+highlight.length()),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The same range gets the darker grey, so the prefix is both bold and colored while
            // the rest keeps the view's own style.
            sourceSpannableText.setSpan(new ForegroundColorSpan(resources.getColor(R.color.feed_color_warm_grey_darker)),
                    text.indexOf(highlight), (text.indexOf(highlight)+highlight.length()),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            reasonView.setText(sourceSpannableText);
        }

        private void bindOriginalTitle(NewsItem<SourceProfile, ContentDocumentRecommendation> newsItem) {
            originalTitleView.setText(newsItem.content.userDocument.title);
        }
    }

}

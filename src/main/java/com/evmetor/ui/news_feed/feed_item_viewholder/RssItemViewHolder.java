/*
 * Binds an RSS post into a card. A nested RssListItemSourceBinder fills the header with the feed
 * name in bold, the publish time and, for some feeds, a fixed icon. The body shows the
 * HTML-rendered title and summary, plus an image only when the content has one. A tap on the card
 * body reports the post, and a tap on the header reports the channel; both go to the listener set
 * with setListener.
 */
package com.evmetor.ui.news_feed.feed_item_viewholder;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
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
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item.RssFeedItem;
import com.evmetor.ui.news_feed.model.ContentRss;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.SourceRss;
import com.evmetor.util.UIUtils;

public class RssItemViewHolder extends FeedItemViewHolder<RssFeedItem> {

    public interface Listener {
        void onRssPostClicked(NewsItem<SourceRss, ContentRss> item);
        void onRssChannelClicked(NewsItem<SourceRss, ContentRss> item);
    }

    private Listener listener;
    private final SourceBinder sourceBinder;
    private final TextView titleView;
    private final TextView summaryView;
    private final NetworkImageView imageView;

    public static RssItemViewHolder create(ViewGroup parent, ImageLoader imageLoader) {
        ViewGroup rootView = createView(parent, R.layout.include_news_feed_item_rss);
        return new RssItemViewHolder(rootView, imageLoader);
    }

    private RssItemViewHolder(ViewGroup rootView, ImageLoader imageLoader) {
        super(rootView, imageLoader);

        View sourceRootView = rootView.findViewById(R.id.newsFeedItemSourceFrame);
        // The header callback passes only the inner NewsItem, which is the type the outer Listener
        // takes.
        sourceBinder = new RssListItemSourceBinder(sourceRootView, imageLoader, new RssListItemSourceBinder.Listener() {
            @Override
            public void onRssChannelClicked(RssFeedItem feedItem) {
                listener.onRssChannelClicked(feedItem.newsItem);
            }
        });

        titleView = contentFrame.findViewById(R.id.content_rss_title);
        summaryView  = contentFrame.findViewById(R.id.content_rss_summary);
        imageView = contentFrame.findViewById(R.id.content_rss_image);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onItemClicked() {
        if (listener != null) {
            listener.onRssPostClicked(feedItem.newsItem);
        }
    }


    @Override
    protected void bindItem(RssFeedItem item) {
        sourceBinder.bind(item);
        // Title and summary go through Html.fromHtml, so markup in the feed is rendered rather
        // than shown as tags.
        titleView.setText(Html.fromHtml(item.newsItem.content.title));
        summaryView.setText(Html.fromHtml(item.newsItem.content.summary));
        Uri imageUri  = item.newsItem.content.imageUri;
        // The placeholder is set before the URL, so it shows while the image loads. When there is
        // no image URI, the view is set to GONE so that it takes no space.
        if (imageUri != null) {
            this.imageView.setDefaultImageResId(R.drawable.profile_image_placeholder);
            this.imageView.setImageUrl(imageUri.toString(), imageLoader);
            this.imageView.setVisibility(View.VISIBLE);
        } else {
            this.imageView.setVisibility(View.GONE);
        }

    }

    @Override
    public CommonControlsBinderWithComments getCommonControlsBinder() {
        return null;
    }

    /**
     * Fills the header for RSS items. bind stores the item in currentItem before the base bind,
     * because the hooks below read it.
     */
    public static class RssListItemSourceBinder extends SourceBinder {

        public interface Listener {
            void onRssChannelClicked(RssFeedItem feedItem);
        }

        private final Listener listener;
        private final ImageLoader imageLoader;
        private RssFeedItem currentItem;

        public RssListItemSourceBinder(View rootView, ImageLoader imageLoader, Listener listener) {
            super(rootView);
            this.imageLoader = imageLoader;
            this.listener = listener;
        }

        @Override
        public <T extends FeedItem> void bind(T feedItem) {
            currentItem = (RssFeedItem) feedItem;
            super.bind();
        }

        @Override
        protected void bindSourceText(TextView sourceName, TextView sourceSubtitle, TextView sourceTimeAgo, View actionView) {
            Resources res = sourceName.getResources();
            // RSS headers are timed from the content's publishDate, not from the news item's
            // creation time.
            String timeAgoStr = UIUtils.getTimeFromNowString(sourceName.getResources(), currentItem.newsItem.content.publishDate.getTime());
            String sourceNameStr = res.getString(R.string.news_feed_rss_posted_by, currentItem.newsItem.source.feed.name);
            Spannable sourceText = new SpannableString(sourceNameStr);
            // Both spans cover the first occurrence of the feed name within the formatted string.
            // For example, if the name starts at index 10 and is 8 characters long, both spans
            // cover 10 to 18.
            sourceText.setSpan(new StyleSpan(Typeface.BOLD), sourceNameStr.indexOf(currentItem.newsItem.source.feed.name), sourceNameStr.indexOf(currentItem.newsItem.source.feed.name) + currentItem.newsItem.source.feed.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sourceText.setSpan(new ForegroundColorSpan(res.getColor(R.color.feed_color_warm_grey_darker)), sourceNameStr.indexOf(currentItem.newsItem.source.feed.name), sourceNameStr.indexOf(currentItem.newsItem.source.feed.name) + currentItem.newsItem.source.feed.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sourceName.setTextColor(res.getColor(R.color.feed_color_warm_grey_darker));
            sourceName.setTypeface(Typeface.DEFAULT);
            sourceName.setText(sourceText);
            sourceSubtitle.setVisibility(View.GONE);
            sourceTimeAgo.setText(res.getString(R.string.news_feed_rss_posted_by_time_ago, timeAgoStr));
        }

        @Override
        protected void bindSourceImageView(NetworkImageView sourceImageView) {

            // Only feeds whose name contains this fixed substring are given this fixed icon URL.
            // For all other feeds, this method sets no image.
            if (currentItem.newsItem.source.feed.name.contains("Acmeco")) {
                sourceImageView.setImageUrl("https://static.acmeco.example/weblet-feed/build/691/images/blog.png", imageLoader);
            }
        }

        @Override
        protected void onSourceClicked() {
            // Header taps are ignored until a listener has been supplied through the constructor.
            if (listener != null) {

                listener.onRssChannelClicked(currentItem);
            }

        }

        @Override
        protected void onActionViewClicked() {
            // Nothing to do
        }
    }
}

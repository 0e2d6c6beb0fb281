/*
 * Shows a fixed card suggesting more follows. Its HTML text is set once in the constructor,
 * bindItem does nothing for any item, and a tap calls the listener only after one has been set.
 */
package com.evmetor.ui.news_feed.feed_item_viewholder;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.evmetor.R;
import com.evmetor.ui.news_feed.feed_item.NotEnoughFollowsFeedItem;

public class NotEnoughFollowsItemViewHolder extends FeedItemViewHolder<NotEnoughFollowsFeedItem> {

    private Listener listener;

    public interface Listener {
        void onNotEnoughFollowsItemClicked();
    }

    public static NotEnoughFollowsItemViewHolder create(ViewGroup parent, ImageLoader imageLoader) {
        ViewGroup rootView = createView(parent, R.layout.include_news_feed_item_not_enough_follows);
        return new NotEnoughFollowsItemViewHolder(rootView, imageLoader);
    }

    private NotEnoughFollowsItemViewHolder(ViewGroup rootView, ImageLoader imageLoader) {
        super(rootView, imageLoader);

        TextView defaultSuggestionsText = contentFrame.findViewById(R.id.feed_not_enough_follows_textview);
        // LinkMovementMethod lets the links in the HTML string respond to taps. The text does not
        // depend on the item, so it is set here once rather than on each bind.
        defaultSuggestionsText.setMovementMethod(LinkMovementMethod.getInstance());
        defaultSuggestionsText.setText(Html.fromHtml(defaultSuggestionsText.getResources().getString(R.string.feed_not_enough_follows_suggestion)));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    @Override
    protected void onItemClicked() {
        // Taps before setListener is called are ignored.
        if (listener != null) {
            listener.onNotEnoughFollowsItemClicked();
        }
    }

    @Override
    public CommonControlsBinderWithComments getCommonControlsBinder() {
        // Returns null because this card has no common controls.
        return null;
    }

    @Override
    protected void bindItem(NotEnoughFollowsFeedItem item) {
        // Nothing to do.
    }
}

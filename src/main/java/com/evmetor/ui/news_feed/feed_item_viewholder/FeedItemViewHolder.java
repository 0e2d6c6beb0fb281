/*
 * Base for the news feed's RecyclerView holders. createView() inflates the common item shell and
 * fills its content frame with a type-specific layout, and the constructor makes that frame
 * clickable. bind() records the item in feedItem before calling the subclass's bindItem, so click
 * handlers later see the bound item. Any click on the content frame goes to the subclass's
 * onItemClicked.
 */
package com.evmetor.ui.news_feed.feed_item_viewholder;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.evmetor.R;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.model.Post;

/**
 * Base ViewHolder for the NewsFeed
 */
abstract public class FeedItemViewHolder<I extends FeedItem> extends RecyclerView.ViewHolder implements View.OnClickListener {

    static public final int MAX_MULTIPLE_ITEMS = 3;

    protected I feedItem; // will be set on each bind

    protected final ImageLoader imageLoader;

    protected final ViewGroup contentFrame;


    /**
     * The parent supplies layout params only (attachToRoot false), leaving the attaching to
     * RecyclerView. The specific layout is attached inside news_feed_item_frame.
     */
    static protected ViewGroup createView(ViewGroup parent, int layoutResource) {
        ViewGroup itemView = (ViewGroup) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_news_feed, parent, false);

        // Inflate specific content
        ViewGroup contentFrame = itemView.findViewById(R.id.news_feed_item_frame);
        LayoutInflater.from(itemView.getContext()).inflate(layoutResource, contentFrame, true);

        return itemView;
    }

    protected FeedItemViewHolder(View itemView, ImageLoader imageLoader) {
        super(itemView);
        this.imageLoader = imageLoader;

        // Content
        contentFrame = itemView.findViewById(R.id.news_feed_item_frame);
        contentFrame.setOnClickListener(this);
    }


    /**
     * Final, so every subclass has feedItem set before its bindItem runs.
     */
    final public void bind(I feedItem) {
        this.feedItem = feedItem;
        bindItem(feedItem);
    }


    protected abstract void bindItem(I feedItem);

    protected abstract void onItemClicked();


    @Override
    final public void onClick(View v) {
        onItemClicked();
    }


    /**
     * Get the CommonControls binder
     *
     * @return the CommonControls binder of this item, or null if it has none
     */
    public abstract CommonControlsBinderWithComments getCommonControlsBinder();


    /**
     * Replaces every "[[tag:ID]]" token, with the ID trimmed, by the first name, a space and the
     * last name of each tagged profile. For example, id " 42 " turns "[[tag:42]]" into that name.
     * With no tagged users the text is returned unchanged, and tokens for ids not in the list stay
     * as they are.
     */
    protected CharSequence processTaggedUsers(Post post) {
        // Manage text and tagged users
        String standardText;
        if (post.taggedUsers.isEmpty()) {
            standardText = post.text;
        } else {
            standardText = post.text;
            for (Profile aProfile : post.taggedUsers) {
                String tag = "[[tag:" + aProfile.id.trim() + "]]";
                String fullName = aProfile.firstName + " " + aProfile.lastName;
                standardText = standardText.replace(tag, fullName);
            }
        }
        return standardText;
    }
}

/*
 * Template for binding a feed item's header. The constructor looks up the name, subtitle, time,
 * action and image views once, bind() passes them to the subclass hooks, and onClick sends clicks,
 * chosen by view id, to onSourceClicked or onActionViewClicked. A subclass implements bind(T) to
 * store its item and then calls the final bind(), because the hooks take no item.
 */
package com.evmetor.ui.news_feed.feed_item_viewholder;

import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evmetor.R;
import com.evmetor.ui.news_feed.feed_item.FeedItem;

public abstract class SourceBinder implements View.OnClickListener
{
    private final TextView sourceName;

    private final TextView sourceSubtitle;

    private final TextView sourceTimeAgo;

    private final View actionView;

    private final NetworkImageView sourceImage;

    public SourceBinder(View sourceFrameView)
    {
        sourceName = sourceFrameView.findViewById(R.id.sourceName);
        sourceSubtitle = sourceFrameView.findViewById(R.id.sourceSubtitle);
        sourceTimeAgo = sourceFrameView.findViewById(R.id.sourceTimeAgo);

        actionView = sourceFrameView.findViewById(R.id.actionView);
        // The layout may have no action view; when it is absent, the view is passed to
        // bindSourceText as null.
        if (actionView != null)
        {
            actionView.setOnClickListener(this);
        }

        sourceImage = sourceFrameView.findViewById(R.id.sourceImage);
    }

    public abstract <T extends FeedItem> void bind(T feedItem);

    protected abstract void bindSourceText(TextView sourceName, TextView sourceSubtitle,
                                           TextView sourceTimeAgo, View actionView);

    protected abstract void bindSourceImageView(NetworkImageView sourceImageView);

    protected abstract void onSourceClicked();

    protected abstract void onActionViewClicked();

    public final void bind()
    {
        bindSourceText(sourceName, sourceSubtitle, sourceTimeAgo, actionView);

        // The placeholder is set before the subclass supplies its URL, so it shows while the image
        // loads.
        sourceImage.setDefaultImageResId(R.drawable.profile_image_placeholder);
        bindSourceImageView(sourceImage);
    }

    @Override
    public final void onClick(View view)
    {
        // Clicks from views with any other id are ignored.
        switch (view.getId())
        {
            case R.id.newsFeedItemSourceFrame:
                onSourceClicked();
                break;

            case R.id.actionView:
                onActionViewClicked();
                break;
        }
    }
}

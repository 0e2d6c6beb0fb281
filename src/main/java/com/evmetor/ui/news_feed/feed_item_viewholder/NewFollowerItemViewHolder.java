/*
 * Binds a news-feed entry announcing new follow connections: a source header naming who made them,
 * common controls with optional comments, and a nested list of followable profiles with a "show
 * more" row when there are more than three. The private constructor wires each sub-binder to a
 * listener. On every rebind, bindItem pushes the same item into the source binder, the common
 * controls and the profile adapter. Header, body and profile-list clicks reach a listener's
 * onProfileClicked, while the show-more row calls onShowMoreProfilesClicked on the field listener.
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
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item.NewFollowerFeedItem;
import com.evmetor.util.UIUtils;

public class NewFollowerItemViewHolder extends FeedItemViewHolder<NewFollowerFeedItem> {

    private final FollowableProfilesAdapter followableProfilesAdapter;
    private final TextView showMoreText;
    private final View showMoreLayout;
    private final CommonControlsBinderWithComments commonControlsBinder;
    private final SourceBinder sourceBinder;
    private final RecyclerView recyclerView;
    /**
     * Not final because setListener replaces it; only this field and the common controls pick up
     * the new value, while the source header and profile adapter keep the listener given to the
     * constructor.
     */
    private FollowableProfilesAdapter.Listener listener;

    /**
     * Convenience overload that always includes the comment controls.
     */
    public static NewFollowerItemViewHolder create(ViewGroup parent, ImageLoader imageLoader, FollowableProfilesAdapter.Listener listener) {
        ViewGroup rootView = createView(parent, R.layout.include_news_feed_item_new_follower);
        return new NewFollowerItemViewHolder(rootView, imageLoader, true, listener);
    }

    public static NewFollowerItemViewHolder create(ViewGroup parent, ImageLoader imageLoader, boolean includeComments, FollowableProfilesAdapter.Listener listener) {
        ViewGroup rootView = createView(parent, R.layout.include_news_feed_item_new_follower);
        return new NewFollowerItemViewHolder(rootView, imageLoader, includeComments, listener);
    }

    /**
     * The listener parameter goes to the field, the common controls and the profile adapter, and
     * the source header click forwards to it.
     */
    private NewFollowerItemViewHolder(ViewGroup parent, ImageLoader imageLoader, boolean includeComments, final FollowableProfilesAdapter.Listener listener) {
        super(parent, imageLoader);
        this.listener = listener;

        View commonControls = parent.findViewById(R.id.newsFeedCommonControlsViewGroup);
        commonControlsBinder = new CommonControlsBinderWithComments(commonControls, imageLoader, includeComments);
        commonControlsBinder.setListener(listener);

        View sourceView = parent.findViewById(R.id.newsFeedItemSourceFrame);
        // Inside this anonymous class, listener is the final constructor parameter, not the field,
        // so later setListener calls do not change where header clicks go.
        sourceBinder = new NewFollowerSourceBinder(sourceView, imageLoader, new NewFollowerSourceBinder.Listener() {
            @Override
            public void onProfileClicked(NewFollowerFeedItem item, Profile profile) {
                listener.onProfileClicked(item, profile);
            }
        });

        // contentFrame is inherited from FeedItemViewHolder; the nested list, show-more text and
        // its layout all live inside it.
        recyclerView = contentFrame.findViewById(R.id.content_sub_recyclerView);
        // A RecyclerView lays out no rows without a layout manager, so one is set before the
        // adapter is attached.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        followableProfilesAdapter = new FollowableProfilesAdapter(listener, imageLoader, 3);
        recyclerView.setAdapter(followableProfilesAdapter);
        showMoreText = contentFrame.findViewById(R.id.showMoreText);
        showMoreLayout = contentFrame.findViewById(R.id.showMoreLayout);
    }

    public void setListener(FollowableProfilesAdapter.Listener listener) {
        this.listener = listener;
        commonControlsBinder.setListener(listener);
    }

    @Override
    protected void bindItem(final NewFollowerFeedItem item) {
        sourceBinder.bind(item);
        commonControlsBinder.bind(item);

        // The feed item is given to the adapter before its list, and notifyDataSetChanged follows
        // both so a recycled holder redraws with the new item's rows.
        followableProfilesAdapter.setFeedItem(item);
        followableProfilesAdapter.setFollowableProfiles(item.followableProfiles);
        followableProfilesAdapter.notifyDataSetChanged();

        Resources resources = showMoreText.getResources();
        // Three profiles count as shown, matching the 3 passed to the adapter; the rest are
        // summarised by the show-more row.
        int shownProfileCount = 3;
        // Example: 5 followable profiles give 2, so the row shows with 2; 3 or fewer give zero or
        // less and the row is hidden.
        int moreShownProfileCount = item.followableProfiles.size() - shownProfileCount;
        if (moreShownProfileCount > 0) {
            showMoreLayout.setVisibility(View.VISIBLE);
            showMoreText.setText(resources.getString(R.string.show_more, moreShownProfileCount));
        } else {
            showMoreLayout.setVisibility(View.GONE);
        }
        // Reattached on every bind so the click reports the item bound now; listener here is the
        // field, read at click time.
        showMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShowMoreProfilesClicked(item);
            }
        });
    }

    @Override
    protected void onItemClicked() {
        // Unlike the show-more click, this guards against a null listener.
        if (listener != null) {
            listener.onProfileClicked(feedItem, feedItem.newsItem.source.profile);
        }
    }

    @Override
    public CommonControlsBinderWithComments getCommonControlsBinder() {
        return commonControlsBinder;
    }

    /**
     * Fills the shared source header for a new-follower item; bind stores the item because the
     * overridden hooks below read it rather than taking it as an argument.
     */
    public static class NewFollowerSourceBinder extends SourceBinder {

        private final ImageLoader imageLoader;
        private final Listener listener;
        private NewFollowerFeedItem newFollowerItem;

        public interface Listener {
            void onProfileClicked(NewFollowerFeedItem item, Profile profile);
        }

        public NewFollowerSourceBinder(View parent, ImageLoader imageLoader, Listener listener) {
            super(parent);
            this.imageLoader = imageLoader;
            this.listener = listener;
        }

        @Override
        public <T extends FeedItem> void bind(T testItem) {
            // Throws ClassCastException if handed any other FeedItem type.
            this.newFollowerItem = (NewFollowerFeedItem) testItem;
            super.bind();
        }

        @Override
        protected void bindSourceText(TextView sourceName, TextView sourceTimeAgo, TextView sourceSubtitle, View actionView) {
            Resources res = sourceName.getResources();
            String timeFromNow = UIUtils.getTimeFromNowString(sourceName.getResources(), newFollowerItem.newsItem.created.getTime());

            int beginTitle, endTitle;
            String title;
            // The viewer's own item shows a "me" prefix plus the connection summary; others show
            // the source's first and last name plus the same summary.
            if (newFollowerItem.newsItem.source.profile.isMe) {
                String me = res.getString(R.string.news_feed_new_follower_source_me);
                // The plural form and the number inside it both come from the count of followings,
                // so 1 and 2 pick different plural strings.
                String subtitle = res.getString(R.string.news_feed_new_follower_source, res.getString(R.string.news_feed_new_follower_source_made), res.getQuantityString(R.plurals.connections, newFollowerItem.newsItem.content.followings.size(), newFollowerItem.newsItem.content.followings.size()));
                title = me + subtitle;
                // The title starts with me, so beginTitle is 0 and the span covers exactly that
                // prefix.
                beginTitle = title.indexOf(me);
                endTitle = beginTitle + me.length();
            } else {
                String one = res.getString(R.string.news_feed_new_follower_source, newFollowerItem.newsItem.source.profile.firstName, newFollowerItem.newsItem.source.profile.lastName);
                String two = res.getString(R.string.news_feed_new_follower_source, res.getString(R.string.news_feed_new_follower_source_made), res.getQuantityString(R.plurals.connections, newFollowerItem.newsItem.content.followings.size(), newFollowerItem.newsItem.content.followings.size()));
                title = one + two;

                //Spannable title
                beginTitle = title.indexOf(newFollowerItem.newsItem.source.profile.firstName);
                // The last name is searched only after the first name, so a last name that also
                // occurs earlier is not matched there. Example: first name at 0 with length 3 and
                // last name found at 4 with length 3 give the span [0, 7).
                endTitle = title.indexOf(newFollowerItem.newsItem.source.profile.lastName, beginTitle + newFollowerItem.newsItem.source.profile.firstName.length()) + newFollowerItem.newsItem.source.profile.lastName.length();

            }
            // Bold and the darker grey are applied to the same range, so only the name or "me"
            // part stands out.
            Spannable spanTitle = new SpannableString(title);
            spanTitle.setSpan(new StyleSpan(Typeface.BOLD), beginTitle, endTitle, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanTitle.setSpan(new ForegroundColorSpan(res.getColor(R.color.feed_color_warm_grey_darker)), beginTitle, endTitle, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The whole view is reset to regular weight and the base colour so that only the
            // spanned range appears bold.
            sourceName.setTextColor(res.getColor(R.color.feed_color_warm_grey_darker));
            sourceName.setTypeface(Typeface.DEFAULT);
            sourceName.setText(spanTitle);
            sourceTimeAgo.setText(res.getString(R.string.news_feed_new_follower_source_time_ago, timeFromNow));
        }

        @Override
        protected void bindSourceImageView(NetworkImageView sourceImage) {
            // Loads the source profile's 48-pixel square photo through the shared ImageLoader.
            sourceImage.setImageUrl(ProfilePhotoSelector.getSquare48PhotoUrl(newFollowerItem.newsItem.source.profile.photos, true), imageLoader);
        }

        @Override
        protected void onSourceClicked() {
            if (listener != null) {
                listener.onProfileClicked(newFollowerItem, newFollowerItem.newsItem.source.profile);
            }
        }

        /**
         * The header's action view does nothing for this item type.
         */
        @Override
        protected void onActionViewClicked() {

        }
    }
}

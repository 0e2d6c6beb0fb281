/*
 * Feeds a RecyclerView with exactly one feed item, the entry shown above its comments, and picks
 * that item's view holder from its feed item type. The type's ordinal is used as the view type,
 * and onCreateViewHolder turns it back into the enum. For each supported type, it builds a holder
 * with the shared ImageLoader and wires it to the single listener. updateNewsItem swaps that one
 * item and asks RecyclerView to rebind position 0.
 */
package com.evmetor.ui.news_feed.comments;

import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item_viewholder.DocumentRecommendationItemViewHolder;
import com.evmetor.ui.news_feed.feed_item_viewholder.EducationUpdateItemViewHolder;
import com.evmetor.ui.news_feed.feed_item_viewholder.EmploymentUpdateItemViewHolder;
import com.evmetor.ui.news_feed.feed_item_viewholder.FeedItemViewHolder;
import com.evmetor.ui.news_feed.feed_item_viewholder.FollowableProfilesAdapter;
import com.evmetor.ui.news_feed.feed_item_viewholder.GroupDocAddedItemViewHolder;
import com.evmetor.ui.news_feed.feed_item_viewholder.GroupStatusPostedItemViewHolder;
import com.evmetor.ui.news_feed.feed_item_viewholder.NewFollowerItemViewHolder;
import com.evmetor.ui.news_feed.feed_item_viewholder.NewPubItemViewHolder;
import com.evmetor.ui.news_feed.feed_item_viewholder.NewStatusItemViewHolder;
import com.evmetor.ui.news_feed.feed_item_viewholder.NotEnoughFollowsItemViewHolder;
import com.evmetor.ui.news_feed.feed_item_viewholder.RssItemViewHolder;
import com.evmetor.ui.news_feed.feed_item_viewholder.SharedDocumentItemViewHolder;
import com.evmetor.ui.news_feed.feed_item_viewholder.UserPostViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CommentsNewsFeedAdapter extends RecyclerView.Adapter<FeedItemViewHolder> {

    private static final String TAG = CommentsNewsFeedAdapter.class.getName();

    /**
     * Backing list that replaceItems keeps at exactly one element; getItemCount and the
     * position-based lookups depend on that.
     */
    private final List<FeedItem> items = new ArrayList<>();

    private final ImageLoader imageLoader;

    /**
     * One object serves every holder type, which is why its interface extends each holder's
     * Listener.
     */
    private CommentsNewsFeedAdapterListener listener;

    /**
     * Requires a non-null item, since getItemViewType calls getType() on it without a check.
     */
    public CommentsNewsFeedAdapter(FeedItem newsItem, CommentsNewsFeedAdapterListener listener, ImageLoader imageLoader) {
        replaceItems(newsItem);
        this.listener = listener;
        this.imageLoader = imageLoader;
    }

    /**
     * Clearing first keeps the list at one element whatever it held before, so index 0 is always
     * the current item.
     */
    private void replaceItems(FeedItem newsItem) {
        items.clear();
        // Always add just one item in the list
        items.add(newsItem);
    }

    @Override
    public int getItemCount() {
        // Hard-coded to match the single element that replaceItems leaves in the list.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the enum ordinal as the view type, and onCreateViewHolder maps it back with
        // values()[viewType], so both sides depend on the same FeedItemType order. For example, an
        // RSS item yields RSS.ordinal(), which selects the RSS case below.
        return items.get(position).getType().ordinal();
    }

    @Override
    public FeedItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        FeedItemViewHolder viewHolder;
        FeedItem.FeedItemType type = FeedItem.FeedItemType.values()[viewType];

        // Each case builds the matching holder with the shared image loader and hands it the
        // adapter listener; the NEW_FOLLOWER holder also receives the listener in its create call.
        switch (type) {
            case DOCUMENT_RECOMMENDATION:
                DocumentRecommendationItemViewHolder documentRecommendationItemViewHolder = DocumentRecommendationItemViewHolder.create(
                        parent, imageLoader);
                documentRecommendationItemViewHolder.setListener(listener);
                viewHolder = documentRecommendationItemViewHolder;
                break;
            case NEW_PUB:
                NewPubItemViewHolder newPubItemViewHolder = NewPubItemViewHolder.create(parent,
                    imageLoader, false);
                newPubItemViewHolder.setListener(listener);
                viewHolder = newPubItemViewHolder;
                break;
            case SHARED_DOCUMENT:
                SharedDocumentItemViewHolder sharedDocumentItemViewHolder = SharedDocumentItemViewHolder.create(
                    parent, imageLoader, false);
                sharedDocumentItemViewHolder.setListener(listener);
                viewHolder = sharedDocumentItemViewHolder;
                break;
            case GROUP_DOC_ADDED:
                GroupDocAddedItemViewHolder groupDocAddedItemViewHolder = GroupDocAddedItemViewHolder.create(
                    parent, imageLoader, false);
                groupDocAddedItemViewHolder.setListener(listener);
                viewHolder = groupDocAddedItemViewHolder;
                break;
            case RSS:
                RssItemViewHolder rssItemViewHolder = RssItemViewHolder.create(parent, imageLoader);
                rssItemViewHolder.setListener(listener);
                viewHolder = rssItemViewHolder;
                break;
            case EMPLOYMENT_UPDATE:
                EmploymentUpdateItemViewHolder employmentUpdateItemViewHolder = EmploymentUpdateItemViewHolder.create(parent, imageLoader, false);
                employmentUpdateItemViewHolder.setListener(listener);
                viewHolder = employmentUpdateItemViewHolder;
                break;
            case EDUCATION_UPDATE:
                EducationUpdateItemViewHolder educationUpdateItemViewHolder = EducationUpdateItemViewHolder.create(parent, imageLoader, false);
                educationUpdateItemViewHolder.setListener(listener);
                viewHolder = educationUpdateItemViewHolder;
                break;
            case NEW_FOLLOWER:
                NewFollowerItemViewHolder newFollowerItemViewHolder = NewFollowerItemViewHolder.create(parent, imageLoader, false, listener);
                newFollowerItemViewHolder.setListener(listener);
                viewHolder = newFollowerItemViewHolder;
                break;
            case NOT_ENOUGH_FOLLOWS:
                NotEnoughFollowsItemViewHolder notEnoughFollowsItemViewHolder = NotEnoughFollowsItemViewHolder.create(parent, imageLoader);
                notEnoughFollowsItemViewHolder.setListener(listener);
                viewHolder = notEnoughFollowsItemViewHolder;
                break;
            case NEW_STATUS:
                NewStatusItemViewHolder newStatusItemViewHolder = NewStatusItemViewHolder.create(parent, imageLoader, false);
                newStatusItemViewHolder.setListener(listener);
                viewHolder = newStatusItemViewHolder;
                break;
            case STATUS_POST:
                UserPostViewHolder userPostViewHolder = UserPostViewHolder.create(parent, imageLoader);
                userPostViewHolder.setListener(listener);
                viewHolder = userPostViewHolder;
                break;
            case GROUP_STATUS_POSTED:
                GroupStatusPostedItemViewHolder groupStatusPostedViewHolder = GroupStatusPostedItemViewHolder.create(
                    parent, imageLoader, false);
                groupStatusPostedViewHolder.setListener(listener);
                viewHolder = groupStatusPostedViewHolder;
                break;
            // Any FeedItemType without a case above fails here when its holder would be created,
            // so a type added to the enum needs a matching case before it can be shown.
            default:
                throw new IllegalStateException("No view holder for " + type);
        }

        return viewHolder;
    }

    /**
     * Swaps in the new item and notifies only position 0. RecyclerView then rebinds it, and if the
     * new item's type differs, the new view type leads to a fresh holder from onCreateViewHolder.
     */
    public void updateNewsItem(final FeedItem feedItem) {
        replaceItems(feedItem);
        notifyItemChanged(0);
    }


    @Override
    public void onBindViewHolder(FeedItemViewHolder holder, int position) {
        // Position is always 0 here because the count is one.
        final FeedItem item = items.get(position);
        holder.bind(item);
    }


    /**
     * Joins every holder's Listener interface into one type, so a single implementation can be
     * passed to whichever holder onCreateViewHolder builds.
     */
    public interface CommentsNewsFeedAdapterListener
        extends DocumentRecommendationItemViewHolder.Listener,
        EmploymentUpdateItemViewHolder.Listener,
        NewPubItemViewHolder.Listener,
        UserPostViewHolder.Listener,
        RssItemViewHolder.Listener,
        EducationUpdateItemViewHolder.Listener,
        NotEnoughFollowsItemViewHolder.Listener,
        FollowableProfilesAdapter.Listener,
        NewStatusItemViewHolder.Listener,
        GroupDocAddedItemViewHolder.Listener,
        GroupStatusPostedItemViewHolder.Listener,
        SharedDocumentItemViewHolder.Listener,
        CommentCountDisabled {

    }

    /**
     * Declares no methods; implementing it only makes the listener an instance of this type.
     */
    public interface CommentCountDisabled {
    }

}

/*
 * Feeds a RecyclerView from the presenter's data source, creating a view holder for each feed item
 * type and binding each row from the current item list. The item type's enum ordinal serves as the
 * view type and is turned back into the enum when holders are created. Each holder receives the
 * shared image loader and the adapter's listener. updateNewsItem replaces one row after a news
 * item changes and refreshes only that position.
 */
package com.evmetor.ui.news_feed;

import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item.FeedItemFactory;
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
import com.evmetor.ui.news_feed.model.NewsItem;

public class NewsFeedAdapter extends RecyclerView.Adapter<FeedItemViewHolder> {

    /**
     * The adapter keeps no list of its own; every count, type lookup and bind reads this data
     * source.
     */
    private final NewsFeedPresenter.NewsFeedAdapterDataSource dataSource;
    private final ImageLoader imageLoader;
    private NewsFeedAdapterListener listener;

    /**
     * Combines the listener interfaces of every holder type, so one object can be handed to
     * whichever holder is created.
     */
    public interface NewsFeedAdapterListener extends DocumentRecommendationItemViewHolder.Listener,
            UserPostViewHolder.Listener,
            NotEnoughFollowsItemViewHolder.Listener,
            FollowableProfilesAdapter.Listener,
            EmploymentUpdateItemViewHolder.Listener,
            EducationUpdateItemViewHolder.Listener,
            GroupDocAddedItemViewHolder.Listener,
            SharedDocumentItemViewHolder.Listener,
            NewStatusItemViewHolder.Listener,
            GroupStatusPostedItemViewHolder.Listener,
            RssItemViewHolder.Listener,
            NewPubItemViewHolder.Listener {
    }

    /**
     * Stores the data source, listener and image loader; the listener is later given to every
     * created holder.
     */
    public NewsFeedAdapter(NewsFeedPresenter.NewsFeedAdapterDataSource dataSource, NewsFeedAdapterListener listener, ImageLoader imageLoader) {
        this.dataSource = dataSource;
        this.imageLoader = imageLoader;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Reads the list from the data source on every call rather than caching it, so the count
        // follows the data source's current list.
        return dataSource.getItems().size();
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal round-trips with values()[viewType] in onCreateViewHolder; both rely on the
        // same enum order.
        return dataSource.getItems().get(position).getType().ordinal();
    }

    @Override
    public FeedItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView passes back a value from getItemViewType, so indexing values() yields the
        // item's original type.
        final FeedItem.FeedItemType type = FeedItem.FeedItemType.values()[viewType];
        FeedItemViewHolder result;

        switch (type) {
            case NOT_ENOUGH_FOLLOWS: {
                NotEnoughFollowsItemViewHolder holder = NotEnoughFollowsItemViewHolder.create(parent, imageLoader);
                holder.setListener(listener);
                result = holder;
                break;
            }

            case NEW_FOLLOWER: {
                // This holder also receives the listener through its factory method, in addition
                // to setListener.
                NewFollowerItemViewHolder holder = NewFollowerItemViewHolder.create(parent, imageLoader, listener);
                holder.setListener(listener);
                result = holder;
                break;
            }

            case DOCUMENT_RECOMMENDATION: {
                DocumentRecommendationItemViewHolder holder = DocumentRecommendationItemViewHolder.create(parent, imageLoader);
                holder.setListener(listener);
                result = holder;
                break;
            }

            case STATUS_POST: {
                UserPostViewHolder holder = UserPostViewHolder.create(parent, imageLoader);
                holder.setListener(listener);
                result = holder;
                break;
            }

            case EMPLOYMENT_UPDATE: {
                EmploymentUpdateItemViewHolder holder = EmploymentUpdateItemViewHolder.create(parent, imageLoader);
                holder.setListener(listener);
                result = holder;
                break;
            }

            case EDUCATION_UPDATE: {
                EducationUpdateItemViewHolder holder = EducationUpdateItemViewHolder.create(parent, imageLoader);
                holder.setListener(listener);
                result = holder;
                break;
            }

            case GROUP_DOC_ADDED: {
                GroupDocAddedItemViewHolder holder = GroupDocAddedItemViewHolder.create(parent, imageLoader);
                holder.setListener(listener);
                result = holder;
                break;
            }

            case SHARED_DOCUMENT: {
                SharedDocumentItemViewHolder holder = SharedDocumentItemViewHolder.create(parent, imageLoader);
                holder.setListener(listener);
                result = holder;
                break;
            }

            case NEW_PUB: {
                NewPubItemViewHolder holder = NewPubItemViewHolder.create(parent, imageLoader);
                holder.setListener(listener);
                result = holder;
                break;
            }

            case NEW_STATUS: {
                NewStatusItemViewHolder holder = NewStatusItemViewHolder.create(parent, imageLoader);
                holder.setListener(listener);
                result = holder;
                break;
            }

            case GROUP_STATUS_POSTED: {
                GroupStatusPostedItemViewHolder holder = GroupStatusPostedItemViewHolder.create(parent, imageLoader);
                holder.setListener(listener);
                result = holder;
                break;
            }

            case RSS: {
                RssItemViewHolder holder = RssItemViewHolder.create(parent, imageLoader);
                holder.setListener(listener);
                result = holder;
                break;
            }

            default:
                // A type with no case here fails at holder creation rather than showing a blank
                // row.
                throw new IllegalStateException("No view holder for " + type);
        }

        return result;
    }

    @Override
    public void onBindViewHolder(FeedItemViewHolder holder, int position) {
        // Binding reads the item at this position from the data source's current list.
        holder.bind(dataSource.getItems().get(position));
    }

    /**
     * Replaces the first row whose news item id equals the given one with a freshly built FeedItem
     * and refreshes that row alone. A null argument, no match, or a null id on a stored item
     * leaves the list untouched.
     */
    public void updateNewsItem(NewsItem newsItem) {
        if (newsItem != null) {
            for (int i = 0; i < dataSource.getItems().size(); i++) {
                FeedItem feedItem = dataSource.getItems().get(i);
                // NOT_ENOUGH_FOLLOWS rows are skipped before their newsItem is read, and a stored
                // null id never matches.
                if (feedItem.getType() != FeedItem.FeedItemType.NOT_ENOUGH_FOLLOWS
                        && feedItem.newsItem.id != null
                        && feedItem.newsItem.id.equals(newsItem.id)) {
                    FeedItem oldItem = dataSource.getItems().get(i);
                    // A new item is built from the updated news item rather than changing the old
                    // one; both the old and the new item are handed to the data source.
                    FeedItem newItem = new FeedItemFactory().createListItemFromNewsItem(newsItem);
                    dataSource.updateItem(i, oldItem, newItem);
                    // Only position i is refreshed, and the loop stops at the first match.
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }
}

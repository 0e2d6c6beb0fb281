/*
 * Shows recent searches from a cursor in a RecyclerView under a single section title. Position 0
 * is the title and each later position p is built from cursor row p-1 through RecentSearchFactory
 * on every getItem call. bindRecentSearch picks an icon by the search's type and passes the query
 * text and a last-row flag to the generic holder. setCursor swaps the data source and refreshes
 * all rows.
 */
package com.evmetor.ui.library_navigation.adapter;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evmetor.R;
import com.evmetor.model.RecentSearch;
import com.evmetor.model.RecentSearchFactory;
import com.evmetor.ui.library_navigation.adapter_view_holder.GenericItemViewHolder;
import com.evmetor.ui.library_navigation.adapter_view_holder.TitleViewHolder;

public class RecentSearchesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final View.OnClickListener itemClickListener;
    /**
     * Null until setCursor runs; getItemCount reports 0 for null or an empty cursor.
     */
    public Cursor cursor;

    public RecentSearchesAdapter(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Throws on a cursor with no rows, which getItemCount prevents by reporting 0; otherwise 0 is
     * the title and p is row p-1.
     */
    public ListItem getItem(int position) {
        if (cursor.getCount() <= 0) {
            throw new IllegalArgumentException();
        } else if (position == 0) {
            return createTitleItem(R.string.recent_searches_title);
        } else {
            return createRecentSearchItem(position - 1);
        }
    }

    @Override
    public int getItemCount() {
        if (cursor == null) {
            return 0;
        } else {
            final int numOfRows = cursor.getCount();
            if (numOfRows == 0) {
                return 0;
            } else {
                return numOfRows + 1; // Extra item with the section title.
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getItemType();
    }

    /**
     * The factory reads the row the cursor was just moved to; with 3 rows only row 2 gets isLast
     * true.
     */
    public final RecentSearchesAdapter.RecentSearchItem createRecentSearchItem(int position) {
        cursor.moveToPosition(position);
        final RecentSearch recentSearch = RecentSearchFactory.createRecentSearch(cursor);
        final boolean isLast = position == cursor.getCount() - 1;
        return new RecentSearchItem(recentSearch, isLast);
    }

    public final ListItem createTitleItem(int title) {
        return new RecentSearchesAdapter.TitleItem(title);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecentSearchesAdapter.ListItem item = getItem(position);
        switch (item.getItemType()) {
            case RecentSearchesAdapter.RecentSearchItem.TYPE:
                GenericItemViewHolder genericItemViewHolder = (GenericItemViewHolder) holder;
                bindRecentSearch(genericItemViewHolder, (RecentSearchItem) item);
                break;
            case RecentSearchesAdapter.TitleItem.TYPE:
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                titleViewHolder.bind(RecentSearchesAdapter.TitleItem.resIdOf((RecentSearchesAdapter.TitleItem) item));
                break;
            default:
                throw new IllegalArgumentException("Cannot get view for item of type " + getItem(position));
        }
    }

    /**
     * Only TAG and STRING have icons; any other type value throws, so adding a search type needs a
     * case here. The query becomes the row's text.
     */
    public final void bindRecentSearch(GenericItemViewHolder holder, RecentSearchesAdapter.RecentSearchItem item) {
        final String title = item.recentSearch.query;
        final RecentSearch.Type type = item.recentSearch.type;
        final int imageResId;
        switch (type) {
            case TAG:
                imageResId = R.drawable.ic_tag;
                break;
            case STRING:
                imageResId = R.drawable.ic_search;
                break;
            default:
                throw new IllegalArgumentException("Cannot get image for recent search of type " + type);
        }
        holder.bind(title, imageResId, item.isLast);
    }

    /**
     * Search rows get the click listener and long-click support; title holders get neither.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case RecentSearchesAdapter.RecentSearchItem.TYPE:
                final RecyclerView.ViewHolder genericItemViewHolder = GenericItemViewHolder.create(parent);
                genericItemViewHolder.itemView.setOnClickListener(itemClickListener);
                genericItemViewHolder.itemView.setLongClickable(true);
                return genericItemViewHolder;
            case RecentSearchesAdapter.TitleItem.TYPE:
                return TitleViewHolder.create(parent);
            default:
                throw new IllegalArgumentException("Cannot get view for item of type " + viewType);
        }
    }

    /**
     * Does not close the previous cursor; the caller owns it, and notifyDataSetChanged rebinds
     * every position.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public interface ListItem {
        int getItemType();
    }

    public static class TitleItem implements RecentSearchesAdapter.ListItem {
        public static final int TYPE = 0;

        public final int titleResId;

        public TitleItem(int titleResId) {
            this.titleResId = titleResId;
        }

        public static int resIdOf(RecentSearchesAdapter.TitleItem titleItem) {
            return titleItem.titleResId;
        }

        @Override
        public int getItemType() {
            return TYPE;
        }
    }

    /**
     * isLast is stored boxed as a Boolean from the primitive constructor argument; TYPE 1 is the
     * view type for search rows.
     */
    public class RecentSearchItem implements RecentSearchesAdapter.ListItem {

        public static final int TYPE = 1;

        public final RecentSearch recentSearch;
        public final Boolean isLast;

        public RecentSearchItem(RecentSearch recentSearch, boolean isLast) {
            this.recentSearch = recentSearch;
            this.isLast = isLast;
        }

        @Override
        public int getItemType() {
            return TYPE;
        }
    }
}

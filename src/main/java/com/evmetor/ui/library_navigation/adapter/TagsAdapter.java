/*
 * Lists tags from a single-column cursor in a RecyclerView under one section title. Position 0 is
 * the title and position p is cursor row p-1, read into a new TagItem each time getItem is called,
 * with a flag marking the final row. Every tag row uses the tag icon, and setCursor replaces the
 * data and refreshes the list.
 */
package com.evmetor.ui.library_navigation.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evmetor.R;
import com.evmetor.ui.library_navigation.adapter_view_holder.GenericItemViewHolder;
import com.evmetor.ui.library_navigation.adapter_view_holder.TitleViewHolder;

public class TagsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The single column createTagItem reads each tag's text from.
     */
    public static final String[] TAGS_PROJECTION = {"tag"};

    public final View.OnClickListener itemClickListener;
    /**
     * Null until setCursor runs; getItemCount reports 0 for null or zero rows.
     */
    public Cursor cursor;

    public TagsAdapter(Context context, View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Throws on a cursor with no rows, which getItemCount prevents by returning 0; otherwise 0 is
     * the title and p is row p-1.
     */
    public ListItem getItem(int position) {
        if (cursor.getCount() <= 0) {
            throw new IllegalArgumentException();
        } else if (position == 0) {
            return createTitleItem(R.string.tags_title);
        } else {
            return createTagItem(position - 1);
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
     * Copies the tag text out of the row so the item survives later cursor moves; with 2 rows only
     * row 1 is marked last.
     */
    public final TagItem createTagItem(int position) {
        cursor.moveToPosition(position);
        final String tag = cursor.getString(cursor.getColumnIndex(TAGS_PROJECTION[0]));
        final boolean isLast = position == cursor.getCount() - 1;
        return new TagItem(tag, isLast);
    }

    public final ListItem createTitleItem(int title) {
        return new TitleItem(title);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts rely on onCreateViewHolder having built the holder for the type getItem
        // reports here.
        ListItem item = getItem(position);
        switch (item.getItemType()) {
            case TagItem.TYPE:
                GenericItemViewHolder tagItemViewHolder = (GenericItemViewHolder) holder;
                TagItem tagItem = (TagItem) item;
                tagItemViewHolder.bind(tagItem.tag, R.drawable.ic_tag, tagItem.isLast);
                break;
            case TitleItem.TYPE:
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                titleViewHolder.bind(TitleItem.resIdOf((TitleItem) item));
                break;
            default:
                throw new IllegalArgumentException("Cannot get view for item of type " + getItem(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TagItem.TYPE:
                final RecyclerView.ViewHolder genericItemViewHolder = GenericItemViewHolder.create(parent);
                genericItemViewHolder.itemView.setOnClickListener(itemClickListener);
                genericItemViewHolder.itemView.setLongClickable(true);
                return genericItemViewHolder;
            case TitleItem.TYPE:
                return TitleViewHolder.create(parent);
            default:
                throw new IllegalArgumentException("Cannot get view for item of type " + viewType);
        }
    }

    /**
     * Keeps the new cursor without closing the old one, then rebinds every position.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public interface ListItem {
        int getItemType();
    }

    public static class TitleItem implements ListItem {
        public static final int TYPE = 0;

        public final int titleResId;

        public TitleItem(int titleResId) {
            this.titleResId = titleResId;
        }

        public static int resIdOf(TitleItem titleItem) {
            return titleItem.titleResId;
        }

        @Override
        public int getItemType() {
            return TYPE;
        }
    }

    /**
     * isLast is boxed into a Boolean from the primitive constructor argument; TYPE 1 is the view
     * type for tag rows.
     */
    public class TagItem implements ListItem {

        public static final int TYPE = 1;

        public final String tag;
        public final Boolean isLast;

        public TagItem(String tag, boolean isLast) {
            this.tag = tag;
            this.isLast = isLast;
        }

        @Override
        public int getItemType() {
            return TYPE;
        }
    }
}

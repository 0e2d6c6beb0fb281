/*
 * Lists groups from a cursor in a RecyclerView under one section title, loading each group's photo
 * through the ImageLoader handed to the constructor. Position 0 is the title and position p is
 * cursor row p-1, read into a new GroupItem on each getItem call. Group holders are created with
 * the shared click listener, and setGroupsCursor replaces the data and refreshes the list.
 */
package com.evmetor.ui.library_navigation.adapter;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.evmetor.R;
import com.evmetor.ui.library_navigation.adapter_view_holder.GroupViewHolder;
import com.evmetor.ui.library_navigation.adapter_view_holder.TitleViewHolder;

public class GroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * createGroupItem reads columns through indexes into this array, so reordering it changes
     * which column is taken as the id, name or photo URL.
     */
    public static final String[] GROUPS_PROJECTION = new String[]{
            "_id",
            "name",
            "photo_url"
    };

    public final View.OnClickListener itemClickListener;
    /**
     * Shared by every group holder and passed on each bind to fetch the photo URL.
     */
    public final ImageLoader imageLoader;
    public Cursor cursor;

    public GroupsAdapter(ImageLoader imageLoader, View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        this.imageLoader = imageLoader;
    }

    /**
     * Throws on a cursor with no rows; getItemCount reports 0 then, so RecyclerView does not ask.
     * Otherwise 0 is the title and p maps to row p-1.
     */
    public ListItem getItem(int position) {
        if (cursor.getCount() <= 0) {
            throw new IllegalArgumentException();
        } else if (position == 0) {
            return new TitleItem(R.string.groups_title);
        } else {
            return createGroupItem(position - 1);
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
     * Moves the shared cursor to the row and copies name, id and photo URL out, so the item is
     * unaffected by later cursor moves.
     */
    public final ListItem createGroupItem(int position) {
        cursor.moveToPosition(position);
        final String groupName = cursor.getString(cursor.getColumnIndex(GROUPS_PROJECTION[1]));
        final long groupLocalId = cursor.getLong(cursor.getColumnIndex(GROUPS_PROJECTION[0]));
        final String photoUrl = cursor.getString(cursor.getColumnIndex(GROUPS_PROJECTION[2]));
        return new GroupItem(groupName, groupLocalId, photoUrl);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = getItem(position);
        switch (item.getItemType()) {
            case GroupItem.TYPE:
                GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
                // The name and photo URL go to the holder along with the loader; the group id is
                // kept in the item but not passed here.
                groupViewHolder.bind(imageLoader, ((GroupItem)item).groupName, ((GroupItem)item).imageUrl);
                break;
            case TitleItem.TYPE:
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                titleViewHolder.bind(((TitleItem)item).titleResId);
                break;
            default:
                throw new IllegalArgumentException("Cannot get view for item of type " + getItem(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case GroupItem.TYPE:
                // Group holders get only the click listener and are not made long-clickable here;
                // title holders get no listener.
                RecyclerView.ViewHolder groupViewHolder = GroupViewHolder.create(parent);
                groupViewHolder.itemView.setOnClickListener(itemClickListener);
                return groupViewHolder;
            case TitleItem.TYPE:
                return TitleViewHolder.create(parent);
            default:
                throw new IllegalArgumentException("Cannot get view for item of type " + viewType);
        }
    }

    /**
     * Keeps the caller's cursor without closing the previous one, then redraws every position.
     */
    public void setGroupsCursor(Cursor cursor) {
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

        @Override
        public int getItemType() {
            return TYPE;
        }
    }

    /**
     * Snapshot of one group row with TYPE 1 as its view type.
     */
    public static class GroupItem implements ListItem {

        public static final int TYPE = 1;

        public final String groupName;
        public final long groupLocalId;
        public final String imageUrl;

        public GroupItem(String groupName, long groupLocalId, String imageUrl) {
            this.groupName = groupName;
            this.groupLocalId = groupLocalId;
            this.imageUrl = imageUrl;
        }

        @Override
        public int getItemType() {
            return TYPE;
        }
    }
}

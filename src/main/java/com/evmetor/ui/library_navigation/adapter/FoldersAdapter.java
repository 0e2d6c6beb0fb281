/*
 * Shows the rows of a folder cursor as a RecyclerView list with one section title in front.
 * Position 0 is the title and position p is cursor row p-1, read into a new FolderItem every time
 * getItem is called. Each folder row also records whether it is the final row, which
 * onBindViewHolder forwards to the shared generic holder. setCursor replaces the data source and
 * refreshes every row.
 */
package com.evmetor.ui.library_navigation.adapter;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evmetor.R;
import com.evmetor.ui.library_navigation.adapter_view_holder.GenericItemViewHolder;
import com.evmetor.ui.library_navigation.adapter_view_holder.TitleViewHolder;

public class FoldersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Columns the cursor should provide; createFolderItem reads _folder_id and name by name.
     */
    public static final String[] FOLDERS_PROJECTION = new String[] {
            "_folder_id",
            "name",
            "parent_local_id"
    };

    public final View.OnClickListener itemClickListener;
    /**
     * Null until setCursor runs; getItemCount treats null and zero rows alike as an empty list.
     */
    public Cursor cursor;

    public FoldersAdapter(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Throws when the cursor has no rows, which matches getItemCount returning 0, so RecyclerView
     * never asks for a position in that state; otherwise 0 is the title and p is row p-1.
     */
    public ListItem getItem(int position) {
        if (cursor.getCount() <= 0) {
            throw new IllegalArgumentException();
        } else if (position == 0) {
            return createTitleItem(R.string.folders_title);
        } else {
            return createFolderItem(position - 1);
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
     * With 5 rows, row 4 gets isLast true and rows 0 to 3 get false; the flag goes to the holder's
     * bind together with the folder icon.
     */
    public final FolderItem createFolderItem(int position) {
        cursor.moveToPosition(position);
        // The id and name are copied out of the row here, so the item stays correct after the
        // shared cursor moves to another row.
        final long folderLocalId = cursor.getLong(cursor.getColumnIndex("_folder_id"));
        final String folderName = cursor.getString(cursor.getColumnIndex("name"));
        final boolean isLast = position == cursor.getCount() - 1;
        return new FolderItem(folderLocalId, folderName, isLast);
    }

    public final ListItem createTitleItem(int title) {
        return new TitleItem(title);
    }

    /**
     * The casts rely on onCreateViewHolder having built the holder for the same type value getItem
     * returns.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = getItem(position);
        switch (item.getItemType()) {
            case FolderItem.TYPE:
                GenericItemViewHolder folderItemViewHolder = (GenericItemViewHolder) holder;
                FolderItem folderItem = (FolderItem) item;
                folderItemViewHolder.bind(folderItem.folderName, R.drawable.ic_folder, folderItem.isLast);
                break;
            case TitleItem.TYPE:
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                titleViewHolder.bind(TitleItem.resIdOf((TitleItem) item));
                break;
            default:
                throw new IllegalArgumentException("Cannot get view for item of type " + getItem(position));
        }
    }

    /**
     * Folder holders get the click listener and long-click support; title holders get neither, so
     * the header is inert.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case FolderItem.TYPE:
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
     * Does not close the previous cursor; the caller keeps ownership and notifyDataSetChanged
     * redraws everything.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public interface ListItem {
        int getItemType();
    }

    public class TitleItem implements ListItem {
        public static final int TYPE = 0;

        public final int titleResId;

        public TitleItem(int titleResId) {
            this.titleResId = titleResId;
        }

        public static int resIdOf(TitleItem titleItem) {
            return titleItem.titleResId;
        }

        public int getTitleResId() {
            return titleResId;
        }

        @Override
        public int getItemType() {
            return TYPE;
        }
    }

    /**
     * Holds the values read from one row at creation time, with TYPE 1 as its view type.
     */
    public class FolderItem implements ListItem {

        public static final int TYPE = 1;

        public final long folderLocalId;
        public final String folderName;
        public final boolean isLast;

        public FolderItem(long folderLocalId, String folderName, boolean isLast) {
            this.folderLocalId = folderLocalId;
            this.folderName = folderName;
            this.isLast = isLast;
        }

        @Override
        public int getItemType() {
            return TYPE;
        }
    }
}

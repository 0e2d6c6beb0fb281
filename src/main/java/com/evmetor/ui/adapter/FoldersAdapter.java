/*
 * Shows folders from a cursor beneath one title row, or no rows at all when the cursor is null or
 * empty. Each getItem call moves the cursor to row position minus one, copies the folder id and
 * name into a new FolderItem, and flags the final row, and getView passes that name and flag to
 * the folder view factory. Items are rebuilt on every call, and setCursor must be called before
 * the list asks for any item.
 */
package com.evmetor.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evmetor.R;
import com.evmetor.ui.item_view_factory.FolderItemViewFactory;
import com.evmetor.ui.item_view_factory.TitleItemViewFactory;

public class FoldersAdapter extends BaseAdapter {

    /**
     * Null until setCursor; getCount guards against null but getItem reads it directly, so items
     * may only be requested while getCount is nonzero.
     */
    private Cursor cursor;

    private final FolderItemViewFactory folderItemViewFactory;
    private final TitleItemViewFactory titleItemViewFactory;

    public static interface ListItem {
        int getItemType();
    }

    public static class TitleItem implements ListItem {
        public static final int TYPE = 0;

        final FoldersAdapter adapter;
        private final int titleResId;

        public TitleItem(FoldersAdapter adapter, int titleResId){
            this.adapter = adapter;
            this.titleResId = titleResId;
        }

        @Override
        public int getItemType() {
            return TYPE;
        }

        public int getTitleResId(){
            return titleResId;
        }
    }

    public static class FolderItem implements ListItem {
        public static final int TYPE = 1;

        final FoldersAdapter adapter;
        public final long folderLocalId;
        public final String folderName;
        /**
         * True only for the final cursor row, computed when the item is built.
         */
        public final boolean isLast;

        public FolderItem(FoldersAdapter adapter, long folderLocalId, String folderName, boolean isLast){
            this.adapter = adapter;
            this.folderLocalId = folderLocalId;
            this.folderName = folderName;
            this.isLast = isLast;
        }

        @Override
        public int getItemType() {
            return TYPE;
        }
    }

    /**
     * Columns the query should return; loadFolderItem reads _folder_id and name from it by column
     * name.
     */
    public static final String[] FOLDERS_PROJECTION = new String[] {
            "_folder_id",
            "name",
            "parent_local_id"
    };

    public FoldersAdapter(Context context){
        folderItemViewFactory = new FolderItemViewFactory(context);
        titleItemViewFactory = new TitleItemViewFactory(context);
    }

    public void setCursor(Cursor cursor){
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public ListItem getItem(int position){
        // An empty cursor makes getCount return 0, so a request for any position is treated as an
        // invalid call.
        if(cursor.getCount() <= 0){
            throw new IllegalArgumentException();
        }
        // Position 0 is the title; position 1 reads cursor row 0, position 2 reads row 1, and so
        // on.
        return (position == 0) ? createTitleItem(R.string.folder_title_folders) : loadFolderItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = getItem(position);
        View view;
        switch (item.getItemType()) {
            case TitleItem.TYPE:
                view = getTitleView(convertView, parent, (TitleItem) item);
                break;
            case FolderItem.TYPE:
                view = getFolderView(convertView, parent, (FolderItem) item);
                break;
            default:
                // The message calls getItem a second time just to describe the item.
                throw new IllegalArgumentException("Cannot get view for item of type " + getItem(position));
        }
        return view;
    }

    @Override
    public int getCount() {
        int count = 0;
        if(cursor != null){
            int entriesCount = cursor.getCount();
            if(entriesCount != 0)
                count = entriesCount + 1; // + 1 because of the title item
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for the title and 1 for folders, matching the two types from getViewTypeCount
        // so each kind is recycled separately.
        return getItem(position).getItemType();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private ListItem createTitleItem(int titleResId){
        return new TitleItem(this, titleResId);
    }

    private FolderItem loadFolderItem(int position){
        // The moved position is shared cursor state, so it must precede the reads below.
        cursor.moveToPosition(position);
        // getColumnIndex returns -1 for a missing column, so _folder_id and name must be in the
        // query.
        final long folderLocalId = cursor.getLong(cursor.getColumnIndex("_folder_id"));
        final String name = cursor.getString(cursor.getColumnIndex("name"));
        // Compared against the cursor index, not the list position: with 4 folders, row 3 (list
        // position 4) is the last one.
        boolean isLast = position == cursor.getCount() - 1;
        return new FolderItem(this, folderLocalId, name, isLast);
    }

    private View getTitleView(View convertView, ViewGroup parent, TitleItem item){
        return titleItemViewFactory.getView(convertView, parent, item.getTitleResId());
    }

    private View getFolderView(View convertView, ViewGroup parent, FolderItem item){
        String folderName = item.folderName;
        boolean isLast = item.isLast;
        return folderItemViewFactory.getView(convertView, parent, folderName, isLast);
    }
}

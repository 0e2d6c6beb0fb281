/*
 * Lists groups from a cursor beneath a single title row, building a GroupItem with the name, local
 * id and photo URL of cursor row position minus one on each request. The group view factory is
 * given the application's image loader when it is constructed, and getView passes it each row's
 * name and photo URL. A null or empty cursor yields no rows, and setGroupsCursor must be called
 * before any item is requested.
 */
package com.evmetor.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.ui.item_view_factory.GroupItemViewFactory;
import com.evmetor.ui.item_view_factory.TitleItemViewFactory;

public class GroupsAdapter extends BaseAdapter {

    private final TitleItemViewFactory titleItemViewFactory;
    private final GroupItemViewFactory groupItemViewFactory;
    /**
     * Null until setGroupsCursor; getCount guards against null but getItem does not, so items may
     * only be requested while getCount is nonzero.
     */
    private Cursor cursor;

    /**
     * Columns the query should return; createGroupItem reads all three by column name.
     */
    public static final String[] GROUPS_PROJECTION = new String[] {
        "_id",
        "name",
        "photo_url"
    };

    public static interface ListItem {
        int getItemType();
    }

    public static class TitleItem implements ListItem {
        public static final int TYPE = 0;

        final int titleResId;

        public TitleItem(int titleResId){
            this.titleResId = titleResId;
        }

        @Override
        public int getItemType() {
            return TYPE;
        }
    }

    public static class GroupItem implements ListItem {
        public static final int TYPE = 1;

        public final String groupName;
        public final long groupLocalId;
        public final String imageUrl;

        public GroupItem(String groupName, long groupLocalId, String imageUrl){
            this.groupName = groupName;
            this.groupLocalId = groupLocalId;
            this.imageUrl = imageUrl;
        }

        @Override
        public int getItemType() {
            return TYPE;
        }
    }

    public GroupsAdapter(Context context){
        this.titleItemViewFactory = new TitleItemViewFactory(context);
        // Uses the shared imageLoader held in a static field of EvmetorApplication.
        this.groupItemViewFactory = new GroupItemViewFactory(context, EvmetorApplication.imageLoader);
    }

    public void setGroupsCursor(Cursor cursor){
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public ListItem getItem(int position){
        // An empty cursor makes getCount return 0, so any position request is treated as an
        // invalid call.
        if(cursor.getCount() <= 0) {
            throw new IllegalArgumentException();
        }
        ListItem item = null;
        if(position == 0) {
             item = new TitleItem(R.string.folder_title_groups);
        } else {
            // List position 1 maps to cursor row 0, so the title never consumes a group.
            item = createGroupItem(position - 1);
        }
        return item;
    }

    private ListItem createGroupItem(int position){
        // The cursor position is shared state, so this move must precede the column reads.
        cursor.moveToPosition(position);
        String name = cursor.getString(cursor.getColumnIndex("name"));
        long localId = cursor.getLong(cursor.getColumnIndex("_id"));
        String imageUrl = cursor.getString(cursor.getColumnIndex("photo_url"));
        return new GroupItem(name, localId, imageUrl);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they shift whenever the cursor changes.
        return position;
    }

    @Override
    public int getCount() {
        int count = 0;
        if(cursor!=null) {
            int entriesCount = cursor.getCount();
            if(entriesCount != 0)
                count = entriesCount + 1; // + 1 because of the title item
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 for the title and 1 for groups, matching the two view types declared below.
        return getItem(position).getItemType();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = getItem(position);
        View itemView;
        switch (item.getItemType()){
            case TitleItem.TYPE:
                itemView = getTitleView((TitleItem) item, convertView, parent);
                break;
            case GroupItem.TYPE:
                itemView = getGroupView((GroupItem) item, convertView, parent);
                break;
            default:
                // The message calls getItem a second time just to describe the item.
                throw new IllegalArgumentException("Cannot get view for item of type " + getItem(position));
        }
        return itemView;
    }

    private View getTitleView(TitleItem item, View convertView, ViewGroup parent){
        return titleItemViewFactory.getView(convertView, parent, item.titleResId);
    }

    private View getGroupView(GroupItem groupItem, View convertView, ViewGroup parent){
        String groupName = groupItem.groupName;
        String imageUrl = groupItem.imageUrl;
        // Only the name and photo URL reach the view; groupLocalId is left to callers of getItem.
        return groupItemViewFactory.getView(convertView, parent, groupName, imageUrl);
    }
}

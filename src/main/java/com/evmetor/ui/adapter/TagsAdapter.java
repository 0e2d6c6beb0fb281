/*
 * Lists tag strings from a one-column cursor beneath a title row. getItem turns position 0 into
 * the title and any later position into a TagItem read from cursor row position minus one,
 * flagging the final row; getView then hands the tag text and that flag to the tag view factory. A
 * null or empty cursor shows no rows, and setCursor must supply the cursor before items are
 * requested.
 */
package com.evmetor.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evmetor.R;
import com.evmetor.ui.item_view_factory.TagItemViewFactory;
import com.evmetor.ui.item_view_factory.TitleItemViewFactory;

public class TagsAdapter extends BaseAdapter {

    /**
     * Null until setCursor; getCount guards against null but getItem does not, so items may only
     * be requested while getCount is nonzero.
     */
    private Cursor cursor;

    public static interface ListItem {
        int getItemType();
    }

    public static class TitleItem implements ListItem {
        public static final int TYPE = 0;

        private final int titleResId;

        public TitleItem(int titleResId){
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

    public static class TagItem implements ListItem {
        public static final int TYPE = 1;

        final TagsAdapter adapter;
        public final String tag;
        /**
         * Boxed from the primitive constructor argument, so it is never null, and getTagView
         * unboxes it.
         */
        public final Boolean isLast;

        public TagItem(TagsAdapter adapter, String tag, boolean isLast){
            this.adapter = adapter;
            this.tag = tag;
            this.isLast = isLast;
        }

        @Override
        public int getItemType() {
            return TYPE;
        }
    }

    private final TagItemViewFactory tagItemViewFactory;
    private final TitleItemViewFactory titleItemViewFactory;

    /**
     * The single column loadTagItem reads by name.
     */
    public static final String[] TAGS_PROJECTION = new String[]{
            "tag"
    };

    public TagsAdapter(Context context){
        tagItemViewFactory = new TagItemViewFactory(context);
        titleItemViewFactory = new TitleItemViewFactory(context);
    }

    public void setCursor(Cursor cursor){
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
        // Position 0 is the title; position 2, for example, reads cursor row 1.
        return (position == 0) ? createTitleItem(R.string.folder_title_tags) : loadTagItem(position - 1);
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
            case TagItem.TYPE:
                view = getTagView(convertView, parent, (TagItem) item);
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
        // 0 for the title and 1 for tags, matching the two view types declared in
        // getViewTypeCount.
        return getItem(position).getItemType();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private ListItem createTitleItem(int titleResId){
        return new TitleItem(titleResId);
    }

    private TagItem loadTagItem(int position){
        // The cursor position is shared state, so the move must precede the read below.
        cursor.moveToPosition(position);
        String tag = cursor.getString(cursor.getColumnIndex("tag"));
        // Compared against the cursor index: with 6 tags, row 5 (list position 6) is the last one.
        boolean isLast = position == cursor.getCount() - 1;
        return new TagItem(this, tag, isLast);
    }

    private View getTitleView(View convertView, ViewGroup parent, TitleItem item){
        return titleItemViewFactory.getView(convertView, parent, item.getTitleResId());
    }

    private View getTagView(View convertView, ViewGroup parent, TagItem item){
        return tagItemViewFactory.getView(convertView, parent, item.tag, item.isLast.booleanValue());
    }
}

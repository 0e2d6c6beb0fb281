/*
 * Presents a fixed navigation menu: one title row followed by seven options, six document lists
 * and settings. The rows are created once in the constructor and never change, so getItem and
 * getCount only read that list. getView maps each OPTION to a label string and an icon drawable
 * and asks the generic view factory for the row, with only SETTINGS emphasized. The factories are
 * always handed null instead of convertView, so they never receive a recycled row.
 */
package com.evmetor.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evmetor.R;
import com.evmetor.ui.item_view_factory.GenericItemViewFactory;
import com.evmetor.ui.item_view_factory.TitleItemViewFactory;

import java.util.ArrayList;
import java.util.List;

public class LibraryOptionsAdapter extends BaseAdapter {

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

    /**
     * A menu entry; option picks its label and icon in getMainOptionView, and emphasized is
     * forwarded to the view factory.
     */
    public static class MainOption implements ListItem {
        public static final int TYPE = 1;

        public final OPTION option;
        final boolean emphasized;

        public MainOption(OPTION option, boolean emphasized){
            this.option = option;
            this.emphasized = emphasized;
        }

        @Override
        public int getItemType() {
            return TYPE;
        }
    }

    /**
     * Every value needs a case in getMainOptionView; a value without one reaches the default
     * branch and throws.
     */
    public static enum OPTION {
        DOC_LIST_ALL_DOCUMENTS,
        DOC_LIST_ALL_RECENTLY_ADDED,
        DOC_LIST_ALL_RECENTLY_READ,
        DOC_LIST_FAVORITES,
        DOC_LIST_MY_PUBLICATIONS,
        DOC_LIST_TRASH,
        SETTINGS
    }

    private final GenericItemViewFactory genericItemViewFactory;
    private final TitleItemViewFactory titleItemViewFactory;
    /**
     * Raw list whose order defines positions: position 0 is the title, and positions 1 to 7 are
     * the options in the order they are added.
     */
    private final List items;

    public LibraryOptionsAdapter(Context context){
        this.genericItemViewFactory = new GenericItemViewFactory(context);
        this.titleItemViewFactory = new TitleItemViewFactory(context);
        this.items = new ArrayList();
        // Must run in the constructor, since getCount and getItem read the list with no null or
        // empty check; position 7 ends up as SETTINGS.
        populateItems();
    }

    private void populateItems(){
        items.add(new TitleItem(R.string.folder_title_my_library));
        items.add(new MainOption(OPTION.DOC_LIST_ALL_DOCUMENTS, false));
        items.add(new MainOption(OPTION.DOC_LIST_ALL_RECENTLY_ADDED, false));
        items.add(new MainOption(OPTION.DOC_LIST_ALL_RECENTLY_READ, false));
        items.add(new MainOption(OPTION.DOC_LIST_FAVORITES, false));
        items.add(new MainOption(OPTION.DOC_LIST_MY_PUBLICATIONS, false));
        items.add(new MainOption(OPTION.DOC_LIST_TRASH, false));
        items.add(new MainOption(OPTION.SETTINGS, true));
    }

    @Override
    public ListItem getItem(int position) {
        // Only ListItem objects are added in populateItems, which this cast relies on.
        return (ListItem) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports view type 0; getView still builds each row without reuse, because it
        // passes null as the convertView.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Gives 8 for the eight fixed rows; Math.max keeps the value at least 1, the minimum
        // ListView accepts.
        return Math.max(1, items.size());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = (ListItem) items.get(position);
        View view;
        switch (item.getItemType()) {
            case TitleItem.TYPE:
                // null is passed instead of convertView, so the factory is never offered the
                // recycled view.
                view = getTitleView((TitleItem) item, null, parent);
                break;
            case MainOption.TYPE:
                view = getMainOptionView((MainOption) item, null, parent);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return view;
    }

    private View getTitleView(TitleItem item, View convertView, ViewGroup parent){
        int titleResouce = item.titleResId;
        View titleView = titleItemViewFactory.getView(convertView, parent, titleResouce);
        return titleView;
    }

    private View getMainOptionView(MainOption option, View convertView, ViewGroup parent){
        // Both values are assigned exactly once in every case, and the default throws, so they are
        // definitely set before the factory call.
        final int labelRes;
        final int iconRes;
        switch (option.option){
            case DOC_LIST_ALL_DOCUMENTS:
                labelRes = R.string.all_documents;
                iconRes = R.drawable.ic_item_home;
                break;
            case DOC_LIST_ALL_RECENTLY_ADDED:
                labelRes = R.string.recently_added;
                iconRes = R.drawable.ic_item_recently_added;
                break;
            case DOC_LIST_ALL_RECENTLY_READ:
                labelRes = R.string.recently_read;
                iconRes = R.drawable.ic_item_recently_read;
                break;
            case DOC_LIST_FAVORITES:
                labelRes = R.string.folder_title_favorites;
                iconRes = R.drawable.ic_item_favorites;
                break;
            case DOC_LIST_MY_PUBLICATIONS:
                labelRes = R.string.my_publications;
                iconRes = R.drawable.ic_item_my_publications;
                break;
            case DOC_LIST_TRASH:
                labelRes = R.string.trash;
                iconRes = R.drawable.ic_item_trash;
                break;
            case SETTINGS:
                labelRes = R.string.settings;
                iconRes = R.drawable.ic_item_settings;
                break;
            default:
                throw new IllegalArgumentException();
        }
        // The emphasized flag comes from the item, so only SETTINGS is drawn emphasized.
        return genericItemViewFactory.getView(convertView, parent, labelRes, iconRes, option.emphasized);
    }
}

/*
 * Shows a fixed menu of library options held in memory instead of a cursor. setOptionItems
 * rebuilds the list as a title followed by one entry per option code, and bindOption maps each
 * code to its string and icon. Positions index straight into that list, so the title counts as
 * position 0 and the last-row flag is computed against the full list size. Only option rows
 * receive the click listener.
 */
package com.evmetor.ui.library_navigation.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evmetor.R;
import com.evmetor.ui.library_navigation.adapter_view_holder.GenericItemViewHolder;
import com.evmetor.ui.library_navigation.adapter_view_holder.TitleViewHolder;

import java.util.ArrayList;
import java.util.List;

public class StaticOptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Option codes 0 to 5 accepted by setOptionItems; any other value is stored but makes
     * bindOption throw when that row is drawn.
     */
    public static final int OPTION_DOC_LIST_ALL_DOCUMENTS = 0;
    public static final int OPTION_DOC_LIST_ALL_RECENTLY_ADDED = 1;
    public static final int OPTION_DOC_LIST_ALL_RECENTLY_READ = 2;
    public static final int OPTION_DOC_LIST_FAVORITES = 3;
    public static final int OPTION_DOC_LIST_MY_PUBLICATIONS = 4;
    public static final int OPTION_DOC_LIST_TRASH = 5;

    public final View.OnClickListener itemClickListener;
    /**
     * Title at index 0 followed by options in the order given; empty until setOptionItems is
     * called.
     */
    public final List<ListItem> items;

    public StaticOptionsAdapter(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        items = new ArrayList<>();
    }

    /**
     * isLast compares the adapter position with the full list size, title included;
     * setOptionItems(0, 3, 5) gives 4 items, so only the trash row at position 3 is last.
     */
    public final void bindOption(MainOption option, GenericItemViewHolder holder, int position) {
        int titleResId;
        int iconResId;
        switch (option.option) {
            case OPTION_DOC_LIST_ALL_DOCUMENTS:
                titleResId = R.string.all_documents;
                iconResId = R.drawable.ic_alldocuments;
                break;
            case OPTION_DOC_LIST_ALL_RECENTLY_ADDED:
                titleResId = R.string.recently_added;
                iconResId = R.drawable.ic_recentlyadded;
                break;
            case OPTION_DOC_LIST_ALL_RECENTLY_READ:
                titleResId = R.string.recently_read;
                iconResId = R.drawable.ic_recentlyread;
                break;
            case OPTION_DOC_LIST_FAVORITES:
                titleResId = R.string.favorites;
                iconResId = R.drawable.ic_favorites;
                break;
            case OPTION_DOC_LIST_MY_PUBLICATIONS:
                titleResId = R.string.my_publications;
                iconResId = R.drawable.ic_mypublications;
                break;
            case OPTION_DOC_LIST_TRASH:
                titleResId = R.string.trash;
                iconResId = R.drawable.ic_trash;
                break;
            default:
                throw new IllegalArgumentException();
        }
        final boolean isLast = position == items.size() - 1;
        holder.bind(titleResId, iconResId, isLast);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getItemType();
    }

    /**
     * Reads the list directly; a position outside it raises IndexOutOfBoundsException from
     * List.get.
     */
    public ListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = getItem(position);
        switch (item.getItemType()) {
            case MainOption.TYPE:
                GenericItemViewHolder optionViewHolder = (GenericItemViewHolder) holder;
                bindOption((MainOption)item, optionViewHolder, position);
                break;
            case TitleItem.TYPE:
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                titleViewHolder.bind(((TitleItem)item).titleResId);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Option holders get the click listener; title holders get none, so the header is not
     * clickable.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case MainOption.TYPE:
                holder = GenericItemViewHolder.create(parent);
                holder.itemView.setOnClickListener(itemClickListener);
                break;
            case TitleItem.TYPE:
                holder = TitleViewHolder.create(parent);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return holder;
    }

    /**
     * Clearing first makes each call a full replacement; with no arguments the list stays empty
     * and no title is added. Repeated codes are kept, each as its own row.
     */
    public void setOptionItems(int... options) {
        items.clear();
        if (options.length > 0) {
            items.add(new TitleItem(R.string.library_title));
        }
        for (int option : options) {
            items.add(new MainOption(option));
        }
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
     * Carries one option code, read by bindOption; TYPE 1 is its view type.
     */
    public static class MainOption implements ListItem {

        public static final int TYPE = 1;

        public final int option;

        public MainOption(int option) {
            this.option = option;
        }

        @Override
        public int getItemType() {
            return TYPE;
        }
    }
}

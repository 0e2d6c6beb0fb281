/*
 * Shows a list dialog of document sort choices and hands the chosen SortOrder back to the target
 * fragment. newInstance puts the current order and a read/unread flag into the arguments.
 * onCreateDialog reads them into the sortOrder field and builds one SortOrderItem per choice. The
 * choice whose type matches the current order carries that current object itself, so the adapter
 * can highlight it and a tap on it flips its direction. A tap on any other choice sends it with
 * its default direction. The result goes through the target fragment's onActivityResult under
 * REQUEST_CODE, then the dialog dismisses.
 */
package com.evmetor.ui.library_navigation.document_list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evmetor.R;
import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.CreationDateSortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.DocumentReadUnreadSortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.DocumentTitleSortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.FirstAuthorSurnameSortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.PublicationYearSortOrder;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class SortOrderDialogFragment extends DialogFragment  implements TraceFieldInterface {

    /**
     * The same key is used in the arguments bundle and in the result intent, so the caller reads
     * the chosen order back with it.
     */
    public static final String DATA_SORT_ORDER_KEY = "data_sort_order";
    public static final int REQUEST_CODE = 20551;
    public static final String FRAGMENT_TAG = "sortOrderFragmentTag";
    /**
     * Holds the flag newInstance receives as isPrivate; the read/unread row is added only when it
     * is true.
     */
    public static final String SHOW_READ_UNREAD_KEY = "show_read_unread";

    /**
     * Current order read from the arguments at the start of onCreateDialog; the type and equality
     * helpers compare against it, and a tap on the matching row changes this same object.
     */
    private SortOrder sortOrder;

    /**
     * Trace handed in by the instrumentation through _nr_setTrace.
     */
    public Trace _nr_trace;

    @Override
    public void _nr_setTrace(Trace trace) {
        this._nr_trace = trace;
    }

    /**
     * Row model pairing a display label with the order sent back when that row is tapped.
     */
    private class SortOrderItem{

        private final String title;
        private SortOrder sortOrder;

        SortOrderItem(String title, SortOrder sortOrder){
            this.title = title;
            this.sortOrder = sortOrder;
        }
    }

    /**
     * Only passes data through arguments; the caller must also set a target fragment, otherwise
     * sendResult delivers nothing.
     */
    public static SortOrderDialogFragment newInstance(SortOrder sortOrder, boolean isPrivate){

        SortOrderDialogFragment fragment = new SortOrderDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(DATA_SORT_ORDER_KEY, sortOrder);
        args.putBoolean(SHOW_READ_UNREAD_KEY, isPrivate);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        sortOrder = getArguments().getParcelable(DATA_SORT_ORDER_KEY);
        boolean showReadUnreadOrder = getArguments().getBoolean(SHOW_READ_UNREAD_KEY);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View contentView = inflater.inflate(R.layout.dialog_sort_order, null);

        final List<SortOrderItem> items = new ArrayList<>();
        // Default directions are ascending for title, author and read/unread, and descending for
        // year and import date. getEffectiveSortOrder swaps in the current object for its own
        // type, so if year descending is current, the Year row holds that object.
        items.add(new SortOrderItem(getActivity().getResources().getString(R.string.title), getEffectiveSortOrder(new DocumentTitleSortOrder(true))));
        items.add(new SortOrderItem(getActivity().getResources().getString(R.string.author), getEffectiveSortOrder(new FirstAuthorSurnameSortOrder(true))));
        items.add(new SortOrderItem(getActivity().getResources().getString(R.string.year), getEffectiveSortOrder(new PublicationYearSortOrder(false))));
        items.add(new SortOrderItem(getActivity().getResources().getString(R.string.imported), getEffectiveSortOrder(new CreationDateSortOrder(false))));
        if(showReadUnreadOrder) {
            items.add(new SortOrderItem(getActivity().getResources().getString(R.string.read_unread), getEffectiveSortOrder(new DocumentReadUnreadSortOrder(true))));
        }

        SortOrderAdapter adapter = new SortOrderAdapter(getActivity(), R.layout.item_sort_order, items);
        ListView listView = contentView.findViewById(R.id.sortOrderListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: with title ascending current, tapping Title matches the type, flips it
                // to descending and sends it; tapping Year sends a fresh year order, descending.
                SortOrder sortOrder = items.get(position).sortOrder;
                if (hasSameSortType(sortOrder)) {
                    sortOrder.setAscending(!sortOrder.isAscending());
                }
                // The dialog is dismissed even when there is no target and nothing was sent.
                sendResult(sortOrder);
                dismiss();

            }
        });

        builder.setView(contentView);
        return builder.create();
    }

    /**
     * Keeps the current object when the candidate has the same type, so that row shows and later
     * toggles the real direction; otherwise the fresh default is kept.
     */
    private SortOrder getEffectiveSortOrder(SortOrder sortOrder) {
        return hasSameSortType(sortOrder) ? this.sortOrder : sortOrder;
    }

    /**
     * Compares only the two getType() values with ==, not the whole objects.
     */
    private boolean hasSameSortType(SortOrder sortOrder) {
        return this.sortOrder.getType() == sortOrder.getType();
    }

    /**
     * Full equals check; the row built for the current type holds this very object, so that row is
     * the one highlighted.
     */
    private boolean isCurrentSortOrder(SortOrder sortOrder){
        return sortOrder.equals(this.sortOrder);
    }

    private void sendResult(SortOrder sortOrder){
        Fragment targetFragment = getTargetFragment();

        if(targetFragment != null) {

            Intent intent = new Intent();
            intent.putExtra(DATA_SORT_ORDER_KEY, sortOrder);
            targetFragment.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, intent);
        }
    }

    /**
     * Adapter over the SortOrderItem list that styles the row of the current order differently
     * from the rest.
     */
    private class SortOrderAdapter extends ArrayAdapter<SortOrderItem> {

        ArrayList<SortOrderItem> items;
        int layoutResId;

        public SortOrderAdapter(Context ctx, int viewResId, List<SortOrderItem> objects) {
            super(ctx, viewResId, objects);
            this.layoutResId = viewResId;
            // The cast holds because onCreateDialog passes an ArrayList.
            this.items = (ArrayList<SortOrderItem>) objects;
        }

        @Override
        public SortOrderItem getItem(int index) {
            return this.items.get(index);
        }

        @Override
        public int getPosition(SortOrderItem item) {
            return this.items.indexOf(item);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public View getView(int index, View convertView, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is ignored, so every call inflates a new row.
            View row = inflater.inflate(layoutResId, null);

            SortOrderItem item = items.get(index);
            TextView title = row.findViewById(R.id.sortOrderTitle);
            ImageView imageView = row.findViewById(R.id.sortImageView);

            title.setText(item.title);

            // The current row gets a grey background, a blue title and an arrow for its direction;
            // other rows hide the icon with GONE so it takes no space.
            if(isCurrentSortOrder(item.sortOrder)){
                RelativeLayout itemLayout = row.findViewById(R.id.itemLayout);
                itemLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.grey_background));

                title.setTextColor(getActivity().getResources().getColor(R.color.blue));
                imageView.setVisibility(View.VISIBLE);

                if(item.sortOrder.isAscending()){
                    imageView.setImageResource(R.drawable.ic_sortasc);
                }else{
                    imageView.setImageResource(R.drawable.ic_sortdesc);
                }

            }else{
                title.setTextColor(getActivity().getResources().getColor(R.color.material_primary_dark));
                imageView.setVisibility(View.GONE);
            }

            return row;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public int getViewTypeCount() {
            // Each position reports its own view type, matching getItemViewType returning the
            // position.
            return items.size();
        }

        @Override
        public int getItemViewType(int pos) {
            return pos;
        }

    }

}

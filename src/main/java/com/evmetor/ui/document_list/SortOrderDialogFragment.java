/*
 * Shows a dialog listing four document sort choices: title, first author, publication year and
 * date added. Each row carries the caller's current SortOrder when the types match, and otherwise
 * a new default instance. Picking a row hands a SortOrder straight to the target fragment's
 * onActivityResult with REQUEST_CODE and the DATA_SORT_ORDER_KEY extra. The static helpers give
 * the adapter, item and click-listener classes access to private methods. All of these read
 * currentSortOrder, which is set only in onCreateDialog.
 */
package com.evmetor.ui.document_list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.evmetor.R;
import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.CreationDateSortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.DocumentTitleSortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.FirstAuthorSurnameSortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.PublicationYearSortOrder;

import java.util.ArrayList;
import java.util.List;

import unnamed.SortOrderItemClickListener;
import unnamed.SortOrderAdapter;
import unnamed.SortOrderItem;

public class SortOrderDialogFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = "sortOrderFragmentTag";
    /**
     * The caller passes this to setTargetFragment and checks for it in its onActivityResult.
     */
    public static final int REQUEST_CODE = 20551;
    /**
     * Used both as the arguments key for the incoming order and as the Intent extra key for the
     * result.
     */
    public static final String DATA_SORT_ORDER_KEY = "data_sort_order";

    /**
     * Null until onCreateDialog reads it from the arguments.
     */
    private SortOrder currentSortOrder;

    // Used by the list adapter, its items and the click listener.
    public static boolean hasSameSortType(SortOrderDialogFragment fragment, SortOrder targetSortOrder) {
        return fragment.isSameSortType(targetSortOrder);
    }

    public static void deliverSortOrder(SortOrderDialogFragment fragment, SortOrder sortOrder) {
        fragment.sendSortOrderResult(sortOrder);
    }

    public static boolean isCurrentSortOrder(SortOrderDialogFragment fragment, SortOrder sortOrder) {
        // Uses equals, which is stricter than hasSameSortType; hasSameSortType compares only
        // getType().
        return fragment.matchesCurrentOrder(sortOrder);
    }

    public static SortOrderDialogFragment newInstance(SortOrder currentSortOrder) {
        SortOrderDialogFragment sortOrderDialogFragment = new SortOrderDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(DATA_SORT_ORDER_KEY, currentSortOrder);
        sortOrderDialogFragment.setArguments(arguments);
        return sortOrderDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        currentSortOrder = arguments.getParcelable(DATA_SORT_ORDER_KEY);

        //Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View sortOrderDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_sort_order, null);
        List<SortOrderItem> items = new ArrayList<SortOrderItem>();
        // The boolean given to each default applies only when the current order has a different
        // type. For example, if the current order is a PublicationYearSortOrder, the year row
        // carries that same instance and keeps its setting.
        items.add(new SortOrderItem(this, getActivity().getResources().getString(R.string.sort_item_name_descending_name),
                resolveSortOrder(new DocumentTitleSortOrder(true))));
        items.add(new SortOrderItem(this, getActivity().getResources().getString(R.string.sort_item_author_descending_name),
                resolveSortOrder(new FirstAuthorSurnameSortOrder(true))));
        items.add(new SortOrderItem(this, getActivity().getResources().getString(R.string.sort_item_year_descending_name),
                resolveSortOrder(new PublicationYearSortOrder(false))));
        items.add(new SortOrderItem(this, getActivity().getResources().getString(R.string.sort_item_date_added_descending_name),
                resolveSortOrder(new CreationDateSortOrder(false))));

        // The font is loaded from assets under a name taken from a string resource and passed to
        // the adapter for drawing the row icons.
        final Typeface iconsFont = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getString(R.string.evmetor_font_name));

        SortOrderAdapter adapter = new SortOrderAdapter(this, getActivity(),
                R.layout.row_dialog_sort_order_option, iconsFont, items);

        ListView listView = (ListView) sortOrderDialogView.findViewById(R.id.list);
        listView.setAdapter(adapter);
        // The listener gets the same items list, so a clicked position selects the matching
        // SortOrderItem.
        listView.setOnItemClickListener(new SortOrderItemClickListener(this, items));

        builder.setView(sortOrderDialogView);

        return builder.create();
    }

    private boolean isSameSortType(SortOrder targetSortOrder) {
        // Only the integer types are compared, so two orders of the same kind count as the same
        // whatever other settings they hold.
        int currentSortType = currentSortOrder.getType();
        int targetSortType = targetSortOrder.getType();
        return currentSortType == targetSortType;
    }

    private SortOrder resolveSortOrder(SortOrder targetSortOrder) {
        // Keeps the current instance in place of the default when the type matches, so reopening
        // the dialog does not reset the chosen order.
        return isSameSortType(targetSortOrder) ? currentSortOrder : targetSortOrder;
    }

    private void sendSortOrderResult(SortOrder sortOrder) {

        Fragment targetFragment = getTargetFragment();
        // With no target fragment the result is dropped; otherwise onActivityResult is called
        // directly, always with RESULT_OK.
        if (targetFragment != null) {
            Intent intent = new Intent();
            intent.putExtra(DATA_SORT_ORDER_KEY, sortOrder);
            targetFragment.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, intent);
        }
    }

    private boolean matchesCurrentOrder(SortOrder sortOrder) {
        return sortOrder.equals(currentSortOrder);
    }

}

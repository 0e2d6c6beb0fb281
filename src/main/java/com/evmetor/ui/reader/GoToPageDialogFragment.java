/*
 * Dialog that asks the user for a page number. newInstance puts the current page and page count
 * into the fragment arguments and sets the caller as target fragment with REQUEST_CODE.
 * onCreateDialog builds a dialog around a text field, with a hint showing the valid range, and
 * hands the Go and Cancel buttons to separate listeners.
 */
package com.evmetor.ui.reader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.evmetor.R;

import unnamed.CancelClickListener;
import unnamed.GoToPageClickListener;

public class GoToPageDialogFragment extends DialogFragment {
    /**
     * The simple class name serves as the fragment tag.
     */
    public static final String FRAGMENT_TAG = GoToPageDialogFragment.class.getSimpleName();
    /**
     * Passed to setTargetFragment, so the target fragment can recognise results coming from this
     * dialog.
     */
    public static final int REQUEST_CODE = 693;
    public static final String EXTRA_SELECTED_PAGE = "selectedPage";
    public static final String EXTRA_NUM_PAGES = "numPages";

    /**
     * The arguments are set only here, so onCreateDialog depends on the fragment being created
     * through this method.
     */
    public static GoToPageDialogFragment newInstance(Fragment targetFragment, int selectedPage, int numPages) {
        GoToPageDialogFragment fragment = new GoToPageDialogFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_SELECTED_PAGE, selectedPage);
        args.putInt(EXTRA_NUM_PAGES, numPages);
        fragment.setArguments(args);
        fragment.setTargetFragment(targetFragment, REQUEST_CODE);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_go_to_page, null);

        final EditText inputTextView = (EditText) layout.findViewById(R.id.selected_page);
        // Worked example: with numPages 12, the hint reads the label followed by " (1 - 12)".
        inputTextView.setHint(getString(R.string.pdf_reader_input_page_number_label) + " (1 - " + getArguments().getInt(EXTRA_NUM_PAGES) + ")");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout)
               .setTitle(getString(R.string.pdf_reader_go_to_page_dialog_title))
               .setPositiveButton(getActivity().getString(R.string.menu_go_to_page), new GoToPageClickListener(this, inputTextView))
               .setNegativeButton(getString(R.string.cancel_button), new CancelClickListener(this));
        return builder.create();
    }
}

/*
 * Dialog that asks for a page number and returns it to a target fragment. newInstance stores the
 * current page and the page count in the arguments and sets the target with REQUEST_CODE.
 * onCreateDialog builds an alert dialog whose hint shows the valid range. OK calls the target's
 * onActivityResult directly with the entered number, or with the original page if the field is
 * empty. _nr_trace and _nr_setTrace implement the tracing interface used by the monitoring agent's
 * instrumentation.
 */
package com.evmetor.ui.document.pdf_reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evmetor.R;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class GoToPageDialogFragment extends DialogFragment implements TraceFieldInterface {
    public static final String FRAGMENT_TAG = GoToPageDialogFragment.class.getSimpleName();
    /**
     * Passed both to setTargetFragment and to onActivityResult, so the target can recognise this
     * result.
     */
    public static final int REQUEST_CODE = 693;

    public static final String EXTRA_SELECTED_PAGE = "selectedPage";
    public static final String EXTRA_NUM_PAGES = "numPages";

    /**
     * Set through _nr_setTrace; this class does not read it.
     */
    public Trace _nr_trace;

    @Override
    public void _nr_setTrace(Trace trace) {
        this._nr_trace = trace;
    }

    public static GoToPageDialogFragment newInstance(Fragment targetFragment, int selectedPage, int numPages) {
        GoToPageDialogFragment f = new GoToPageDialogFragment();

        // Supply selectedPage and numPages arguments as an argument.
        Bundle args = new Bundle();
        args.putInt(EXTRA_SELECTED_PAGE, selectedPage);
        args.putInt(EXTRA_NUM_PAGES, numPages);
        f.setArguments(args);
        // A target is required, because the OK handler dereferences getTargetFragment() without a
        // null check.
        f.setTargetFragment(targetFragment, REQUEST_CODE );

        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflate the layout to use as dialog
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_go_to_page, null);
        final EditText pageEditText = view.findViewById(R.id.pageEditText);

        // Example: numPages 12 gives a hint ending in "(1 - 12)".
        String numPages = getArguments().getInt(EXTRA_NUM_PAGES) + "";
        pageEditText.setHint(getString(R.string.enter_page_number) + " (1 - " + numPages + ")");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // Set up the input
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setTitle(getString(R.string.go_to_page))
                .setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        int selectedPage = getArguments().getInt(EXTRA_SELECTED_PAGE);
                        String enteredPage = pageEditText.getText().toString();
                        // An empty field falls back to the page passed in. Any other input goes
                        // through Integer.parseInt and is not checked against 1..numPages here, so
                        // 40 in a 12-page document is passed on as 40.
                        intent.putExtra(EXTRA_SELECTED_PAGE,
                                !TextUtils.isEmpty(enteredPage) ? Integer.parseInt(enteredPage) : selectedPage);
                        // Delivered as a direct method call with RESULT_OK rather than through the
                        // activity result mechanism.
                        getTargetFragment().onActivityResult(REQUEST_CODE, Activity.RESULT_OK, intent);
                        getDialog().dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel dismisses the dialog without sending any result to the target.
                        dialog.dismiss();
                    }
                });
        return alertDialogBuilder.create();
    }

    /**
     * Both lifecycle overrides only delegate to super.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}

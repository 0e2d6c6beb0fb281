/*
 * DialogFragment that shows a blocking, indeterminate spinner with the sign-up message while a
 * request runs. Cancelability is turned off on both the dialog and the fragment, so a back press
 * or an outside touch does not dismiss it. FRAGMENT_TAG gives callers a fixed tag for finding the
 * fragment again.
 */
package com.evmetor.ui.sign_up;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.evmetor.R;

public class ProgressDialogFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = ProgressDialogFragment.class.getCanonicalName();

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(
                getActivity(), getTheme());
        progressDialog.setMessage(getString(R.string.sign_up_dialog_message));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        setCancelable(false);

        return progressDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}

/*
 * Shows a non-cancellable, indeterminate progress dialog with a fixed message.
 */
package com.evmetor.ui.news_feed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.evmetor.R;

/**
 * Progress dialog shown while the feed fetches again the earlier pages it dropped.
 */
public class NewsFeedDialogFragment extends DialogFragment {

    public static final String TAG = NewsFeedDialogFragment.class.getCanonicalName();

    public static NewsFeedDialogFragment newInstance() {
        return new NewsFeedDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built with the fragment's theme, so the dialog follows any style set on the fragment.
        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        dialog.setMessage(getString(R.string.news_feed_restoring_items));
        dialog.setIndeterminate(true);
        // Set on the fragment rather than on the dialog, so back presses and outside taps don't
        // close it; only code can dismiss it.
        setCancelable(false);
        return dialog;
    }
}

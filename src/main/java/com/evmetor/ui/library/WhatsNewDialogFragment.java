/*
 * Builds the what's-new dialog: an AlertDialog whose content is a WebView inflated from a layout,
 * showing a page bundled in the app's assets, with an OK button. The web view client and the OK
 * listener each receive this fragment.
 */
package com.evmetor.ui.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

import com.evmetor.R;
import android.webkit.WebView;

import unnamed.WhatsNewWebViewClient;
import unnamed.WhatsNewOkListener;

public class WhatsNewDialogFragment extends DialogFragment {
    public final static String FRAGMENT_TAG = "dialogFragmentTag";

    public static WhatsNewDialogFragment newInstance() {
        return new WhatsNewDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        WebView webView = (WebView) getActivity().getLayoutInflater().inflate(R.layout.dialog_whats_new, null);
        webView.loadUrl("file:///android_asset/index.html");
        webView.setWebViewClient(new WhatsNewWebViewClient(this));
        builder.setView(webView);
        builder.setPositiveButton(android.R.string.ok, new WhatsNewOkListener(this));
        return builder.create();
    }
}

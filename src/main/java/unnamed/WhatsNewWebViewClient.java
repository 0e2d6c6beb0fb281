/*
 * Lets URLs under the bundled asset path load in the dialog's WebView. Any other URL is sent out
 * as an ACTION_VIEW intent, and returning true stops the WebView from loading it.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evmetor.ui.library.WhatsNewDialogFragment;

/**
 * Keeps the bundled what's-new page in the dialog's WebView and opens any other link in the
 * browser.
 */
public class WhatsNewWebViewClient extends WebViewClient {

    private final WhatsNewDialogFragment fragment;

    public WhatsNewWebViewClient(WhatsNewDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the URL itself. This also covers a fragment that
        // is no longer added, because starting an activity from a detached fragment throws.
        if (url.startsWith("file:///android_asset/") || !fragment.isAdded()) {
            return false;
        }
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }
}

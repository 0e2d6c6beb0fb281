/*
 * Passes a WebView's page loading progress to an HTML-to-PDF converter's progress listener, so the
 * caller can track loading.
 */
package unnamed;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.pspdfkit.document.html.HtmlToPdfConverter;

public class PdfWebChromeClient extends WebChromeClient {

    @NonNull
    public final HtmlToPdfConverter.PageLoadingProgressListener progressListener;

    public PdfWebChromeClient(@NonNull HtmlToPdfConverter.PageLoadingProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void onProgressChanged(@NonNull WebView view, int newProgress) {
        // The superclass runs first so the default handling still happens. The value from the
        // WebView, a percentage from 0 to 100, is then passed on unchanged.
        super.onProgressChanged(view, newProgress);
        progressListener.onPageLoadingProgress(newProgress);
    }
}

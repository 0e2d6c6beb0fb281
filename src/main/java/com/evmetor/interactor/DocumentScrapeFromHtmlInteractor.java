/*
 * Loads a web page in an invisible, zero-sized overlay WebView and injects a remote extractor
 * script once the page finishes. It returns the script's JSON array of document metadata through a
 * callback. scrapeDocument builds a ScrapeSession: its constructor attaches the view to the window
 * manager, and start() configures JavaScript, loads the page and arms a one-minute timeout.
 * Control then runs through the page-finished hook, injectScripts, the script's load event calling
 * scriptLoadedCallback, scrape, and the then/catch bridge methods. Each end path calls tearDown,
 * and the WebView's enabled flag marks whether the session is still alive.
 */
package com.evmetor.interactor;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evmetor.util.PlatformUtils;

import org.json.JSONArray;

/**
 * Scraps the given web page for document metadata.
 */
public class DocumentScrapeFromHtmlInteractor {

    /**
     * Log tag returned by getTag and used by every log call in the session.
     */
    public static final String TAG = "DocumentScrapeFromHtmlInteractor";

    /**
     * Scraps the given web page for document metadata.
     *
     *  The web page is opened in a short-lived headless webview.
     */
    public void scrapeDocument(Context context, Uri documentUri, DataExtractionHtmlInteractorCallback callback) {
        // Each call builds an independent session with its own WebView and window. The session is
        // not stored, so only its own end paths or its timeout can stop it.
        new ScrapeSession(context, documentUri, callback).start();
    }


    /**
     * Progress reported by a session: onLoadingWebPage before the page request is posted, and
     * onPageLoaded whenever the page finishes. Results arrive through onDataExtractionFinished
     * with the parsed array, or through onDataExtractionError on a script, parse, load or timeout
     * failure.
     */
    public interface DataExtractionHtmlInteractorCallback {
        void onPageLoaded(Uri url);

        void onLoadingWebPage(Uri url);

        void onDataExtractionFinished(JSONArray extractedMetadata);

        void onDataExtractionError(Exception e);
    }

    public static String getTag() {
        return TAG;
    }

    /*
     * A short-live headless webview and javascript callback interface.
     */
    public class ScrapeSession {

        public final WindowManager windowManager;
        public final Uri uri;
        public final DataExtractionHtmlInteractorCallback callback;

        /**
         * Used from every path. After tearDown it is destroyed and disabled, and the timeout in
         * start reads isEnabled to tell whether the session has already ended.
         */
        public WebView webView;

        public LinearLayout layout;

        public final void runJavascript(final String js) {
            Log.d(getTag(), "JS: " + js);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:" + js);
                }
            });
        }

        /**
         * The view is added to the window manager right here, so a window exists even if start()
         * is never called. tearDown is the only code that removes it.
         */
        public ScrapeSession(Context context, Uri uri, DataExtractionHtmlInteractorCallback callback) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            int windowType;

            // From API 26, apps can only use TYPE_APPLICATION_OVERLAY for overlay windows; older
            // versions take the system overlay type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                //noinspection deprecation
                windowType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            }

            // FLAG_NOT_TOUCHABLE lets touches pass through the overlay to whatever lies beneath
            // it.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, windowType,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);

            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = 0;
            params.y = 0;
            // Width and height of 0 replace the WRAP_CONTENT passed above, so the page renders in
            // a window the user never sees.
            params.width = 0;
            params.height = 0;

            layout = new LinearLayout(context);
            layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            webView = new WebView(context);
            webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            layout.addView(webView);

            windowManager.addView(layout, params);

            this.uri = uri;
            this.callback = callback;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void scriptLoadedCallback(final String value) {
            Log.i(getTag(), "Script injected");
            scrape();
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void metadataExtractionThenCallback(final String value) {
            handleResult(value);
            tearDown();
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void metadataExtractionCatchCallback(String error) {
            Log.e(getTag(), "Error in Javascript code: " + error);
            callback.onDataExtractionError(new Exception("Error in Javascript code: " + error));
            tearDown();
        }

        /**
         * Removal and destruction are posted to the WebView's thread because callers include
         * JavaScript-interface threads. setEnabled(false) after destroy is the marker the timeout
         * checks, so once this has run the timeout reports nothing.
         */
        public final void tearDown() {
            //remove the view and destroy the webview on the webview's thread
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        windowManager.removeViewImmediate(layout);
                    } catch (IllegalArgumentException ignored) {
                        //thrown when trying to remove the view from the window manager when it isn't actually added.
                    }
                    //destroy webview
                    webView.destroy();
                    webView.setEnabled(false);
                }
            });
        }

        public final void handleResult(String extractedMetadata) {
            Log.i(getTag(), "Extracted: " + extractedMetadata);

            try {
                // Input that is not a JSON array, such as "{}" or "null", throws here and is
                // reported through onDataExtractionError instead of onDataExtractionFinished.
                final JSONArray response = new JSONArray(extractedMetadata);
                callback.onDataExtractionFinished(response);
            } catch (Exception e) {
                Log.e(getTag(), "Could not parse scrapper result", e);
                callback.onDataExtractionError(e);
            }
            //no matter the parsing result, finish this webview
            tearDown();
        }

        /**
         * Uses two snippets: the first defines injectScriptUrl as a page global and the second
         * calls it. Both are posted in order to the same thread, so the definition exists before
         * the call. The script's load event then continues through scriptLoadedCallback.
         */
        public final void injectScripts() {
            //insert a helper that injects a script by its url
            runJavascript("function injectScriptUrl(url, callbackClosure){" +
                "    var head = document.getElementsByTagName('head')[0];" +
                "    var script = document.createElement('script');" +
                "    script.type = 'text/javascript';" +
                "    script.src = url;" +
                "    script.onreadystatechange = callbackClosure;" +
                "    script.onload = callbackClosure;" +
                "    head.appendChild(script);" +
                "}");

            //insert the actual Probe extractor library
            runJavascript("injectScriptUrl('https://static.probe-host.example/bin/extensions/probe.js', android.scriptLoadedCallback.bind(android) )");
        }

        /**
         * Calls the injected library's scrapeDocuments and stringifies the resolved documents so a
         * single String crosses the JavaScript bridge. The result or rejection goes to the two
         * bridge methods, and bind(android) keeps the interface object as this when the promise
         * invokes them.
         */
        public final void scrape() {
            Log.d(getTag(), "Scrapping...");

            //call Probe
            runJavascript("Evmetor.scrapeDocuments()" +
                "    .then(function (documents) {" +
                "        return JSON.stringify(documents);" +
                "    }) " +
                ".then(android.metadataExtractionThenCallback.bind(android))" +
                ".catch(android.metadataExtractionCatchCallback.bind(android));");
        }

        /**
         * Call once, after construction. configureWebView installs the JavaScript interface and
         * both clients before the page load is posted, so onPageFinished and onReceivedError are
         * in place for the first request.
         */
        public void start() {

            Log.i(getTag(), "Loading " + uri);

            configureWebView();

            callback.onLoadingWebPage(uri);

            //try to load the page to extract metadata from
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(uri.toString());
                }
            });

            //give up after a minute
            webView.postDelayed(new Runnable() {
                // The delay is 1000 * 60 = 60,000 ms. If an end path ran tearDown first, isEnabled
                // is false and nothing happens; otherwise a timeout error is reported and the
                // session torn down.
                @Override
                public void run() {
                    //check if the webview has not been already torn down
                    if (webView.isEnabled()) {
                        callback.onDataExtractionError(new Exception("Scrapping took to long"));
                        tearDown();
                    }
                }
            }, 1000 * 60);
        }

        /**
         * The JavaScript interface is registered under the name android, the object every injected
         * snippet calls back through. Both clients are set before start posts the page load.
         */
        @TargetApi(Build.VERSION_CODES.M)
        public final void configureWebView() {
            //enable javascript
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.addJavascriptInterface(this, "android"); //add a JS interface, called 'android', with the methods of this class.

            //enable DOM storage
            webView.getSettings().setDomStorageEnabled(true);

            //pass a desktop browser user-agent
            webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");

            webView.setWebChromeClient(new WebChromeClient());

            webView.setWebViewClient(new WebViewClient() {
                // Matches on the last path segment, lower-cased; for example, /img/Logo.PNG gives
                // logo.png, which ends with png, so the result is true. A null segment throws
                // inside the try and yields false.
                public final boolean isStaticResource(Uri url) {
                    boolean result = false;
                    try {
                        String path = url.getLastPathSegment().toLowerCase();
                        result = path.endsWith("css") || path.endsWith("ico") || path.endsWith("png") || path.endsWith("gif") ||
                            path.endsWith("jpeg") || path.endsWith("jpg") || path.endsWith("ttf") || path.endsWith("otf") ||
                            path.endsWith("woff");
                    } catch (RuntimeException ignored) {
                        //Probably malformed url or other exception. Never mind.
                    }

                    return result;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d(getTag(), "Loaded " + url);
                    callback.onPageLoaded(uri);

                    injectScripts();
                }

                @Override
                @TargetApi(23) //WebResourceError was added in API 23
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    Log.w(getTag(), "Error in webview  " + request.getUrl() + " " + error.getDescription());

                    boolean abort;

                    Uri errorUri = request.getUrl();
                    if (uri.equals(errorUri)) {
                        //could not load the page
                        abort = true;
                    } else if ("https://static.probe-host.example/bin/extensions/probe.js".equals(String.valueOf(errorUri))) {
                        //could not load the Javascript
                        abort = true;
                    } else {
                        //any other resource only aborts when the connection has been dropped
                        abort = !PlatformUtils.isOnline(webView.getContext());
                    }

                    if (abort) {
                        Log.e(getTag(), "Could not load required resource or connection has been dropped: " + uri);
                        callback.onDataExtractionError(new Exception(error.toString()));
                        tearDown();
                    }
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    WebResourceResponse result;
                    if (isStaticResource(request.getUrl())) {
                        //static resource. Ignore
                        result = null;
                    } else {
                        Log.v(getTag(), "...loading: " + request.getUrl());
                        result = super.shouldInterceptRequest(view, request);
                    }
                    return result;
                }
            });
        }
    }

}

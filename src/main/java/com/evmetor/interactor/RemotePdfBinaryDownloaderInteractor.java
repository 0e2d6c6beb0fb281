/*
 * Downloads a remote PDF over HTTP with OkHttp, writes the body to a local file and returns that
 * file's URI. The constructor builds one client with an in-memory cookie jar keyed by host.
 * Cookies set by one response are therefore sent back on later requests to the same host for the
 * life of this instance. executeBlocking does its network and file I/O on the calling thread, so
 * it must not run on Android's main thread.
 */
package com.evmetor.interactor;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interactor to download a pdf file as a binary stream
 * to given destination.
 */
public class RemotePdfBinaryDownloaderInteractor {

    public final OkHttpClient client;

    public RemotePdfBinaryDownloaderInteractor() {
        final CookieJar cookieJar = new CookieJar() {

            // Each response replaces the stored cookie list for its host instead of merging with
            // it.
            public final HashMap<String, List<Cookie>> cookies = new HashMap<>();

            @Override
            public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                final List<Cookie> cookies = this.cookies.get(httpUrl.host());
                // An empty list stands for "no cookies" so the method never returns null to
                // OkHttp.
                return (cookies == null) ? new ArrayList<Cookie>() : cookies;
            }

            @Override
            public void saveFromResponse(HttpUrl httpUrl, List<Cookie> cookies) {
                this.cookies.put(httpUrl.host(), cookies);
            }
        };

        client = new OkHttpClient.Builder().cookieJar(cookieJar).build();
    }

    public Uri executeBlocking(Uri remotePdfUri, File fileDestination) throws IOException {
        BufferedInputStream bis = null;
        OutputStream output = null;

        try {
            final Request request = new Request.Builder()
                    .url(remotePdfUri.toString())
                    .addHeader("Content-Type", "application/pdf")
                    .build();

            final Response response = client.newCall(request).execute();

            // Integer division keeps only the status class: 200 and 206 give 2 and pass, while 404
            // gives 4 and throws with the code and message.
            if ((response.code() / 100) != 2) {
                throw new IOException(
                        "Http error downloading " + remotePdfUri + ". " + response.code() + ": " + response.message());
            }


            final String contentType = response.header("Content-Type");
            // A missing Content-Type is accepted. A present one must contain "application/pdf":
            // "application/pdf; charset=binary" passes, while "text/html" throws
            // IllegalArgumentException.
            if (!TextUtils.isEmpty(contentType) && !contentType.contains("application/pdf")) {
                throw new IllegalArgumentException("Not a pdf file: " + response.toString());
            }

            bis = new BufferedInputStream(response.body().byteStream());

            output = new FileOutputStream(fileDestination);

            // The body is copied in 2048-byte chunks. The last read may return fewer bytes, and -1
            // marks the end of the stream.
            final byte data[] = new byte[2048];
            int count;

            while ((count = bis.read(data)) != -1) {
                output.write(data, 0, count);
            }

            return Uri.fromFile(fileDestination);

        } finally {
            // The output is flushed and closed before the input. Close errors are swallowed, so
            // they neither replace an earlier exception nor cancel the return value.
            try {
                if(output != null) {
                    output.flush();
                    output.close();
                }

                if(bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                // ignored
            }
        }
    }
}

/*
 * Loads images through Volley with an in-memory LRU cache of bitmaps, and makes each successfully
 * decoded response cacheable forever in the request queue's cache. ImageLoader checks the
 * ImageCache first and calls makeImageRequest on a miss. The request's listeners then pass the
 * decoded bitmap or the error back to ImageLoader under the same cacheKey, and ImageLoader stores
 * a bitmap through putBitmap.
 */
package com.evmetor.widget;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

public class AmazonS3ImageLoader extends ImageLoader {

    public AmazonS3ImageLoader(RequestQueue queue, final int cacheSize) {
        super(queue, new ImageCache() {

            // LruCache's default sizeOf counts each entry as 1, so cacheSize is a number of
            // bitmaps, not bytes.
            public final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    @Override
    public Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, final String cacheKey) {
        Response.Listener<Bitmap> successListener = new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                onGetImageSuccess(cacheKey, bitmap);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                onGetImageError(cacheKey, volleyError);
            }
        };

        // Bitmaps are decoded as RGB_565, which uses two bytes per pixel and has no alpha channel.
        return new ImageRequest(requestUrl, successListener, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, errorListener)
        {
            @Override
            public Response<Bitmap> parseNetworkResponse(NetworkResponse networkResponse) {
                Response<Bitmap> response = super.parseNetworkResponse(networkResponse);

                // A null result means decoding failed, so the original error response is returned
                // untouched.
                if (response.result != null) {
                    Cache.Entry entry = new Cache.Entry();
                    entry.data = networkResponse.data;
                    entry.etag = networkResponse.headers.get("ETag");
                    // Setting both TTLs to Long.MAX_VALUE means the cached entry never expires or
                    // needs refreshing, whatever cache headers the server sent.
                    entry.softTtl = Long.MAX_VALUE;
                    entry.ttl = Long.MAX_VALUE;

                    // serverDate is set only when a Date header exists; otherwise it keeps the
                    // entry's default.
                    if (networkResponse.headers.get("Date") != null) {
                        entry.serverDate = HttpHeaderParser.parseDateAsEpoch(networkResponse.headers.get("Date"));
                    }

                    entry.responseHeaders = networkResponse.headers;

                    response = Response.success(response.result, entry);
                }

                return response;
            }
        };
    }
}

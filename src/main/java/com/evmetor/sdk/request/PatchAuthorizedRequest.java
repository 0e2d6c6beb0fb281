/*
 * Makes an authorized request a PATCH whose body the subclass must build. When a modifiedSince
 * date is given, send() copies the caller's headers, adds it as If-Unmodified-Since in HTTP date
 * form and passes them on to HttpRequest.send.
 */
package com.evmetor.sdk.request;

import android.net.Uri;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.RequestBody;

import org.json.JSONException;

/**
 * An authorized PATCH. A modifiedSince date is sent as If-Unmodified-Since, so the server refuses
 * the change (412) when the resource changed after it.
 */
public abstract class PatchAuthorizedRequest<T> extends AuthorizedRequest<T> {

    /**
     * null means no precondition: the patch is sent unconditionally.
     */
    public final Date modifiedSince;

    public PatchAuthorizedRequest(Uri uri, Date modifiedSince, AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
        super(uri, authTokenManager, clientCredentials);
        this.modifiedSince = modifiedSince;
    }

    @Override
    protected String getMethod() {
        return "PATCH";
    }

    @Override
    protected abstract RequestBody getBody() throws JSONException;

    @Override
    protected okhttp3.Response send(Map<String, String> extraHeaders) {
        if (modifiedSince == null) {
            return super.send(extraHeaders);
        }
        // A formatter is made per call since SimpleDateFormat is not thread-safe; Locale.US and
        // the GMT zone give English day and month names and GMT time whatever the device's
        // settings.
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        Map<String, String> headers = new java.util.LinkedHashMap<>(extraHeaders);
        headers.put("If-Unmodified-Since", httpDate.format(modifiedSince));
        return super.send(headers);
    }
}

/*
 * Runs one blocking HTTP exchange through a shared OkHttp client. send() gathers headers from
 * appendHeaders() plus the caller's extras, rewrites the URL onto the API base, takes the body
 * from getBody() and executes. handle() then turns a 2xx answer into a Response holding the parsed
 * resource, the next-page link, the Location header and the server Date, and always closes the
 * answer. The call in flight is kept in a volatile field so onCancel() can abort it, and
 * cancellation is checked again after failures so they surface as UserCancelledException rather
 * than a plain EvmetorException.
 */
package com.evmetor.sdk.request;

import android.net.Uri;

import com.evmetor.sdk.EvmetorSettings;
import com.evmetor.sdk.Request;
import com.evmetor.sdk.exceptions.EvmetorException;
import com.evmetor.sdk.exceptions.HttpResponseException;
import com.evmetor.sdk.exceptions.UserCancelledException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;

/**
 * One HTTP exchange with the web API over OkHttp. The URL's scheme, host and port are replaced by
 * the configured API base (EvmetorSettings); the original URL is kept for error reports. A status
 * that is not 2xx becomes an HttpResponseException with the body.
 */
public abstract class HttpRequest<T> extends Request<T> {

    /**
     * One client for every request, so all requests share its connection pool.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * Finds a Link entry whose rel is next, quoted or not, and captures the URI between the angle
     * brackets; for the value <a>; rel="prev", <b>; rel=next, find() fails at <a> and matches at
     * <b>, giving b.
     */
    private static final Pattern NEXT_LINK = Pattern.compile("<([^>]*)>\\s*;\\s*rel=\"?next\"?");

    protected final Uri uri;
    /**
     * volatile because onCancel() may run on another thread than send(); holds the latest call and
     * is null before the first send.
     */
    private volatile Call call;

    protected HttpRequest(Uri uri) {
        this.uri = uri;
    }

    /** GET, POST, PATCH or DELETE. */
    protected abstract String getMethod();

    /** The body to send, or null for none. */
    protected RequestBody getBody() throws JSONException {
        return null;
    }

    /** Headers of this request; the Authorization header is not set here. */
    protected void appendHeaders(Map<String, String> headers) {
    }

    /** Turns the body of a 2xx answer into the resource. */
    protected abstract T manageResponse(InputStream data) throws Exception;

    /** The URL actually called: the API base with the path and query of the given URL. */
    public static String rewrite(Uri original) {
        Uri base = Uri.parse(EvmetorSettings.getApiBase());
        String basePath = base.getEncodedPath() == null ? "" : base.getEncodedPath();
        if (basePath.endsWith("/")) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }
        String path = original.getEncodedPath() == null ? "" : original.getEncodedPath();
        String query = original.getEncodedQuery();
        return base.getScheme() + "://" + base.getEncodedAuthority() + basePath + path + (query == null ? "" : "?" + query);
    }

    /**
     * Sends the request with the given extra headers. A 2xx answer is parsed into the Response;
     * any other answer throws HttpResponseException carrying the status, body and original URL.
     */
    protected Response execute(Map<String, String> extraHeaders) {
        return handle(send(extraHeaders));
    }

    /** Parses (and closes) an answer as execute() does. */
    protected Response handle(okhttp3.Response response) {
        try {
            // The error body is read here, before the finally closes the response; bodyText gives
            // an empty string if it cannot be read.
            if (!response.isSuccessful()) {
                throw new HttpResponseException(response.code(), bodyText(response), uri.toString());
            }
            ResponseBody body = response.body();
            // A missing body becomes an empty stream, so manageResponse always receives a non-null
            // stream.
            InputStream data = body == null ? new ByteArrayInputStream(new byte[0]) : body.byteStream();
            T resource;
            try {
                resource = manageResponse(data);
            } catch (EvmetorException e) {
                throw e;
            } catch (Exception e) {
                if (isCancelled()) {
                    throw new UserCancelledException("Request cancelled");
                }
                throw new EvmetorException("Could not read the answer of " + uri, e);
            }
            String location = response.header("Location");
            // OkHttp's getDate returns null when Date is absent or unparsable, so serverDate can
            // be null, like the location and the next page.
            Date serverDate = response.headers().getDate("Date");
            return new Response(resource, nextPage(response), location == null ? null : Uri.parse(location), serverDate);
        } finally {
            // Runs on every path, including the thrown HttpResponseException, so the connection is
            // released.
            response.close();
        }
    }

    /**
     * Sends the request and returns the raw answer, whatever its status. The caller closes it.
     */
    protected okhttp3.Response send(Map<String, String> extraHeaders) {
        Map<String, String> headers = new LinkedHashMap<>();
        appendHeaders(headers);
        // Extras are added after appendHeaders, so an extra header with the same name replaces the
        // subclass's value; the LinkedHashMap keeps the order of insertion.
        headers.putAll(extraHeaders);
        try {
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(rewrite(uri));
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // A null value leaves the header out instead of sending it empty.
                if (header.getValue() != null) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
            // OkHttp requires a body for POST and PATCH and rejects one for GET, so getMethod and
            // getBody must agree.
            builder.method(getMethod(), getBody());
            call = CLIENT.newCall(builder.build());
            // Checked again after the call is stored: a cancel that came earlier found no call in
            // onCancel, so it is applied here and execute then fails with IOException.
            if (isCancelled()) {
                call.cancel();
            }
            return call.execute();
        } catch (JSONException e) {
            throw new EvmetorException("Could not build the body of " + uri, e);
        } catch (IOException e) {
            // An IOException caused by a cancel becomes UserCancelledException; any other keeps
            // the network failure's message.
            if (isCancelled()) {
                throw new UserCancelledException("Request cancelled");
            }
            throw new EvmetorException("Could not reach " + uri + ": " + e.getMessage(), e);
        }
    }

    @Override
    protected void onCancel() {
        // Read once into a local so the null check and the cancel act on the same call.
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }

    /**
     * Consumes the body as text; gives an empty string when there is no body or reading fails.
     */
    protected static String bodyText(okhttp3.Response response) {
        try {
            ResponseBody body = response.body();
            return body == null ? "" : body.string();
        } catch (IOException e) {
            return "";
        }
    }

    private static Uri nextPage(okhttp3.Response response) {
        // Each Link header is tried in order and the first next link wins; the URI is parsed as
        // given, so it may be relative, and null means no further page.
        for (String link : response.headers("Link")) {
            Matcher matcher = NEXT_LINK.matcher(link);
            if (matcher.find()) {
                return Uri.parse(matcher.group(1));
            }
        }
        return null;
    }
}

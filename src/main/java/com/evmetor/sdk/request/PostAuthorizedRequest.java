/*
 * Makes an authorized request a POST and forces subclasses to supply a body, since OkHttp requires
 * one for POST; the answer is parsed by the subclass's manageResponse.
 */
package com.evmetor.sdk.request;

import android.net.Uri;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;

import okhttp3.RequestBody;

import org.json.JSONException;

/**
 * An authorized POST with the body the subclass builds.
 */
public abstract class PostAuthorizedRequest<T> extends AuthorizedRequest<T> {

    public PostAuthorizedRequest(Uri uri, AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
        super(uri, authTokenManager, clientCredentials);
    }

    @Override
    protected String getMethod() {
        return "POST";
    }

    @Override
    protected abstract RequestBody getBody() throws JSONException;
}

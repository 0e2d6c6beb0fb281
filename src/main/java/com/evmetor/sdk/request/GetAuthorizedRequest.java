/*
 * Fixes the HTTP method of an authorized request to GET; subclasses keep the inherited null body,
 * since OkHttp rejects a body on GET.
 */
package com.evmetor.sdk.request;

import android.net.Uri;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;

/**
 * An authorized GET.
 */
public abstract class GetAuthorizedRequest<T> extends AuthorizedRequest<T> {

    public GetAuthorizedRequest(Uri uri, AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
        super(uri, authTokenManager, clientCredentials);
    }

    @Override
    protected String getMethod() {
        return "GET";
    }
}

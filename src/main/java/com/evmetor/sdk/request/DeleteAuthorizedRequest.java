/*
 * Fixes the HTTP method of an authorized request to DELETE and throws away the answer body, so a
 * successful delete always yields a null resource.
 */
package com.evmetor.sdk.request;

import android.net.Uri;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;

import java.io.InputStream;

/**
 * An authorized DELETE; its answer carries no resource.
 */
public abstract class DeleteAuthorizedRequest<T> extends AuthorizedRequest<T> {

    public DeleteAuthorizedRequest(Uri uri, AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
        super(uri, authTokenManager, clientCredentials);
    }

    @Override
    protected String getMethod() {
        return "DELETE";
    }

    @Override
    protected T manageResponse(InputStream data) throws Exception {
        // The stream is ignored; HttpRequest.handle closes the response afterwards.
        return null;
    }
}

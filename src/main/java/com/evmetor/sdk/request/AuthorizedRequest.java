/*
 * Adds an Authorization header, built from the saved token type and access token, to the base
 * request's send and handle steps. doRun refreshes first when the token has expired. When the
 * server answers 401, it refreshes under a lock on the shared token manager and sends once more.
 */
package com.evmetor.sdk.request;

import android.net.Uri;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.request.endpoint.OAuthTokenEndpoint;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * A request sent with the saved access token ("Authorization: <type> <token>"). An expired token
 * is refreshed first when a refresh token is saved; a 401 answer leads to one refresh and one
 * retry. A failed refresh throws the token endpoint's HttpResponseException.
 */
public abstract class AuthorizedRequest<T> extends HttpRequest<T> {

    protected final AuthTokenManager authTokenManager;
    protected final ClientCredentials clientCredentials;

    protected AuthorizedRequest(Uri uri, AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
        super(uri);
        this.authTokenManager = authTokenManager;
        this.clientCredentials = clientCredentials;
    }

    @Override
    protected Response doRun() {
        if (isExpired(authTokenManager.getAuthTokenExpirationDate()) && authTokenManager.getRefreshToken() != null) {
            refresh(authTokenManager.getAccessToken());
        }
        // The token is captured before sending, so refresh can tell whether another request has
        // already replaced this exact token.
        String usedToken = authTokenManager.getAccessToken();
        okhttp3.Response response = send(authorization());
        if (response.code() == 401 && authTokenManager.getRefreshToken() != null) {
            // The first response is closed before resending so its resources are released. Only
            // one retry is made, and the second response goes to handle whatever its code.
            response.close();
            refresh(usedToken);
            response = send(authorization());
        }
        return handle(response);
    }

    private Map<String, String> authorization() {
        String token = authTokenManager.getAccessToken();
        // When no token is saved, the request is sent with no Authorization header.
        if (token == null) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap("Authorization", authTokenManager.getTokenType() + " " + token);
    }

    /** A token with no expiry date, or whose date has come, is expired. */
    public static boolean isExpired(Date expirationDate) {
        // new Date().before(expiry) is false once the current time reaches the expiry instant, so
        // a date equal to now already counts as expired.
        return expirationDate == null || !new Date().before(expirationDate);
    }

    /**
     * Refreshes the tokens unless another request already replaced the token that failed.
     */
    private void refresh(String failedToken) {
        synchronized (authTokenManager) {
            String current = authTokenManager.getAccessToken();
            // Suppose two requests both got a 401 with token A. The first to take the lock
            // refreshes to token B; the second then sees that B differs from A and returns without
            // refreshing again. A null current token always leads to a refresh.
            if (current != null && !current.equals(failedToken)) {
                return;
            }
            new OAuthTokenEndpoint.RefreshTokenRequest(authTokenManager, clientCredentials).run();
        }
    }
}

/*
 * Contract for saving, reading and clearing refresh and access tokens, the token type and an
 * expiration date.
 */
package com.evmetor.sdk;

import java.util.Date;

public interface AuthTokenManager {
    public void saveTokens(String refreshToken, String accessToken, String tokenType, int expiresIn);
    public void clearTokens();
    public String getRefreshToken();
    public String getAccessToken();
    public String getTokenType();
    public Date getAuthTokenExpirationDate();
}

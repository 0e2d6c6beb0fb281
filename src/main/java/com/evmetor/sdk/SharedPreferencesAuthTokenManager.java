/*
 * Stores the four token values under fixed keys in one private preferences file and reads each one
 * back on every call, so no in-memory copy can go stale. Writes use commit(), which returns only
 * after the write, so a read right after saveTokens() or clearTokens() already sees the new state.
 */
package com.evmetor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Keeps the tokens in private shared preferences. The expiry date is the time of saving plus
 * expiresIn seconds.
 */
public class SharedPreferencesAuthTokenManager implements AuthTokenManager {

    private static final String PREFERENCES = "evmetor_sdk_tokens";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String TOKEN_TYPE = "token_type";
    private static final String EXPIRES_AT = "expires_at";

    private final SharedPreferences preferences;

    public SharedPreferencesAuthTokenManager(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public void saveTokens(String refreshToken, String accessToken, String tokenType, int expiresIn) {
        // The 1000L makes the product a long: expiresIn 3600 saved at t ms gives t + 3,600,000,
        // while in int arithmetic any value above 2,147,483 seconds would overflow.
        preferences.edit()
                .putString(REFRESH_TOKEN, refreshToken)
                .putString(ACCESS_TOKEN, accessToken)
                .putString(TOKEN_TYPE, tokenType)
                .putLong(EXPIRES_AT, System.currentTimeMillis() + expiresIn * 1000L)
                .commit();
    }

    @Override
    public void clearTokens() {
        // Removes every key in the file, the expiry included, so afterwards every getter returns
        // null.
        preferences.edit().clear().commit();
    }

    @Override
    public String getRefreshToken() {
        return preferences.getString(REFRESH_TOKEN, null);
    }

    @Override
    public String getAccessToken() {
        return preferences.getString(ACCESS_TOKEN, null);
    }

    @Override
    public String getTokenType() {
        return preferences.getString(TOKEN_TYPE, null);
    }

    @Override
    public Date getAuthTokenExpirationDate() {
        // The contains() check makes a missing expiry null rather than a Date at time 0.
        return preferences.contains(EXPIRES_AT) ? new Date(preferences.getLong(EXPIRES_AT, 0)) : null;
    }
}

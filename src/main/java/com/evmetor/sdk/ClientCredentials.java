/*
 * Holds an OAuth client id and secret in final fields, so a pair cannot change after it is handed
 * to the requests that carry it.
 */
package com.evmetor.sdk;

/**
 * The app's OAuth client id and secret.
 */
public class ClientCredentials {
    public final String clientId;
    public final String clientSecret;

    public ClientCredentials(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }
}

/*
 * Reads the API base URL and the client credentials from JVM system properties on every call, so a
 * property set later is picked up by the next call.
 */
package com.evmetor.sdk;

/**
 * The one setting that points the app at its web API: the base URL that replaces scheme, host and
 * port of every URL the requests build (the code names https://api.evmetor.com and the token URL
 * https://api.service.example/oauth/token), and the client id and secret the API server was given.
 * Read from the system properties evmetor.api.base, evmetor.api.client_id and
 * evmetor.api.client_secret; the base defaults to this machine, port 8080.
 */
public class EvmetorSettings {

    public static final String API_BASE_PROPERTY = "evmetor.api.base";
    public static final String CLIENT_ID_PROPERTY = "evmetor.api.client_id";
    public static final String CLIENT_SECRET_PROPERTY = "evmetor.api.client_secret";

    public static String getApiBase() {
        // Used only when the property is unset.
        return System.getProperty(API_BASE_PROPERTY, "http://127.0.0.1:8080");
    }

    public static ClientCredentials getClientCredentials() {
        // A missing property gives a null field here; nothing checks either value before it is
        // used.
        return new ClientCredentials(System.getProperty(CLIENT_ID_PROPERTY), System.getProperty(CLIENT_SECRET_PROPERTY));
    }
}

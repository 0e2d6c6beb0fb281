/*
 * Stand-in for Crashlytics' core kit (not served): see com.crashlytics.android.Crashlytics.
 */
package com.crashlytics.android.core;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class CrashlyticsCore {

    private static final String TAG = "Crashlytics";

    private final Map<String, String> keys = new TreeMap<>();

    public synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public void setUserEmail(String email) {
        setString("user.email", email);
    }

    public void setUserIdentifier(String identifier) {
        setString("user.id", identifier);
    }

    public void setUserName(String name) {
        setString("user.name", name);
    }

    public synchronized void log(String message) {
        // Here each line goes to the Android log with all keys; Crashlytics keeps it for its next
        // report.
        Log.i(TAG, message + " " + keys);
    }

    public synchronized void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception " + keys, throwable);
    }
}

/*
 * Stand-in for the New Relic Android agent (com.newrelic.agent.android, not served): only the
 * member the app calls. A handled exception is written to the Android log instead of being sent.
 */
package com.newrelic.agent.android;

import android.util.Log;

public final class NewRelic {
    private static final String TAG = "NewRelic";

    private NewRelic() {
    }

    public static boolean recordHandledException(Exception exception) {
        Log.w(TAG, "handled exception", exception);
        return true;
    }
}

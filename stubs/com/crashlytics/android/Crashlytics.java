/*
 * Stand-in for Crashlytics (Fabric), which is not served: a local crash reporter. It keeps the
 * keys and user fields set on it and writes every reported message and exception to the log with
 * them. Only the members the app calls.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    private static final Crashlytics INSTANCE = new Crashlytics();

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void log(String message) {
        INSTANCE.core.log(message);
    }

    /**
     * Here the exception only goes to the Android log; Crashlytics reports it to its service as a
     * non-fatal.
     */
    public static void logException(Throwable throwable) {
        INSTANCE.core.logException(throwable);
    }
}

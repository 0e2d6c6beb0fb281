/*
 * Forwards analytics calls to FlurryAgent. Each activity start initialises the agent with the
 * stored API key and opens a session, and each stop ends it. Events go to logEvent or
 * endTimedEvent, choosing the overload without parameters when the map is null.
 */
package com.evmetor.analytics;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryAnalyticsTracker implements AnalyticsTracker {
    private final String apiKey;

    /**
     * When loggingEnabled is true, turns on FlurryAgent logging at verbose level; otherwise the
     * agent's logging settings are left untouched.
     */
    public FlurryAnalyticsTracker(String apiKey, boolean loggingEnabled) {
        this.apiKey = apiKey;

        if (loggingEnabled) {
            FlurryAgent.setLogEnabled(true);
            FlurryAgent.setLogLevel(Log.VERBOSE);
        }
    }

    @Override
    public void setUserProfile(String id, String email, String givenName, String familyName, String displayName) {
        // Only the id is passed; email and names are dropped.
        FlurryAgent.setUserId(id);
    }

    @Override
    public void trackActivityStart(Activity activity) {
        FlurryAgent.init(activity, apiKey);
        FlurryAgent.onStartSession(activity);
    }

    @Override
    public void trackActivityStop(Activity activity) {
        FlurryAgent.onEndSession(activity);
    }

    @Override
    public void trackEvent(String eventName, Map<String, String> params, boolean isTimed) {
        if (params != null) {
            FlurryAgent.logEvent(eventName, params, isTimed);
        } else {
            FlurryAgent.logEvent(eventName, isTimed);
        }
    }

    @Override
    public void trackEndTimedEvent(String eventName, Map<String, String> params) {
        if (params != null) {
            FlurryAgent.endTimedEvent(eventName, params);
        } else {
            FlurryAgent.endTimedEvent(eventName);
        }
    }
}

/*
 * Receiver of the calls AnalyticsManager fans out; params may be null, and trackEndTimedEvent
 * closes an event earlier sent to trackEvent with isTimed true.
 */
package com.evmetor.analytics;

import android.app.Activity;

import java.util.Map;

public interface AnalyticsTracker {
    public void setUserProfile(String id, String email, String givenName, String familyName, String displayName);

    public void trackActivityStart(Activity activity);

    public void trackActivityStop(Activity activity);

    public void trackEvent(String eventName, Map<String, String> params, boolean isTimed);

    public void trackEndTimedEvent(String eventName, Map<String, String> params);

}

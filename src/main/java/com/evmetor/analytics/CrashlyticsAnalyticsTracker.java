/*
 * Analytics tracker that only forwards user identity to Crashlytics, attaching email, id and a
 * combined name to crash reports; its activity and event callbacks do nothing.
 */
package com.evmetor.analytics;

import android.app.Activity;

import com.crashlytics.android.Crashlytics;

import java.util.Map;

public class CrashlyticsAnalyticsTracker implements AnalyticsTracker {
    @Override
    public void setUserProfile(String id, String email, String givenName, String familyName, String displayName) {
        Crashlytics.getInstance().core.setUserEmail(email);
        Crashlytics.getInstance().core.setUserIdentifier(id);
        // Null names appear as the text "null", so ("null", "Lee", "jl") style input such as
        // givenName null, familyName "Lee", displayName "jl" gives "null Lee (jl)".
        Crashlytics.getInstance().core.setUserName(givenName + " " + familyName + " (" + displayName + ")");
    }

    @Override
    public void trackActivityStart(Activity activity) {
        // Nothing to do
    }

    @Override
    public void trackActivityStop(Activity activity) {
        // Nothing to do
    }

    @Override
    public void trackEvent(String eventName, Map<String, String> params, boolean isTimed) {
        // Nothing to do
    }

    @Override
    public void trackEndTimedEvent(String eventName, Map<String, String> params) {
        // Nothing to do
    }
}

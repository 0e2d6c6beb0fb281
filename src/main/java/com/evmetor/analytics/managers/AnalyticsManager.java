/*
 * Callbacks Analytics forwards to each tracker: lifecycle pause and resume, per-screen tracking by
 * user type, user id.
 */
package com.evmetor.analytics.managers;

import android.app.Activity;

public interface AnalyticsManager {

    void onPause();

    void onResume(Activity activity);

    void onResumeGuestUser(String screenId);

    void onResumeRegisteredUser(String screenId);

    void setUserId(String userId);
}

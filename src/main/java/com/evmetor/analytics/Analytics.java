/*
 * Routes lifecycle, screen-tracking and user-id calls from one process-wide Analytics object to
 * every AnalyticsManager held by a Manager. The Manager is assembled through its Builder, which
 * adds concrete managers only when the build flag analyticsEnabled is set. With the flag off the
 * list stays empty, so every forwarding call does nothing. init must be called with a built
 * Manager before any other method, because each forwarding method reads manager.managers and would
 * throw NullPointerException while the field is still null.
 */
package com.evmetor.analytics;

import android.app.Activity;
import android.content.Context;

import com.evmetor.analytics.managers.AdobeAnalyticsManager;
import com.evmetor.analytics.managers.AnalyticsManager;

import java.util.ArrayList;
import java.util.List;

import evmetor.com.analytics.BuildConfig;

public class Analytics implements AnalyticsManager {

    /**
     * Created eagerly; init can be called again and simply replaces the Manager, so the last call
     * wins.
     */
    private static final Analytics instance = new Analytics();
    private Manager manager;

    public static Analytics getInstance() {
        return instance;
    }

    public void init(Manager manager) {
        this.manager = manager;
    }

    @Override
    public void onPause() {
        // The loop variable shadows the field of the same name, so inside the loop manager is the
        // list element, not the Manager.
        for (AnalyticsManager manager : manager.managers) {
            manager.onPause();
        }
    }

    @Override
    public void onResume(Activity activity) {
        for (AnalyticsManager manager : manager.managers) {
            manager.onResume(activity);
        }
    }

    @Override
    public void onResumeGuestUser(String screenId) {
        for (AnalyticsManager manager : manager.managers) {
            manager.onResumeGuestUser(screenId);
        }
    }

    @Override
    public void onResumeRegisteredUser(String screenId) {
        for (AnalyticsManager manager : manager.managers) {
            manager.onResumeRegisteredUser(screenId);
        }
    }

    @Override
    public void setUserId(String userId) {
        for (AnalyticsManager manager : manager.managers) {
            manager.setUserId(userId);
        }
    }

    public static class Manager {

        private final List<AnalyticsManager> managers;

        private Manager(List<AnalyticsManager> managers) {
            this.managers = managers;
        }

        public static class Builder {

            private final Context context;
            private final List<AnalyticsManager> managers = new ArrayList<>();

            public Builder(Context context) {
                this.context = context;
            }

            public Manager build() {

                // The empty check applies only when analytics are enabled; with the flag off an
                // empty list is expected and accepted.
                if (managers.isEmpty() && BuildConfig.analyticsEnabled) {
                    throw new RuntimeException("No managers added");
                }

                return new Manager(managers);
            }

            /**
             * The argument is handed to AdobeAnalyticsManager as its initial userId; with the flag
             * off nothing is added and the builder is returned unchanged.
             */
            public Builder setAdobeAnalyticsManager(String screenId) {
                if (BuildConfig.analyticsEnabled) {
                    managers.add(new AdobeAnalyticsManager(context, screenId));
                }
                return this;
            }
        }
    }
}

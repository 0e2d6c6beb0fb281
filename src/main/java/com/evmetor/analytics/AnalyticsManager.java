/*
 * Fans analytics calls out to a fixed list of AnalyticsTracker instances. Each public track method
 * picks an event name and, for some events, a one-entry parameter map. It then passes them to
 * trackEventInternal or trackEndTimedEventInternal, which log the call and forward it to every
 * tracker in order. The enabled flag, fixed at construction, gates the activity and event calls,
 * while setUserProfile is forwarded regardless of it. A timed "Sync" event is opened by
 * trackSyncStart and closed by trackSyncEnd, so those two are meant to be called in that order.
 */
package com.evmetor.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.evmetor.content.ProfileX;
import com.evmetor.content.cursorProvider.SortOrder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsManager {
    private static final String logTag = AnalyticsManager.class.getSimpleName();

    /**
     * Fixed-size list view of the varargs array given to the constructor; passing no trackers
     * leaves it empty, so every call becomes a no-op.
     */
    private final List<AnalyticsTracker> trackers;
    /**
     * Checked on each activity and event call; it never changes after construction.
     */
    private final boolean enabled;

    /**
     * Trackers are called in the order they are passed here.
     */
    public AnalyticsManager(Context context, boolean enabled, AnalyticsTracker... trackers) {
        this.trackers = Arrays.asList(trackers);
        this.enabled = enabled;
    }

    /**
     * Skips a null profile, but unlike the other methods does not check enabled, so user details
     * reach trackers even when tracking is off.
     */
    public void setUserProfile(ProfileX profile) {
        if (profile != null) {
            for (AnalyticsTracker tracker : trackers) {
                tracker.setUserProfile(profile.id, profile.email, profile.firstName, profile.lastName, profile.displayName);
            }
        }
    }

    /**
     * Uses the same gate as trackActivityStop, so for the lifetime of this manager starts and
     * stops are either both forwarded or both dropped.
     */
    public void trackActivityStart(Activity activity) {
        if (enabled) {
            Log.v(logTag, "Tracking activity start");
            for (AnalyticsTracker tracker : trackers) {
                tracker.trackActivityStart(activity);
            }
        }
    }

    public void trackActivityStop(Activity activity) {
        if (enabled) {
            Log.v(logTag, "Tracking activity stop");
            for (AnalyticsTracker tracker : trackers) {
                tracker.trackActivityStop(activity);
            }
        }
    }


    /*
     * AUTHENTICATION
     */

    public void trackSplashScreenLoaded() {
        trackEventInternal("SplashScreenLoaded", null, false);
    }

    public void trackSignIn() {
        trackEventInternal("SignIn", null, false);
    }

    public void trackSignOut() {
        trackEventInternal("SignOut", null, false);
    }

    public void trackOpenWhatsNew() {
        trackEventInternal("OpenWhatsNew", null, false);
    }

    public void trackDismissWhatsNew() {
        trackEventInternal("DismissWhatsNew", null, false);
    }

    public void trackCreateAccount() {
        trackEventInternal("CreateAccount", null, false);
    }

    /*
     * VIEW SCREENS
     */
    public void trackSyncStart(String connectionType) {
        // Sent with timed set to true under the name "Sync", the same name trackSyncEnd closes, so
        // renaming one without the other leaves the timed event unmatched.
        Map<String, String> params = new HashMap<>(1);
        params.put("connection_type", connectionType);
        trackEventInternal("Sync", params, true);
    }

    public void trackSyncEnd(String finishCondition) {
        // Ends the "Sync" event opened by trackSyncStart; the finish condition travels in the
        // parameter map of the end call rather than of the start.
        Map<String, String> params = new HashMap<>(1);
        params.put("finish_condition", finishCondition);
        trackEndTimedEventInternal("Sync", params);
    }

    public void trackViewFolder() {
        trackEventInternal("ViewFolder", null, false);
    }

    public void trackViewGroup() {
        trackEventInternal("ViewGroup", null, false);
    }

    public void trackViewAllDocuments() {
        trackEventInternal("ViewAllDocuments", null, false);
    }

    public void trackViewRecentlyAdded() {
        trackEventInternal("ViewRecentlyAdded", null, false);
    }

    public void trackViewRecentlyRead() {
        trackEventInternal("ViewRecentlyRead", null, false);
    }

    public void trackViewFavorites() {
        trackEventInternal("ViewFavorites", null, false);
    }

    public void trackViewMyPublications() {
        trackEventInternal("ViewMyPublications", null, false);
    }

    /**
     * Event names need not match method names: this sends "TrashViewed", and
     * trackEnterSearchTapped sends "SearchEntered".
     */
    public void trackViewTrash() {
        trackEventInternal("TrashViewed", null, false);
    }

    public void trackViewDocument(String fromScreen) {
        Map<String, String> params = new HashMap<>(1);
        params.put("from_screen", fromScreen);
        trackEventInternal("ViewDocument", params, false);
    }

    public void trackDocumentAdded(String type) {
        Map<String, String> params = new HashMap<>(1);
        params.put("Type", type);
        trackEventInternal("DocumentAdded", params, false);
    }

    public void trackViewSettings() {
        trackEventInternal("ViewSettings", null, false);
    }

    public void trackOpenPDFExternally(String connectionType) {
        Map<String, String> params = new HashMap<>(1);
        params.put("connection_type", connectionType);
        trackEventInternal("OpenPDFExternally", params, false);
    }

    public void trackOpenPDFInternally(String connectionType) {
        Map<String, String> params = new HashMap<>(1);
        params.put("connection_type", connectionType);
        trackEventInternal("OpenPDFInternally", params, false);
    }

    /*
     * ACTIONS
     */
    public void trackClearStorage() {
        trackEventInternal("ClearStorage", null, false);
    }

    public void trackResetDatabase() {
        trackEventInternal("ResetDatabase", null, false);
    }

    public void trackEnterSearchTapped() {
        trackEventInternal("SearchEntered", null, false);
    }

    public void trackDocumentListSortOrderChanged(SortOrder sortOrder) {
        Map<String, String> params = new HashMap<>(1);
        // The value comes from sortOrder.getType().getName(), so sortOrder and its type must be
        // non-null or a NullPointerException is thrown before anything is tracked.
        params.put("sort_order", sortOrder.getType().getName());
        trackEventInternal("SortOrderChanged", params, false);
    }

    public void trackDocumentMovedToTrash() {
        trackEventInternal("DocumentMoveToTrash", null, false);
    }

    public void trackDocumentRemovedFromFolder() {
        trackEventInternal("RemoveFromFolder", null, false);
    }

    /*
     * ANNOTATIONS
     */
    public void trackAnnotationHighlightAdded() {
        trackEventInternal("AnnotationHighlightAdded", null, false);
    }

    public void trackAnnotationHighlightDeleted() {
        trackEventInternal("AnnotationHighlightDeleted", null, false);
    }

    public void trackAnnotationNoteAdded() {
        trackEventInternal("AnnotationNoteAdded", null, false);
    }

    public void trackAnnotationNoteDeleted() {
        trackEventInternal("AnnotationNoteDeleted", null, false);
    }

    public void trackAnnotationNoteViewed() {
        trackEventInternal("AnnotationNoteViewed", null, false);
    }

    public void trackFileAttached() {
        trackEventInternal("AttachFile", null, false);
    }

    /*
     * INTENTS
     */

    public void trackPdfFileOpenedViaIntent(String type) {
        Map<String, String> params = new HashMap<>(1);
        params.put("Type", type);
        // Reported under the name "OpenInEvmetor", with the caller's type under the "Type" key,
        // the same key trackDocumentAdded and trackMetadataLookup use.
        trackEventInternal("OpenInEvmetor", params, false);
    }

    /*
     * METADATA LOOKUP
     */

    public void trackMetadataLookup(String type) {
        Map<String, String> params = new HashMap<>(1);
        params.put("Type", type);
        trackEventInternal("MetadataLookup", params, false);
    }


    /**
     * params is null for events without details; the same map instance is handed to each tracker,
     * so a tracker that changes it affects the trackers after it.
     */
    private void trackEventInternal(String eventName, Map<String, String> params, boolean timed) {
        if (enabled) {
            // A null params map appears as "null" in this log line.
            Log.v(logTag, "Tracking: " + eventName + ". Params: " + params + " .Timed: " + timed);

            for (AnalyticsTracker tracker : trackers) {
                tracker.trackEvent(eventName, params, timed);
            }
        }
    }

    /**
     * Closes a timed event on each tracker under the same enabled gate as trackEventInternal.
     */
    private void trackEndTimedEventInternal(String eventName, Map<String, String> params) {
        if (enabled) {
            Log.v(logTag, "Tracking end of timed event: " + eventName + ". Params: " + params);

            for (AnalyticsTracker tracker : trackers) {
                tracker.trackEndTimedEvent(eventName, params);
            }
        }
    }

    /*
     * EVMETOR
     */
    public void trackViewSupportTapped() {
        trackEventInternal("ViewSupport", null, false);
    }

    public void trackViewLegalTapped() {
        trackEventInternal("ViewLegal", null, false);
    }
}

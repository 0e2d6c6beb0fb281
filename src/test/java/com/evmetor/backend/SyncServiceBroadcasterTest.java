/*
 * Registers an anonymous SyncServiceBroadcastReceiver on the application context for the sync
 * action, with priority 999. It sends start, progress, completion and failure through a
 * SyncServiceBroadcaster and checks that the receiver recorded them in that order. The main looper
 * is idled after each send, so each event is handled before the next one is sent. The receiver
 * aborts during completion, yet the failure sent afterwards must still arrive, since each event is
 * its own broadcast.
 */
package com.evmetor.backend;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The sync's events reach a receiver registered as BaseActivity registers its own. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceBroadcasterTest {

    @Test
    public void eventsReachAGloballyRegisteredReceiverThatMayAbortThem() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> events = new ArrayList<>();
        SyncServiceBroadcaster.SyncServiceBroadcastReceiver receiver = new SyncServiceBroadcaster.SyncServiceBroadcastReceiver() {
            public void onSyncStarted(Context c) { events.add("started"); }
            public void onSyncProgressChanged(Context c, String message) { events.add(message); }
            // abortBroadcast is called before recording, and the expected list still holds
            // "completed", so aborting does not stop this receiver's own handling.
            public void onSyncCompleted(Context c) { abortBroadcast(); events.add("completed"); }
            public void onSyncFailed(Context c, String message) { events.add("failed " + message); }
            public void onSyncFailedDueToNoConnection(Context c) { }
            public void onSyncFailedDueToServerError(Context c, String message) { }
            public void onSyncCancelled(Context c) { }
            public void onSyncFailedDueToInvalidTokenError(Context c) { }
        };
        IntentFilter filter = new IntentFilter(SyncServiceBroadcaster.SYNC_SERVICE_BROADCAST_ACTION);
        filter.setPriority(999);
        // Registered on the application context, not on an activity, so it receives events
        // whatever screen is open.
        context.registerReceiver(receiver, filter);

        SyncServiceBroadcaster broadcaster = new SyncServiceBroadcaster(context);
        // one at a time, as the sync sends them
        broadcaster.broadCastStart();
        ShadowLooper.idleMainLooper();
        broadcaster.broadcastProgressChange("3 of 4");
        ShadowLooper.idleMainLooper();
        broadcaster.broadCastCompletion();
        ShadowLooper.idleMainLooper();
        // The exception's message reaches the receiver, so "boom" is recorded as "failed boom".
        broadcaster.broadCastFailure(new RuntimeException("boom"));
        ShadowLooper.idleMainLooper();

        // The comparison is exact: a missing, extra or reordered event fails the test.
        assertEquals(List.of("started", "3 of 4", "completed", "failed boom"), events);
    }
}

/*
 * Turns sync lifecycle events into ordered broadcasts that only this app's package receives, and
 * decodes them again on the receiving side. Each broadcast method builds an intent with the shared
 * action and puts one int event code under a single extras key. Progress events and failures that
 * have a cause also add a string under a second key, and every intent goes out through
 * sendBroadcastIntent. The nested abstract receiver reads the code back and calls one abstract
 * callback per code, so the codes here and the switch cases must stay in step.
 */
package com.evmetor.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.newrelic.agent.android.NewRelic;

/**
 * Sends sync status as ordered broadcasts to this app. Every intent uses the same action and carries an int
 * event code under one extras key, and SyncServiceBroadcastReceiver switches on that code.
 */
public class SyncServiceBroadcaster {

    /**
     * Public so that receivers elsewhere can filter on it; every intent built in this class uses
     * this action, so a receiver filtering on another action sees none of these events.
     */
    public static final String SYNC_SERVICE_BROADCAST_ACTION = "com.evmetor.backend.SyncControllerBroadcaster";
    private static final String SYNC_STATUS_KEY_IN_EXTRAS = "syncEventKey";
    private static final String SYNC_PROGRESS_CHANGED_MESSAGE_KEY_IN_EXTRAS = "progressMessage";
    private static final String SYNC_FAILED_ERROR_MESSAGE_KEY_IN_EXTRAS = "errorMessage";

    // Sync event codes carried in the broadcast extras
    private static final int SYNC_STARTED = 0;
    private static final int SYNC_IN_PROGRESS = 1;
    private static final int SYNC_COMPLETED = 2;
    private static final int SYNC_CANCELLED = 3;
    private static final int SYNC_FAILED = 4;
    private static final int SYNC_FAILED_DUE_NO_CONNECTION = 5;
    private static final int SYNC_FAILED_DUE_SERVER_ERROR = 6;
    /**
     * The codes run from 0 to 7 with no gaps. A new code needs a matching case in onReceive;
     * without one it reaches the default branch and is only reported to NewRelic.
     */
    private static final int SYNC_FAILED_DUE_INVALID_TOKEN = 7;

    /**
     * Supplies both the package name that limits delivery and the sender of every broadcast.
     */
    public final Context context;

    public SyncServiceBroadcaster(Context context) {
        this.context = context;
    }

    public final void sendBroadcastIntent(Intent i) {
        // Ordered and limited to this app: BaseActivity's receiver (priority 999) gets it first and
        // may abort it; the manifest's notifications receiver gets what is left.
        i.setPackage(this.context.getPackageName());
        this.context.sendOrderedBroadcast(i, null);
    }

    public void broadCastCompletion() {
        Intent i = new Intent(SYNC_SERVICE_BROADCAST_ACTION);
        i.putExtra(SYNC_STATUS_KEY_IN_EXTRAS, SYNC_COMPLETED);
        sendBroadcastIntent(i);
    }

    /**
     * cause must be non-null because getMessage is called on it; the message itself may be null,
     * and then onSyncFailed receives null.
     */
    public void broadCastFailure(Throwable cause) {
        Intent i = new Intent(SYNC_SERVICE_BROADCAST_ACTION);
        i.putExtra(SYNC_STATUS_KEY_IN_EXTRAS, SYNC_FAILED);
        i.putExtra(SYNC_FAILED_ERROR_MESSAGE_KEY_IN_EXTRAS, cause.getMessage());
        sendBroadcastIntent(i);

    }

    public void broadCastFailureDueInvalidTokenError() {
        Intent i = new Intent(SYNC_SERVICE_BROADCAST_ACTION);
        i.putExtra(SYNC_STATUS_KEY_IN_EXTRAS, SYNC_FAILED_DUE_INVALID_TOKEN);
        sendBroadcastIntent(i);

    }

    public void broadCastFailureDueToNoConnection() {
        Intent i = new Intent(SYNC_SERVICE_BROADCAST_ACTION);
        i.putExtra(SYNC_STATUS_KEY_IN_EXTRAS, SYNC_FAILED_DUE_NO_CONNECTION);
        sendBroadcastIntent(i);

    }

    /**
     * Carries the same extras as broadCastFailure but a different code, so receivers can tell
     * server errors apart from other failures.
     */
    public void broadCastFailureServerError(Throwable cause) {
        Intent i = new Intent(SYNC_SERVICE_BROADCAST_ACTION);
        i.putExtra(SYNC_STATUS_KEY_IN_EXTRAS, SYNC_FAILED_DUE_SERVER_ERROR);
        i.putExtra(SYNC_FAILED_ERROR_MESSAGE_KEY_IN_EXTRAS, cause.getMessage());
        sendBroadcastIntent(i);
    }

    public void broadCastStart() {
        Intent i = new Intent(SYNC_SERVICE_BROADCAST_ACTION);
        i.putExtra(SYNC_STATUS_KEY_IN_EXTRAS, SYNC_STARTED);
        sendBroadcastIntent(i);
    }

    public void broadcastCancellation() {
        Intent i = new Intent(SYNC_SERVICE_BROADCAST_ACTION);
        i.putExtra(SYNC_STATUS_KEY_IN_EXTRAS, SYNC_CANCELLED);
        sendBroadcastIntent(i);
    }

    /**
     * The only event that carries progress text; the receiver passes it to onSyncProgressChanged
     * and gets null if it was never put.
     */
    public void broadcastProgressChange(String progressMessage) {
        Intent i = new Intent(SYNC_SERVICE_BROADCAST_ACTION);
        i.putExtra(SYNC_STATUS_KEY_IN_EXTRAS, SYNC_IN_PROGRESS);
        i.putExtra(SYNC_PROGRESS_CHANGED_MESSAGE_KEY_IN_EXTRAS, progressMessage);
        sendBroadcastIntent(i);
    }

    /**
     * Base for sync listeners. It decodes the event code and calls the matching callback, which
     * runs on the main thread.
     */
    public static abstract class SyncServiceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {


            // -1 matches no code, so an intent without the status extra falls through to the
            // default branch.
            int syncStatus = intent.getIntExtra(SYNC_STATUS_KEY_IN_EXTRAS, -1);
            switch (syncStatus) {
                case SYNC_STARTED:
                    onSyncStarted(context);
                    break;
                case SYNC_IN_PROGRESS:
                    onSyncProgressChanged(context, intent.getStringExtra(SYNC_PROGRESS_CHANGED_MESSAGE_KEY_IN_EXTRAS));
                    break;
                case SYNC_COMPLETED:
                    onSyncCompleted(context);
                    break;
                case SYNC_CANCELLED:
                    onSyncCancelled(context);
                    break;
                case SYNC_FAILED:
                    onSyncFailed(context, intent.getStringExtra(SYNC_FAILED_ERROR_MESSAGE_KEY_IN_EXTRAS));
                    break;
                case SYNC_FAILED_DUE_NO_CONNECTION:
                    onSyncFailedDueToNoConnection(context);
                    break;
                case SYNC_FAILED_DUE_SERVER_ERROR:
                    onSyncFailedDueToServerError(context, intent.getStringExtra(SYNC_FAILED_ERROR_MESSAGE_KEY_IN_EXTRAS));
                    break;
                case SYNC_FAILED_DUE_INVALID_TOKEN:
                    onSyncFailedDueToInvalidTokenError(context);
                    break;
                // An unknown code is not rethrown. The intent is recorded as a handled exception
                // and nothing aborts the broadcast, so later receivers still get it.
                default:
                    String errorMessage = "Unknown message broadcasted from the SyncController intent = " + intent.toString();
                    NewRelic.recordHandledException(new IllegalArgumentException(errorMessage));
                    break;
            }
        }

        public abstract void onSyncStarted(Context context);

        public abstract void onSyncProgressChanged(Context context, String progressMsg);

        public abstract void onSyncCompleted(Context context);

        public abstract void onSyncFailed(Context context, String errorMessage);

        public abstract void onSyncFailedDueToNoConnection(Context context);

        public abstract void onSyncFailedDueToServerError(Context context, String errorMessage);

        public abstract void onSyncCancelled(Context context);

        public abstract void onSyncFailedDueToInvalidTokenError(Context context);

    }


}

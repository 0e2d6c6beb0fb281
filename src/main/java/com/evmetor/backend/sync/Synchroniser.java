package com.evmetor.backend.sync;

import android.content.Context;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.backend.SyncServiceBroadcaster;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.exceptions.UserCancelledException;
import com.evmetor.sync.FullSyncRequest;
import com.evmetor.sync.SyncRequest;
import com.evmetor.util.PlatformUtils;
import com.newrelic.agent.android.NewRelic;

/**
 * Provides a full synchronisation that can be run as a {@link Runnable}.
 *
 */
public abstract class Synchroniser implements Runnable {

    /**
     * Fully qualified class name, used as the log tag.
     */
    public static final String TAG = Synchroniser.class.getName();
    public final Context context;
    public final RequestsFactoryEx requestsFactory;
    public SyncRequest currentRequest;
    public SyncServiceBroadcaster broadcaster;
    /**
     * Set to true by run and false by kill. It decides whether completeSynchronisation runs.
     */
    public boolean running;

    /**
     * Constructs a new Synchroniser into which a RequestsFactory and Context can be injected
     * @param requestsFactory the RequestFactory with which requests can be preformed
     * @param context the Context of the application
     */
    public Synchroniser(RequestsFactoryEx requestsFactory, Context context) {
        this.requestsFactory = requestsFactory;
        this.context = context;
    }

    /**
     * Runs a full sync
     */
    public final void runFullSync() {
        try {
            String connectionType = PlatformUtils.getConnectionTypeString(context);
            long startTime = System.currentTimeMillis();

            SyncRequest request = new FullSyncRequest(context, requestsFactory, new DatabaseUpdater(context), EvmetorApplication.getConfigurationManager().isDownloadFilesOnSync());
            // Assigned under the monitor. The finally block clears it under the same lock.
            synchronized (this) {
                currentRequest = request;
            }
            // Created lazily on the first run and reused by later runs.
            if (this.broadcaster == null) {
                this.broadcaster = new SyncServiceBroadcaster(context);
            }
            broadcaster.broadCastStart();

            request.sync();

            if(!request.isInterrupted()) {
                broadcaster.broadCastCompletion();
            }

            long timeTaken = System.currentTimeMillis() - startTime;

            // currentRequest still holds the request created above, because only the finally block
            // clears it.
            if(!currentRequest.isInterrupted()) {
                EvmetorApplication.getEventsLogger().logSync(connectionType, "success", timeTaken);
            }
        } catch(UserCancelledException e) {
            // Do nothing.
        } catch (Throwable e) {
            Log.e(TAG, "Sync finished with error.", e);

            if(PlatformUtils.isExceptionCausedByNoInternetConnection(e)) {
                broadcaster.broadCastFailureDueToNoConnection();
                EvmetorApplication.getEventsLogger().logSync(PlatformUtils.getConnectionTypeString(context), "connection_problem");
            } else if(PlatformUtils.isExceptionCausedByInvalidTokenError(e)) {
                broadcaster.broadCastFailureDueInvalidTokenError();
                EvmetorApplication.getEventsLogger().logSync(PlatformUtils.getConnectionTypeString(context), "authentication_error");
            } else if(PlatformUtils.isExceptionCausedByServerError(e)) {
                broadcaster.broadCastFailureServerError(e);
                EvmetorApplication.getEventsLogger().logSync(PlatformUtils.getConnectionTypeString(context), "server_error");
            } else {
                Exception sdkException = new Exception(e);
                NewRelic.recordHandledException(sdkException);
                broadcaster.broadCastFailure(e);
                EvmetorApplication.getEventsLogger().logSync(PlatformUtils.getConnectionTypeString(context), "failure");
            }
        } finally {
            // Always clears the request, so isSyncing turns false after success, cancel or
            // failure.
            synchronized (this) {
                currentRequest = null;
                this.notify();
            }
        }
    }

    /**
     * Runs the code which should be executed after a synchronisation, unless the synchroniser was killed
     * @param context the Context of the running application
     */
    public abstract void completeSynchronisation(Context context);

    /**
     * Returns true, if synchronization is in progress.
     * @return a boolean that specifies whether the object is syncing
     */
    public boolean isSyncing() {
        // Not synchronized, and ignores interruption. A cancelled request counts as syncing until
        // runFullSync clears it.
        return currentRequest != null;
    }

    /**
     * Cancels the current request, if any, and skips the completion step
     */
    public void kill() {
        // Copied to a local so a concurrent clear between the check and cancel() cannot cause a
        // null dereference.
        SyncRequest request = currentRequest;
        if(request != null) {
            request.cancel();
        }
        // Makes sync skip the completion step even if the request already finished.
        running = false;
    }

    @Override
    public void run() {
        // Reset on each run, so a synchroniser that was killed can run again.
        running = true;
        sync();
    }

    /**
     * Performs the synchronisation.
     */
    public void sync() {
        Log.i(TAG, "Sync requested");

        if (isSyncing()) {
            Log.w(TAG, "Ignored, as there was doSync in progress already.");
            NewRelic.recordHandledException(new Exception("Received doSync request when doSync controller was already syncing"));
            return;
        }

        runFullSync();

        // Reached after success, failure or cancel alike. Only kill() prevents the completion
        // step.
        if(running) {
            completeSynchronisation(context);
            EvmetorApplication.getEventsLogger().postAllLoggedEvents();
        }
    }
}

package com.evmetor.backend.sync;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.backend.SyncServiceBroadcaster;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.exceptions.UserCancelledException;
import com.evmetor.sync.FullSyncRequest;
import com.evmetor.sync.ProgressPublisher;
import com.evmetor.sync.SyncRequest;
import com.evmetor.util.PlatformUtils;
import com.newrelic.agent.android.NewRelic;

/**
 * Provides sync API to all Activities in a singleton Sync Service.
 *
 */
public class SyncService extends Service implements ProgressPublisher.ProgressPublisherListener {

    /**
     * Log tag shared by all messages from this service.
     */
    private static final String TAG = "Sync.Service";
    public final RequestsFactoryEx requestsFactory;
    public IBinder binder;
    public SyncServiceBroadcaster broadcaster;
    public SyncRequest currentRequest;
    private boolean syncStarting = false;

    /**
     * Starts the index service of the given sync service
     * @param syncController : the sync service that starts the index service
     */
    public static void startIndexing(SyncService syncController) {
        syncController.startIndexService();
    }

    /**
     * Performs the synchronisation.
     * @param syncController : the sync controller to perform the sync on
     */
    public static void runSyncOn(SyncService syncController) {
        syncController.performSync();
    }

    /**
     * Constructs a new SyncService object
     */
    public SyncService() {
        // Read once when the service instance is created. Every sync run by this instance uses
        // this factory.
        requestsFactory = EvmetorApplication.getRequestsFactoryEx();
    }

    /**
     * Starts the {@link IndexService}
     */
    public final void startIndexService() {
        // The IndexService is started as a separate service. It does not run on the sync thread.
        startService(new Intent(this, IndexService.class));
    }

    /**
     * Cancel the synchronisation process. It may take a moment before the sync stops.
     *
     * @param cancelIndexing whether indexing cancellation was requested; it is only logged
     */
    public synchronized void cancelSync(boolean cancelIndexing) {
        // The flag is only logged. Indexing still starts after the sync thread returns.
        Log.i(TAG, "Sync cancellation requested. Cancel indexing : " + cancelIndexing);

        if (isSyncing()) {
            // currentRequest is not cleared here. performSync clears it in its finally block once
            // the request unwinds.
            currentRequest.cancel();
            EvmetorApplication.getEventsLogger().logSync(PlatformUtils.getConnectionTypeString(this), "cancel");
            broadcaster.broadcastCancellation();
        }
    }

    /**
     * Performs the synchronisation.
     */
    public final void performSync() {
        SyncRequest request = null;
        boolean published = false;
        try {
            String connectionType = PlatformUtils.getConnectionTypeString(SyncService.this);
            long startTime = System.currentTimeMillis();

            request = new FullSyncRequest(getApplicationContext(), requestsFactory, new DatabaseUpdater(this), EvmetorApplication.getConfigurationManager().isDownloadFilesOnSync());
            // Assigned under the monitor so isSyncing and awaitSyncCompletion see the new request.
            synchronized (this) {
                currentRequest = request;
                syncStarting = false;
                published = true;
            }

            // Listeners get the start broadcast only after currentRequest is set, so isSyncing is
            // already true when they react.
            broadcaster.broadCastStart();

            request.sync();

            // Completion is not broadcast after a cancel. cancelSync has already broadcast the
            // cancellation.
            if (!request.isInterrupted()) {
                broadcaster.broadCastCompletion();
            }

            long timeTaken = System.currentTimeMillis() - startTime;

            if (!request.isInterrupted()) {
                EvmetorApplication.getEventsLogger().logSync(connectionType, "success", timeTaken);
            }
        } catch (UserCancelledException e) {
            // Do nothing
        } catch (Throwable e) {
            // Throwable is caught, Errors included, so nothing escapes the sync thread. Indexing
            // and stopSelf still run after a failure.
            Log.e(TAG, "Sync finished with error.", e);

            // The checks run in this order and the first match wins. An error that fits none of
            // them is reported as a generic failure.
            if (PlatformUtils.isExceptionCausedByNoInternetConnection(e)) {
                broadcaster.broadCastFailureDueToNoConnection();
                EvmetorApplication.getEventsLogger().logSync(PlatformUtils.getConnectionTypeString(SyncService.this), "connection_problem");
            } else if (PlatformUtils.isExceptionCausedByInvalidTokenError(e)) {
                broadcaster.broadCastFailureDueInvalidTokenError();
                EvmetorApplication.getEventsLogger().logSync(PlatformUtils.getConnectionTypeString(SyncService.this), "authentication_error");
            } else if (PlatformUtils.isExceptionCausedByServerError(e)) {
                broadcaster.broadCastFailureServerError(e);
                EvmetorApplication.getEventsLogger().logSync(PlatformUtils.getConnectionTypeString(SyncService.this), "server_error");
            } else {
                // Wrapped so that a Throwable that is not an Exception can still be recorded.
                Exception sdkException = new Exception(e);
                NewRelic.recordHandledException(sdkException);
                broadcaster.broadCastFailure(e);
                EvmetorApplication.getEventsLogger().logSync(PlatformUtils.getConnectionTypeString(SyncService.this), "failure");
            }
        } finally {
            // Always runs, even after a cancel or failure. Clearing (only while this run's request
            // is still current) and notifying here wakes the threads blocked in awaitSyncCompletion.
            synchronized (this) {
                if (currentRequest == request) {
                    currentRequest = null;
                }
                if (!published) {
                    syncStarting = false;
                }
                this.notifyAll();
            }
        }
    }

    /**
     * Starts a sync thread to perform the synchronisation.
     */
    public final synchronized void startSyncThread() {
        Log.i(TAG, "Sync requested");

        // A cancelled request no longer counts as syncing, so a new sync may start before the
        // cancelled one has finished unwinding; one that is starting does count.
        if (isSyncing() || syncStarting) {
            Log.w(TAG, "Ignored, as there was doSync in progress already.");
            NewRelic.recordHandledException(new Exception("Received doSync request when doSync controller was already syncing"));
            return;
        }
        syncStarting = true;

        // Order on the background thread: sync, then indexing, then stopSelf. Indexing follows
        // every outcome because performSync never throws.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SyncService.runSyncOn(SyncService.this);
                SyncService.startIndexing(SyncService.this);
                SyncService.this.stopSelf();
            }
        }).start();

        // Runs on the calling thread right after the thread starts. It does not wait for the sync
        // to end.
        EvmetorApplication.getEventsLogger().postAllLoggedEvents();
    }

    /**
     * Blocks the calling thread until the sync has concluded
     */
    public final synchronized void awaitSyncCompletion() {
        // Loops so that a wake-up while a request is still set or starting goes back to waiting.
        // Interrupts are swallowed and the wait continues.
        while (currentRequest != null || syncStarting) {

            try {
                this.wait();
            } catch (InterruptedException e) {
                // Ignored
            }
        }
    }

    /**
     * Returns true, if synchronization is in progress.
     * @return a boolean that specifies whether the object is syncing
     */
    public synchronized boolean isSyncing() {
        // Interrupted requests are treated as not syncing even while still assigned.
        return (currentRequest != null && !currentRequest.isInterrupted());
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returns null if called before onCreate has created the binder.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Sync service created: " + toString());
        binder = new SyncServiceBinder();
        // performSync and cancelSync use the broadcaster without a null check, so they depend on
        // onCreate having run.
        broadcaster = new SyncServiceBroadcaster(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "Sync service destroyed: " + toString());
    }

    @Override
    public void onProgress(ProgressPublisher source) {
        broadcaster.broadcastProgressChange(source.getMessage(getResources()));
    }


    /**
     * Starts the synchronisation. It is non blocking.
     */
    public void startSync() {
        startSyncThread();
    }

    /**
     * Blocks until any sync currently in progress has completed
     */
    public synchronized void waitUntilFinished() {
        // Holding the monitor here is harmless. wait() inside awaitSyncCompletion releases it.
        awaitSyncCompletion();
    }


    /**
     * Provides a binder that clients of this service can use to access it
     */
    public class SyncServiceBinder extends Binder {

        /**
         * Gets the sync controller service contained in the binder
         * @return the sync controller service
         */
        public SyncService getSyncControllerService() {
            return SyncService.this;
        }
    }
}

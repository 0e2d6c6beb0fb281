/*
 * Runs a full sync through the SDK on a background thread and then, unless cancelled with
 * indexing, rebuilds the full-text index. It reports start, progress, completion, cancellation and
 * each kind of failure through the broadcaster and analytics. sync() marks a sync as starting and
 * spawns a worker. The worker stops indexing, runs the request, and in its finally block decides
 * under the service monitor whether indexing follows. Callers can block in waitUntilFinished()
 * until both phases end.
 */
package com.evmetor.sync;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.evmetor.EvmetorApplication;
import com.evmetor.api.exceptions.UserCancelledException;
import com.evmetor.api.impl.DefaultEvmetorSdk;
import com.evmetor.api.util.DateUtils;
import com.evmetor.util.PlatformUtils;

import java.util.Date;

/**
 * Bound service that runs at most one full sync at a time on a background thread and then rebuilds
 * the full-text index. Its own monitor guards currentSync, syncStarting, syncRequested and
 * ftsUpdateRunning, and the wait and notify calls use the same monitor.
 */
public class SyncService extends Service implements ProgressPublisher.ProgressPublisherListener {
    private static final String TAG = "Sync.Service";

    private SyncControllerBroadcaster broadcaster;
    private IBinder binder;
    /**
     * Whether an index rebuild should follow the sync: set by sync(), cleared by cancel(true), and
     * copied into ftsUpdateRunning when the worker's sync ends.
     */
    private boolean syncRequested = false;

    /**
     * The published running request, or null when idle.
     */
    private SyncRequest currentSync;
    /**
     * True from sync() until the worker publishes its request or fails before that. It covers the
     * gap while currentSync is still null, so neither sync() nor waitForSyncToFinish() sees an
     * idle service.
     */
    private boolean syncStarting = false;

    private LibraryFtsTableUpdater ftsTableUpdater;
    private boolean ftsUpdateRunning = false;


    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "Sync service created: " + toString());

        ftsTableUpdater = new LibraryFtsTableUpdater(SyncService.this);

        binder = new SyncServiceBinder(this);

        broadcaster = new SyncControllerBroadcaster(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Sync service destroyed: " + toString());
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    public synchronized void sync() {
        Log.i(TAG, "Sync requested");

        // A request that arrives while a sync is running or starting is dropped, not queued.
        if (isSyncing() || syncStarting) {
            Log.w(TAG, "Ignored, as there was doSync in progress already.");

        } else {
            // Set under the monitor before the thread starts, so a second sync() that arrives
            // before the worker publishes its request is still dropped.
            syncStarting = true;
            setSyncRequested(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // stop any running indexing before syncing, then re-index if still wanted
                    cancelIndexing();
                    waitForIndexing();
                    runFullSync();
                    // cancel(true) clears this flag, so a sync cancelled together with indexing
                    // skips the re-index; the sync's end decided it under the monitor.
                    if (isFtsUpdateRunning()) {
                        updateFtsTable();
                    }
                }
            }).start();
        }
    }


    public synchronized boolean isSyncing() {
        // A request that reports itself interrupted counts as finished, so sync() can start a new
        // worker while the interrupted one is still unwinding.
        return currentSync != null && !currentSync.isInterrupted();
    }


    /**
     * wait() releases the monitor, so the worker and cancel() can still take it while a caller
     * blocks here.
     */
    public synchronized void waitUntilFinished() {
        waitForSyncToFinish();
        waitForIndexing();
    }


    /**
     * Not synchronized itself; indexing is cancelled before the sync, and each helper takes the
     * monitor on its own.
     */
    public void cancel(boolean cancelIndexing) {
        Log.i(TAG, "Sync cancellation requested. Cancel indexing : " + cancelIndexing);

        if (cancelIndexing) {
            cancelIndexing();
            setSyncRequested(false);
        }

        cancelSync();
    }


    private void runFullSync() {
        FullSyncRequest fullSyncRequest = null;
        boolean published = false;
        try {
            EvmetorApplication.getAnalyticsManager().trackSyncStart(PlatformUtils.getConnectionTypeString(SyncService.this));

            fullSyncRequest = new FullSyncRequest(DefaultEvmetorSdk.getInstance(), new DatabaseUpdater(SyncService.this),
                    EvmetorApplication.getConfigurationManager().isDownloadFilesOnSync());
            fullSyncRequest.setListener(SyncService.this);

            synchronized (SyncService.this) {
                currentSync = fullSyncRequest;
                syncStarting = false;
                // Records that syncStarting was already cleared here, so the finally block clears
                // it only when building the request or the analytics call threw first.
                published = true;
            }

            broadcaster.broadCastStart();

            fullSyncRequest.sync();

            // A cancelled request gets no completion notice; cancelSync() broadcasts the
            // cancellation itself.
            if (!fullSyncRequest.isInterrupted()) {
                broadcaster.broadCastCompletion();
            }

            EvmetorApplication.getAnalyticsManager().trackSyncEnd("success");

        } catch (UserCancelledException e) {
            // no problem
        } catch (Throwable e) {
            Log.e(TAG, "Sync finished with error.", e);

            // The causes are tested in this order and the first match wins; anything unclassified
            // is also sent to Crashlytics with the current time set as a custom key.
            if (PlatformUtils.isExceptionCausedByNoInternetConnection(e)) {
                broadcaster.broadCastFailureDueToNoConnection();
                EvmetorApplication.getAnalyticsManager().trackSyncEnd("connection_problem");

            } else if (PlatformUtils.isExceptionCausedByInvalidTokenError(e)) {
                broadcaster.broadCastFailureDueInvalidTokenError();
                EvmetorApplication.getAnalyticsManager().trackSyncEnd("authentication_error");

            } else if (PlatformUtils.isExceptionCausedByServerError(e)) {
                broadcaster.broadCastFailureServerError(e);
                EvmetorApplication.getAnalyticsManager().trackSyncEnd("server_error");

            } else {
                Crashlytics.getInstance().core.setString("Date", DateUtils.formatEvmetorApiTimestamp(new Date(System.currentTimeMillis())));
                Crashlytics.getInstance().core.logException(e);
                broadcaster.broadCastFailure(e);
                EvmetorApplication.getAnalyticsManager().trackSyncEnd("failure");
            }

        } finally {
            synchronized (SyncService.this) {
                // Cleared only if it still holds this worker's request, so an earlier worker
                // finishing late cannot wipe a newer worker's published request.
                if (currentSync == fullSyncRequest) {
                    currentSync = null;
                }
                // Without this, syncStarting would stay true after an early failure, so every
                // later sync() would be dropped and waiters would block forever.
                if (!published) {
                    syncStarting = false;
                }
                // An index update that is to follow counts from here, so no waiter wakes in between.
                ftsUpdateRunning = syncRequested;
                // Wakes both wait loops: sync waiters recheck currentSync and syncStarting, and
                // index waiters recheck ftsUpdateRunning.
                SyncService.this.notifyAll();
            }
        }
    }


    private synchronized void cancelSync() {
        if (isSyncing()) {
            currentSync.cancel();
            EvmetorApplication.getAnalyticsManager().trackSyncEnd("cancel");
            broadcaster.broadcastCancellation();
        }
    }


    private synchronized void waitForSyncToFinish() {
        // Loops because notifyAll() also fires when indexing ends, which says nothing about the
        // sync.
        while (currentSync != null || syncStarting)
            try {
                wait();
            } catch (InterruptedException e) {
            }
    }


    private synchronized boolean isSyncRequested() {
        return syncRequested;
    }


    private synchronized void setSyncRequested(boolean ready) {
        this.syncRequested = ready;
    }


    private synchronized boolean isFtsUpdateRunning() {
        return ftsUpdateRunning;
    }


    private void updateFtsTable() {
        try {
            synchronized (SyncService.this) {
                ftsUpdateRunning = true;
            }

            ftsTableUpdater.updateAllDocuments();

        } catch (Throwable e) {
            Crashlytics.getInstance().core.logException(e);

            Log.e(TAG, "Error updating FTS table", e);

        } finally {
            synchronized (SyncService.this) {
                // Cleared on every path, including errors, so callers in waitForIndexing() are
                // released.
                ftsUpdateRunning = false;
                SyncService.this.notifyAll();
            }
        }
    }


    private void cancelIndexing() {
        ftsTableUpdater.cancel();
    }


    private synchronized void waitForIndexing() {
        while (ftsUpdateRunning)
            try {
                wait();
            } catch (InterruptedException e) {
            }
    }


    @Override
    public void onProgress(ProgressPublisher progress) {
        broadcaster.broadcastProgressChange(progress.getMessage(getResources()));
    }


    /**
     * Lets a bound client in the same process get this service object and call its methods
     * directly.
     */
    public static class SyncServiceBinder extends Binder {
        final SyncService syncService;


        public SyncServiceBinder(SyncService syncService) {
            this.syncService = syncService;
        }


        public SyncService getSyncControllerService() {
            return syncService;
        }
    }
}

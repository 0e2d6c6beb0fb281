package com.evmetor.backend;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.evmetor.EvmetorApplication;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.exceptions.UserCancelledException;
import com.evmetor.sdk.util.DateUtils;
import com.evmetor.sync.FullSyncRequest;
import com.evmetor.sync.LibraryFtsTableUpdater;
import com.evmetor.sync.ProgressPublisher;
import com.evmetor.sync.SyncRequest;
import com.evmetor.util.PlatformUtils;

import java.util.Date;

/**
 * Bound service that runs one sync on a worker thread and then rebuilds the full-text search
 * table. This object's monitor guards syncRequest, syncStarting, syncRequested and ftsUpdating.
 * Every change to them calls notifyAll() so the wait loops re-check.
 */
public class SyncService extends Service implements ProgressPublisher.ProgressPublisherListener {

	private SyncRequest syncRequest;
    private boolean syncStarting = false;
	private SyncServiceBroadcaster broadcaster;
	private IBinder binder;
	private LibraryFtsTableUpdater ftsTableUpdater;
    private boolean syncRequested = false;
    private boolean ftsUpdating = false;
    private final RequestsFactoryEx requestsFactory = EvmetorApplication.getRequestsFactoryEx();

    @Override
	public void onCreate() {
		super.onCreate();

		Log.i("Sync.Service", "Sync service created: " + toString());

		ftsTableUpdater = new LibraryFtsTableUpdater(this);
		binder = new SyncServiceBinder();
		broadcaster = new SyncServiceBroadcaster(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("Sync.Service", "Sync service destroyed: " + toString());
	}

	public class SyncServiceBinder extends Binder {
		public SyncService getSyncControllerService() {
			return SyncService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public synchronized void sync() {
        Log.i("Sync.Service", "Sync requested");

        // An interrupted request does not count as syncing, so a new sync may start while it winds
        // down; one that is starting does count.
        if (isSyncing() || syncStarting) {
            Log.w("Sync.Service", "Ignored, as there was doSync in progress already.");

        } else {
            // Set before the thread starts, so the FTS rebuild follows the sync unless
            // cancel(true) clears this flag in the meantime.
            syncStarting = true;
            setSyncRequested(true);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // cancel FTS indexing so that the sync can start
                    cancelFtsUpdate();
                    // Any running FTS rebuild is cancelled and waited for before the sync begins,
                    // so the two never overlap.
                    awaitFtsFinished();

                    performSync();

                    // The rebuild is skipped if cancel(true) cleared the flag during the sync; the
                    // sync's end decided it under the monitor.
                    if (isFtsUpdating()) {
                        updateFtsTable();
                    }

                    // Ends the started state only. A bound service stays alive until its clients
                    // unbind.
                    SyncService.this.stopSelf();
                }

            }).start();

            EvmetorApplication.getEventsLogger().postAllLoggedEvents();
        }

	}

    public synchronized boolean isSyncing() {
        return syncRequest != null && !syncRequest.isInterrupted();
    }

    /**
     * The monitor is held, but wait() releases it, so the worker can still clear the flags and
     * notify. The caller blocks until both the sync and the rebuild are done.
     */
    public synchronized void waitUntilFinished() {
        awaitSyncFinished();
        awaitFtsFinished();
    }

	/**
	 * cancel(false) stops only the sync, and the rebuild still runs afterwards. cancel(true) also
	 * stops indexing and clears the flag, so no rebuild follows.
	 */
	public void cancel(boolean cancelIndexing) {
		Log.i("Sync.Service", "Sync cancellation requested. Cancel indexing : " + cancelIndexing);
        if (cancelIndexing) {
            cancelFtsUpdate();
            setSyncRequested(false);
        }
		cancelSync();
	}

	private void performSync() {
        FullSyncRequest request = null;
        boolean published = false;
		try {
			try {
				String connectionType = PlatformUtils.getConnectionTypeString(SyncService.this);
				long startTimeMillis = System.currentTimeMillis();
                boolean retrieveFiles = EvmetorApplication.getConfigurationManager().isDownloadFilesOnSync();
                request = new FullSyncRequest(getApplicationContext(), requestsFactory, new DatabaseUpdater(this), retrieveFiles);
				request.setListener(this);

                // Published under the monitor so that isSyncing and awaitSyncFinished can see it.
                synchronized (this) {
                    syncRequest = request;
                    syncStarting = false;
                    published = true;
                }

                broadcaster.broadCastStart();
				request.sync();

                // Completion is broadcast only for a run that was not interrupted. A cancelled run
                // gets its broadcast from cancelSync instead.
                if (!request.isInterrupted()) {
                    broadcaster.broadCastCompletion();
                }

                long stopTimeMillis = System.currentTimeMillis();

                if (!request.isInterrupted()) {
                    EvmetorApplication.getEventsLogger().logSync(connectionType, "success", stopTimeMillis - startTimeMillis);
                }

            } catch (UserCancelledException e) {
         		// Do nothing

			} catch (Throwable e) {
				Log.e("Sync.Service", "Sync finished with error.", e);

				// Report the error according to its cause
				if (PlatformUtils.isExceptionCausedByNoInternetConnection(e)) {
					// Causes are checked in order: no connection, invalid token, server error.
					// Anything else is also sent to crash reporting with a timestamp.
					broadcaster.broadCastFailureDueToNoConnection();
					EvmetorApplication.getEventsLogger().logSync(PlatformUtils.getConnectionTypeString(this),"connection_problem");

                } else if (PlatformUtils.isExceptionCausedByInvalidTokenError(e)) {
                    broadcaster.broadCastFailureDueInvalidTokenError();
                    EvmetorApplication.getEventsLogger().logSync(PlatformUtils.getConnectionTypeString(this), "authentication_error");

                } else if(PlatformUtils.isExceptionCausedByServerError(e)) {
                    broadcaster.broadCastFailureServerError(e);
                    EvmetorApplication.getEventsLogger().logSync(PlatformUtils.getConnectionTypeString(this), "server_error");

                } else {
					// log the exception in crashlytics
					Crashlytics.getInstance().core.setString("Date", DateUtils.formatEvmetorApiTimestamp(new Date(System.currentTimeMillis())));
					Crashlytics.getInstance().core.logException(e);

					broadcaster.broadCastFailure(e);
					EvmetorApplication.getEventsLogger().logSync(PlatformUtils.getConnectionTypeString(this), "failure");
				}
			}

			/* Clear the syncRequest reference so that isSyncing() reports false
			and waiting threads are woken up.
			*/
		} finally {
            // Runs on every exit path, errors included, so isSyncing turns false and
            // awaitSyncFinished wakes.
            synchronized (this) {
                // A newer run's request stays; only this run's own is cleared.
                if (this.syncRequest == request) {
                    this.syncRequest = null;
                }
                if (!published) {
                    syncStarting = false;
                }
                // A rebuild that is to follow counts from here, so no waiter wakes in between.
                ftsUpdating = syncRequested;
                notifyAll();
            }
        }
	}

    private synchronized void cancelSync() {
        if (isSyncing()) {
            syncRequest.cancel();

            EvmetorApplication.getEventsLogger().logSync(PlatformUtils.getConnectionTypeString(this), "cancel");

            broadcaster.broadcastCancellation();
        }
    }

    private synchronized void awaitSyncFinished() {
        // Interrupts are swallowed. The loop only ends once syncRequest is null and no sync is
        // starting.
        while (syncRequest != null || syncStarting) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    private synchronized boolean isSyncRequested() {
        return syncRequested;
    }

    private synchronized void setSyncRequested(boolean syncRequested) {
        this.syncRequested = syncRequested;
    }

    private synchronized boolean isFtsUpdating() {
        return ftsUpdating;
    }

    /**
     * Any failure is logged and swallowed, so the worker still reaches stopSelf.
     */
    private void updateFtsTable() {
        try {
            synchronized (this) {
                ftsUpdating = true;
            }

            ftsTableUpdater.updateAllDocuments();

        } catch (Throwable e) {

            Crashlytics.getInstance().core.logException(e);

            Log.e("Sync.Service", "Error updating FTS table", e);

        } finally {
            synchronized (this) {
                ftsUpdating = false;
                notifyAll();
            }
        }
    }

    private void cancelFtsUpdate() {
        ftsTableUpdater.cancel();
    }

    private synchronized void awaitFtsFinished() {
        // Interrupts are swallowed here as well. Only ftsUpdating turning false ends the wait.
        while (ftsUpdating) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
	public void onProgress(ProgressPublisher progressPublication) {
		// Called from the sync thread. The message is resolved against this service's resources
		// before it is broadcast.
		broadcaster.broadcastProgressChange(progressPublication.getMessage(getResources()));
	}

}

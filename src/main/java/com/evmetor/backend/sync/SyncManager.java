/*
 * Front end that activities use to start, cancel and query sync, whether the work is done by
 * SyncJobService through JobScheduler or by the bound SyncService. One instance, built for the
 * first BaseActivity passed to getInstance, is kept until signOut clears it. On the service path
 * the activity must call onStart to bind and onStop to unbind. A startSync made before the binding
 * arrives is remembered in syncRequestPending and run from onServiceConnected.
 */
package com.evmetor.backend.sync;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.backend.SyncServiceBroadcaster;
import com.evmetor.ui.BaseActivity;
import com.evmetor.util.PlatformUtils;

import unnamed.JobSchedulerAware;

public final class SyncManager extends JobSchedulerAware {

    private static final String TAG = SyncManager.class.getSimpleName();

    /**
     * volatile and written under the class lock, so getInstance and signOut on different threads
     * see the same reference.
     */
    public static volatile SyncManager instance;

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(TAG, "Activity bound to " + SyncService.class.getSimpleName());
            syncService = ((SyncService.SyncServiceBinder) binder).getSyncControllerService();

            // A pending request runs only if the bound service is not already syncing and the
            // device is online; otherwise the flag stays set.
            if (!syncService.isSyncing() && syncRequestPending && PlatformUtils.isOnline(activity)) {
                startSync();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Activity disconnected from " + SyncService.class.getSimpleName());
            syncService = null;
        }
    };

    public SyncService syncService;
    /**
     * The first activity passed to getInstance; later calls with other activities reuse it until
     * signOut.
     */
    public final BaseActivity activity;
    public final SynchronisationListener listener;

    public boolean syncRequestPending;


    public interface SynchronisationListener {

        void onSynchronisationStarted();
    }

    public SyncManager(BaseActivity activity) {
        this.activity = activity;
        // The activity also serves as the listener, so the same activity receives
        // onSynchronisationStarted.
        this.listener = activity;

        if (useJobScheduler()) {
            Log.d(TAG, "using SyncJobService ");
        }
        else {
            Log.d(TAG, "using SyncService ");
        }
    }

    public static final SyncManager getInstance(BaseActivity activity) {
        synchronized (SyncManager.class) {
            if (instance == null) {
                instance = new SyncManager(activity);
            }

            return instance;
        }
    }

    /**
     * cancelSync(true) cancels both sync and indexing, while cancelSync(false) cancels sync and
     * then starts indexing; the cancel event is logged in both cases.
     */
    public void cancelSync(boolean deleteDb) {

        if (useJobScheduler()) {
            ((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(SyncJobService.syncJobInfo.getId());
            (new SyncServiceBroadcaster(activity)).broadcastCancellation();
        }
        else {
            // Needs a bound service; syncService is null before onServiceConnected and after a
            // disconnect.
            syncService.cancelSync(deleteDb);
        }

        if (deleteDb) {
            IndexManager.getInstance().cancelIndexing(activity);
        }
        else {
            IndexManager.getInstance().startIndexing(activity);
        }

        EvmetorApplication.getEventsLogger().logSync(PlatformUtils.getConnectionTypeString(activity), "cancel");
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public final void scheduleSyncJob() {
        if (!PlatformUtils.isOnline(activity)) {
            Toast.makeText(activity, activity.getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
            return;
        }
        JobScheduler jobScheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int result = jobScheduler.schedule(SyncJobService.syncJobInfo);
        // The listener is told only when scheduling succeeded and no job with the sync id is found
        // among the pending jobs; finding one returns early without a callback.
        for (JobInfo pendingJob : jobScheduler.getAllPendingJobs()) {
            if (pendingJob.getId() == SyncJobService.syncJobInfo.getId()) {
                return;
            }
        }
        if (result == JobScheduler.RESULT_SUCCESS) {
            listener.onSynchronisationStarted();
        }
        else {
            Log.d(TAG, "JobScheduler failed with " + String.valueOf(result));
        }
    }

    public boolean isSyncRequestPending() {
        return syncRequestPending;
    }

    public boolean isSyncing() {
        if (useJobScheduler()) {
            if (activity == null) {
                return false;
            }

            // On this path, syncing means that a job with the sync id is pending in JobScheduler.
            for (JobInfo pendingJob : ((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
                if (pendingJob.getId() == SyncJobService.syncJobInfo.getId()) {
                    return true;
                }
            }

            return false;
        }
        else {
            if (syncService == null) {
                return false;
            }
            return syncService.isSyncing();
        }
    }

    public void onStart() {
        if (useJobScheduler()) {
            // Nothing is bound on the job path, so a request left pending is scheduled as soon as
            // the activity starts.
            if (syncRequestPending) {
                startSync();
            }
        }
        else {
            activity.bindService(new Intent(activity, SyncService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void onStop() {
        // Failures from unbindService are logged and swallowed, so onStop does not throw.
        if (!useJobScheduler() && syncService != null) {
            try {
                activity.unbindService(serviceConnection);
            }
            catch (Exception e) {
                Log.e(TAG, "onStop: ", e);
            }
        }
    }

    public void setSyncRequestPending(boolean syncRequestPending) {
        this.syncRequestPending = syncRequestPending;
    }

    public void signOut() {
        synchronized (SyncManager.class) {
            // Only the shared reference is dropped; bindings and scheduled jobs stay as they are,
            // and the next getInstance builds a new manager for the activity it is given.
            instance = null;
        }
    }

    public void startSync() {

        if (!PlatformUtils.isOnline(activity)) {
            Toast.makeText(activity, activity.getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        if (useJobScheduler()) {
            setSyncRequestPending(false);
            scheduleSyncJob();
        }
        else if (syncService == null) {
            setSyncRequestPending(true);
        }
        else {
            setSyncRequestPending(false);
            syncService.startSync();
        }
    }

    public void waitUntilFinished() {
        // Does nothing on the job path; on the service path it blocks in
        // SyncService.waitUntilFinished and needs a bound service.
        if (!useJobScheduler()) {
            syncService.waitUntilFinished();
        }
    }

}

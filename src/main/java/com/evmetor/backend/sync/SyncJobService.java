/*
 * Runs synchronisation as a JobScheduler job on a thread created together with the service. When
 * the Synchroniser completes, its override reports the job finished and then starts indexing
 * through IndexManager. onStopJob kills the Synchroniser and interrupts its thread.
 */
package com.evmetor.backend.sync;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.internal_sdk.RequestsFactoryEx;

@TargetApi(21)
public class SyncJobService extends JobService {

    public static final int SYNC_JOB_SCHEDULER_ID = 1729;
    public static final JobInfo syncJobInfo;

    public static final String TAG = SyncJobService.class.getName();

    public final Synchroniser synchroniser;
    /**
     * A Thread can be started only once, so each SyncJobService instance runs at most one sync.
     */
    public final Thread syncThread;


    public SyncJobService() {

        RequestsFactoryEx requestFactoryEx = EvmetorApplication.getRequestsFactoryEx();

        synchroniser = new Synchroniser(requestFactoryEx, this) {
            @Override
            public void completeSynchronisation(Context context) {
                // jobFinished is called before indexing starts, so the sync job is reported done
                // whatever happens when the index work is started.
                jobFinished(jobParameters, false);

                indexManager = IndexManager.getInstance();
                indexManager.startIndexing(context);
            }
        };

        syncThread = new Thread(synchroniser);
    }

    public JobParameters jobParameters;
    public IndexManager indexManager;

    @Override
    public boolean onStartJob(JobParameters params) {
        jobParameters = params;

        syncThread.start();

        return true;
    }


    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "Sync cancellation requested. ");

        synchroniser.kill();
        syncThread.interrupt();

        return false;
    }

    static {
        syncJobInfo = new JobInfo.Builder(SYNC_JOB_SCHEDULER_ID,
                    new ComponentName("com.evmetor", SyncJobService.class.getName()))
                .setMinimumLatency(0)
                .setBackoffCriteria(SYNC_JOB_SCHEDULER_ID, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setRequiresCharging(false)
                .build();
    }

}

/*
 * Runs indexing as a JobScheduler job. onStartJob stores the parameters and starts the Indexer,
 * whose completeIndexing override reports the job finished without asking for a reschedule.
 * onStopJob cancels the running update, blocks until it ends, and also declines a reschedule.
 */
package com.evmetor.backend.sync;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

@TargetApi(21)
public class IndexJobService extends JobService {

    /**
     * Built once in the static block; IndexManager schedules this job and cancels it by its id.
     */
    public static final JobInfo indexJobInfo;

    public final Indexer indexer = new Indexer(this) {
        @Override
        public void completeIndexing(Context context) {
            jobFinished(jobParameters, false);
        }
    };

    public JobParameters jobParameters;

    @Override
    public boolean onStartJob(JobParameters params) {
        jobParameters = params;

        indexer.doIndex();

        // true keeps the job alive after this method returns, because the work continues on the
        // Indexer's own thread until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        indexer.cancelIndexing();
        indexer.waitUntilIndexingFinished();

        return false;
    }

    static {
        JobInfo.Builder builder = new JobInfo.Builder(9271,
                new ComponentName("com.evmetor", IndexJobService.class.getName()));
        builder.setMinimumLatency(0);
        builder.setBackoffCriteria(1729, JobInfo.BACKOFF_POLICY_EXPONENTIAL);

        indexJobInfo = builder.build();
    }
}

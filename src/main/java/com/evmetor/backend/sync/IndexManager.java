/*
 * Chooses how indexing runs: through JobScheduler with IndexJobService when useJobScheduler is
 * true, and otherwise by starting or stopping IndexService directly. startIndexing and
 * cancelIndexing are the entry points. Scheduling checks connectivity first and, when offline,
 * shows a toast on the main thread instead of scheduling.
 */
package com.evmetor.backend.sync;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.evmetor.R;
import com.evmetor.backend.SyncServiceBroadcaster;
import com.evmetor.util.PlatformUtils;

import unnamed.JobSchedulerAware;

public final class IndexManager extends JobSchedulerAware {

    public static final String TAG = IndexManager.class.getName();

    public static IndexManager instance;

    public IndexManager() {
        if (useJobScheduler()) {
            Log.d(TAG, "using IndexJobService");
        }
        else {
            Log.d(TAG, "using IndexService");
        }
    }

    /**
     * Creates a fresh IndexManager on every call and stores it in instance, so separate callers
     * share no state through it.
     */
    public static final IndexManager getInstance() {
        instance = new IndexManager();
        return instance;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public final void scheduleIndexJob(final Context context) {
        if (!PlatformUtils.isOnline(context)) {
            // Posted to the main looper so that the toast can be shown even when this method is
            // called from a background thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        int result = ( (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(IndexJobService.indexJobInfo);
        // A failed schedule is only logged; the caller gets no signal.
        if (result != JobScheduler.RESULT_SUCCESS) {
            Log.e(TAG, "IndexJobService failed with " + String.valueOf(result));
        }
    }

    public void cancelIndexing(Context context) {
        Log.d(TAG, "cancelIndexing() ");

        // Only the job path sends a cancellation broadcast; the service path just stops
        // IndexService.
        if (useJobScheduler()) {
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(IndexJobService.indexJobInfo.getId());
            (new SyncServiceBroadcaster(context)).broadcastCancellation();
        }
        else {
            context.stopService(new Intent(context, IndexService.class));
        }
    }

    public void startIndexing(Context context) {
        if (useJobScheduler()) {
            scheduleIndexJob(context);
        }
        else {
            context.startService(new Intent(context, IndexService.class));
        }
    }
}

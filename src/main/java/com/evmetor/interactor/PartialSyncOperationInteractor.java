/*
 * Runs an operation in two stages. First a local database step runs on localExecutor and its
 * outcome is posted to the callback through mainHandler; then a remote sync step is queued on
 * remoteExecutor with the same params and result. The caller hears only about the local step. The
 * remote step runs only while online, is attempted once here, and its failures are logged and
 * dropped. By default local steps run one at a time on AsyncTask's serial executor, and the remote
 * steps of every instance share one static single-thread pool.
 */
package com.evmetor.interactor;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.util.PlatformUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class PartialSyncOperationInteractor<Params, ResultType> {

    public interface Callback<ResultType> {
        void onSuccess(ResultType result);

        void onFailure(Exception e);
    }

    public static final String TAG = PartialSyncOperationInteractor.class.getSimpleName();
    /**
     * Shared by every instance built with the short constructor: one thread over an unbounded
     * queue, so remote syncs run one after another in submission order.
     */
    public static Executor defaultExecutor = new ThreadPoolExecutor(1, 1, 120, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public final Context context;
    public final RequestsFactoryEx requestFactory;
    public final Executor localExecutor;
    public final Executor remoteExecutor;

    public final Handler mainHandler;

    // ------- LIFECYCLE -------

    public PartialSyncOperationInteractor(Context context, RequestsFactoryEx requestsFactory) {
        this(context, requestsFactory, AsyncTask.SERIAL_EXECUTOR, defaultExecutor, new Handler(Looper.getMainLooper()));
    }

    public PartialSyncOperationInteractor(Context context, RequestsFactoryEx requestsFactory, Executor localExecutor, Executor remoteExecutor, Handler handler) {
        // Only the application context is kept, so queued jobs do not hold on to the Context the
        // caller passed in.
        this.context = context.getApplicationContext();
        this.requestFactory = requestsFactory;
        this.localExecutor = localExecutor;
        this.remoteExecutor = remoteExecutor;
        this.mainHandler = handler;
    }


    // ------- PUBLIC API -------

    public final void execute(final Params params) {
        execute(params, null);
    }

    /**
     * A null callback is allowed; the local step still runs and the remote step is still
     * scheduled.
     */
    public final void execute(final Params params, final Callback<ResultType> callback) {
        localExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResultType object = executeSync(params);
                    // Success is posted as soon as the remote step is queued, not after it
                    // finishes.
                    deliverSuccess(object, callback);

                } catch (Exception e) {
                    Log.e(TAG, "Local database operation failed", e);
                    deliverFailure(e, callback);
                }
            }
        });
    }

    public abstract ResultType onLocalDbOperation(Params params) throws Exception;

    /**
     * Receives the local step's result. Anything it throws is caught and logged in
     * scheduleRemoteSync and never reaches the callback.
     */
    public abstract void onRemoteSyncOperation(Params params, ResultType result) throws Throwable;

    public final void deliverFailure(final Exception exception, final Callback<ResultType> callback) {
        // With a null handler nothing is delivered, although the work itself has already run.
        if (mainHandler == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }
        });
    }

    public final void deliverSuccess(final ResultType result, final Callback<ResultType> callback) {
        if (mainHandler == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    public final Context getContext() {
        return context;
    }

    public final RequestsFactoryEx getRequestFactory() {
        return requestFactory;
    }

    /**
     * Runs the local step on the calling thread and queues the remote step only if the local step
     * returned. An exception skips the remote step and propagates to the caller.
     */
    public final ResultType executeSync(final Params params) throws Exception {
        ResultType result = onLocalDbOperation(params);

        Log.i(TAG, "Local database operation done. Result: " + result);
        scheduleRemoteSync(params, result);

        return result;
    }

    public final void scheduleRemoteSync(final Params params, final ResultType result) {
        remoteExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // When offline the remote step is skipped, and this class does not queue it again.
                if (PlatformUtils.isOnline(context)) {
                    try {
                        onRemoteSyncOperation(params, result);

                    } catch (Throwable e) {
                        Log.w(TAG, "Remote server operation could not be done", e);
                    }
                }
            }
        });
    }
}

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

public abstract class SyncOperationInteractor<Params, ResultType> extends Interactor<Params, ResultType> {

    /**
     * One thread with an unbounded queue: remote operations run one at a time in submission order
     * and are never rejected for capacity. The field is static and shared by every instance and by
     * ReadPositionsUpdateInteractor.
     */
    public static Executor backgroundExecutor =
            new ThreadPoolExecutor(1, 1, 120, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public final Executor remoteExecutor;

    public final RequestsFactoryEx requestsFactory;

    public SyncOperationInteractor(Context context, RequestsFactoryEx requestsFactory) {
        // Defaults: local operations on AsyncTask.SERIAL_EXECUTOR, remote ones on the shared
        // backgroundExecutor, callbacks on the main thread.
        this(context,
             requestsFactory,
             AsyncTask.SERIAL_EXECUTOR /* using a serial executor to ensure operations order*/,
             backgroundExecutor,
             new Handler(Looper.getMainLooper()));
    }

    public SyncOperationInteractor(Context context,
                                   RequestsFactoryEx requestsFactory,
                                   Executor localExecutor,
                                   Executor remoteExecutor,
                                   Handler callbackHandler) {
        super(context, localExecutor, callbackHandler);

        this.requestsFactory = requestsFactory;
        this.remoteExecutor = remoteExecutor;
    }

    /**
     * Method to perform internally by an extended class which perform a local database operation.
     *
     * @param params of the operation
     * @return a result of the operation
     * @throws Exception if the operation could not be done.
     */
    public abstract ResultType onLocalDbOperation(Params params) throws Exception;

    /**
     * Method to perform internally by an extended class which perform a remote server operation.
     *
     * @param params of the local database operation
     * @param result of the local database operation as input parameter to perform a remote operation
     */
    public abstract void onRemoteSyncOperation(Params params, ResultType result) throws Throwable;

    /**
     * When offline the remote step is skipped and not retried here. Its errors are logged and
     * never reach the caller.
     */
    public final void queueRemoteSync(final Params params, final ResultType result) {
        remoteExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (PlatformUtils.isOnline(getContext()))
                {
                    try {
                        onRemoteSyncOperation(params, result);
                    } catch (Throwable throwable) {
                        Log.w(TAG, "Remote server operation could not be done", throwable);
                    }
                }
            }
        });
    }

    @Override
    public final ResultType doExecuteBlocking(Params params) throws Exception {
        // If the local operation throws, no remote sync is queued. The remote step is queued, not
        // awaited, so the returned result reflects only the local outcome.
        final ResultType result = onLocalDbOperation(params);

        Log.i(TAG, "Local database operation done. Result: " + result);

        queueRemoteSync(params, result);

        return result;
    }

    public final RequestsFactoryEx getRequestFactory() {
        return requestsFactory;
    }
}

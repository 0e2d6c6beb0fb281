/*
 * Runs a blocking interactor operation on an executor, with a shared cancel flag checked both
 * before and after the work. executeCancellable replaces both execute overloads, which throw.
 * Results and exceptions go through doUICallbackOperation, while cancellation is reported by
 * posting onCancelled to the handler. The flag is reset after every run.
 */
package com.evmetor.interactor;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CancellableInteractor<Params, ResultType> extends Interactor<Params, ResultType> {

    public static final String TAG = CancellableInteractor.class.getSimpleName();

    /**
     * These keep the executor and handler handed to the parent constructor, for use by
     * executeCancellable and postCancelled.
     */
    public final Executor executor2;
    public final Handler handler2;

    public AtomicBoolean cancelled;

    public CancellableInteractor(Context context) {
        // By default runs are queued one at a time on AsyncTask's serial executor, and
        // cancellation is posted to the main thread.
        this(context, AsyncTask.SERIAL_EXECUTOR, new Handler(Looper.getMainLooper()));
    }

    public CancellableInteractor(Context context, Executor executor, Handler handler) {
        super(context, executor, handler);
        this.executor2 = executor;
        this.handler2 = handler;
        cancelled = new AtomicBoolean(false);
    }

    public final void postCancelled(final Callback<ResultType> callback) {
        // Without a handler, a cancelled run ends silently.
        if(handler2 == null)
            return;

        handler2.post(new Runnable() {
                          @Override
                          public void run() {
                              if(callback != null)
                                callback.onCancelled();
                          }
                      }
        );
    }

    public void cancel() {
        this.cancelled.set(true);
    }

    @Override
    public void execute(Params params) {
        throw new UnsupportedOperationException("Use executeCancellable() when using CancellableInteractor");
    }

    @Override
    public void execute(Params params, Interactor.Callback<ResultType> callback) {
        throw new UnsupportedOperationException("Use executeCancellable() when using CancellableInteractor");
    }

    /**
     * Schedules one run. A flag set before the run starts skips the work entirely. A flag set
     * while executeBlocking runs lets the work finish but discards its result and posts
     * onCancelled instead.
     */
    public final void executeCancellable(final Params params, final Callback<ResultType> callback) {
        executor2.execute(new Runnable() {
            @Override
            public void run() {
                try {
                        if(cancelled.get()) {
                            postCancelled(callback);
                        } else {
                            final ResultType result = executeBlocking(params);

                            if(!cancelled.get()) {
                                doUICallbackOperation(result, callback);
                            } else {
                                postCancelled(callback);
                            }
                        }
                } catch (Exception e) {
                    // Any exception, including one from executeBlocking, is passed on as the
                    // failure result instead of a cancellation.
                    Log.e(TAG, "Local database operation failed", e);
                    doUICallbackOperation(e, callback);
                } finally {
                    // Reset whatever the outcome. For example, with two runs queued and cancel()
                    // called once, the first run to read the flag is cancelled and the second
                    // proceeds.
                    cancelled.set(false);
                }
            }
        });
    }


    public boolean isCancelled() {
        return this.cancelled.get();
    }

    public static interface Callback<ResultType> extends Interactor.Callback<ResultType> {
        void onCancelled();
    }

}

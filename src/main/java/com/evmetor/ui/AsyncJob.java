/*
 * Wraps an AsyncTask so that subclasses only supply the work and the handler for its result.
 */
package com.evmetor.ui;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * A job run off the main thread: doInBackground runs on an AsyncTask executor and its result is
 * handed to consumeResult on the main thread.
 */
public abstract class AsyncJob<T> {

    public abstract T doInBackground();

    public abstract void consumeResult(T result);

    /**
     * Each call builds a fresh AsyncTask, so one job can run more than once even though a single
     * AsyncTask executes only once. Call it from the main thread, as AsyncTask requires. The
     * returned task lets the caller cancel it.
     */
    public final AsyncTask<Void, Void, T> execute() {
        return createTask().execute();
    }

    public final void executeOnExecutor(Executor executor) {
        createTask().executeOnExecutor(executor);
    }

    private AsyncTask<Void, Void, T> createTask() {
        return new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) {
                return AsyncJob.this.doInBackground();
            }

            @Override
            protected void onPostExecute(T result) {
                // Not reached for a cancelled task, since AsyncTask calls onCancelled instead.
                consumeResult(result);
            }
        };
    }
}

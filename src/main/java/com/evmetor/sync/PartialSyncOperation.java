/*
 * Runs a sync step in two stages: the subclass's local database work on an AsyncTask background
 * thread, then, back on the main thread, an optional hook followed by the remote sync handed to a
 * single static single-thread executor. Because every instance shares that executor, remote syncs
 * run one at a time in the order they are queued.
 */
package com.evmetor.sync;

import android.content.Context;
import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class PartialSyncOperation {

	private static final String TAG = PartialSyncOperation.class.getSimpleName();
	private static Executor executor = new ThreadPoolExecutor(1, 1, 120,
			TimeUnit.SECONDS, new LinkedBlockingQueue());
	private final Context context;

	public PartialSyncOperation(Context context) {
		// Keeps the application context so that the operation does not hold on to an activity.
		this.context = context.getApplicationContext();
	}

	public abstract void doLocalDbOperation();

	public void doOnPostLocalDbOperation() {}

	public abstract void doRemoteSyncOperation();

	/**
	 * Executes this sync operation.
	 * First executes {@link PartialSyncOperation#doLocalDbOperation()} in a AsyncTask
	 * and then executes {@link PartialSyncOperation#doRemoteSyncOperation()}.
	 */
	public final void execute() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				doLocalDbOperation();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				doOnPostLocalDbOperation();
				runRemoteSync();
			}
		}.execute();
	}

	private void runRemoteSync() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				doRemoteSyncOperation();
			}
		});
	}
}

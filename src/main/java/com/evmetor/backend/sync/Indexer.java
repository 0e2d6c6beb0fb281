/*
 * Rebuilds the full-text-search table on a background thread and reports completion through the
 * abstract completeIndexing, which the job and service hosts implement to end themselves. The
 * indexing flag, guarded by this object's monitor, marks an update in progress, and updateFtsTable
 * notifies waiters when it clears the flag. cancelIndexing asks the current LibraryFtsTableUpdater
 * to stop.
 */
package com.evmetor.backend.sync;

import android.content.Context;
import android.util.Log;

import com.evmetor.sync.LibraryFtsTableUpdater;
import com.newrelic.agent.android.NewRelic;

public abstract class Indexer {

    public static final String TAG = Indexer.class.getName();

    public final Context context;
    public LibraryFtsTableUpdater updater;

    public boolean indexing = false;

    public Indexer(Context context) {
        this.context = context;
    }

    public abstract void completeIndexing(Context context);


    public void doIndex() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // When a second doIndex arrives while an update is running, it cancels that update
                // and waits for it to finish before starting its own.
                if (indexing) {
                    Log.e(TAG, "Already Indexing");
                    cancelIndexing();
                    waitUntilIndexingFinished();
                }

                updateFtsTable();

                completeIndexing(context);
            }
        }).start();
    }

    public void cancelIndexing() {
        // A local copy, so the null check and the cancel use the same reference even if
        // updateFtsTable replaces the field in between.
        LibraryFtsTableUpdater updater = this.updater;
        if (updater != null) {
            updater.cancel();
        }
    }

    public final void updateFtsTable() {
        try {
            synchronized (this) {
                indexing = true;
            }

            updater = new LibraryFtsTableUpdater(context);
            updater.updateAllDocuments();
        } catch (Throwable e) {
            NewRelic.recordHandledException(new RuntimeException(e));
            Log.e(TAG, "Error updating FTS table", e);
        } finally {
            synchronized (this) {
                indexing = false;
                notify();
            }
        }
    }

    public synchronized void waitUntilIndexingFinished() {
        while (indexing) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                // do nothing
            }
        }
    }
}

/*
 * Starts a one-shot background fetch of recently read documents through
 * GroupRecentlyReadSyncRequest, which writes the results through a DatabaseUpdater. The job runs
 * on SyncOperationInteractor's shared single-thread backgroundExecutor, so it waits behind other
 * interactors' remote sync work. Any Throwable is logged as a warning and swallowed, and the job
 * returns no result, so the caller never learns whether the fetch succeeded.
 */
package com.evmetor.interactor;

import android.content.Context;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.sync.GroupRecentlyReadSyncRequest;
import com.evmetor.ui.AsyncJob;

/**
 * Interactor to fetch recently read documents and save them into local database.
 */
public class ReadPositionsUpdateInteractor {

    public final Context context;

    public ReadPositionsUpdateInteractor(Context context) {
        this.context = context;
    }

    public final void execute() {
        new AsyncJob<Void>() {

            @Override
            public Void doInBackground() {
                try {
                    new GroupRecentlyReadSyncRequest(EvmetorApplication.getRequestsFactoryEx(),
                            new DatabaseUpdater(ReadPositionsUpdateInteractor.this.context), 0L, "0").sync();
                } catch (Throwable e) {
                    Log.w(ReadPositionsUpdateInteractor.class.getSimpleName(), "Could not updateOnFeedRefresh recently read");
                }

                return null;
            }

            @Override
            public void consumeResult(Void result) {
                // ignored
            }

        }.executeOnExecutor(SyncOperationInteractor.backgroundExecutor);
    }
}

/*
 * Inserts a recent search row, built by DatabaseUpdater.createRecentSearchContentValues, and
 * returns the inserted URI. No request factory is passed because there is no server step:
 * onRemoteSyncOperation is empty. The base class still queues it after the insert.
 */
package com.evmetor.interactor;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.RecentSearch;

import java.util.concurrent.Executor;

public class RecentSearchInsertInteractor extends SyncOperationInteractor<RecentSearch, Uri> {

    public RecentSearchInsertInteractor(Context context) {
        super(context, null);
    }

    public RecentSearchInsertInteractor(Context context, Executor backgroundExecutor, Handler callbackHandler) {
        // The same executor serves as both local and remote executor, so both steps share one
        // queue.
        super(context, null, backgroundExecutor, backgroundExecutor, callbackHandler);
    }

    @Override
    public Uri onLocalDbOperation(RecentSearch search) throws Exception {
        final ContentValues cv = new DatabaseUpdater(getContext()).createRecentSearchContentValues(search);
        return getContext().getContentResolver().insert(EvmetorContentProvider.RECENT_SEARCHES_CONTENT_URI, cv);
    }

    @Override
    public void onRemoteSyncOperation(RecentSearch search, Uri result) throws Throwable {
    }
}

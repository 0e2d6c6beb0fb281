/*
 * Exposes the recent searches list as a Cursor through a loader. createLoader wraps a fresh
 * CursorProvider in a CursorProviderLoader. The provider queries RECENT_SEARCHES_CONTENT_URI for
 * all columns with no filter.
 */
package com.evmetor.interactor;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.evmetor.content.CursorProviderLoader;
import com.evmetor.content.cursorProvider.CursorProvider;
import com.evmetor.database.EvmetorContentProvider;

public class RecentSearchesObserverInteractor extends LoaderObserverInteractor<Void, Cursor> {

    public RecentSearchesObserverInteractor(Context context, LoaderManager loaderManager, int loaderId) {
        super(context, loaderManager, loaderId);
    }

    @NonNull
    public final CursorProvider createCursorProvider() {
        return new CursorProvider() {
            @Override
            public Cursor get(Context context) {
                // The query goes through the interactor's own context, not the context argument.
                // The sort string carries a LIMIT clause, so a SQL-backed provider returns rows
                // newest first, capped at ten.
                return RecentSearchesObserverInteractor.this.getContext().getContentResolver().query(
                        EvmetorContentProvider.RECENT_SEARCHES_CONTENT_URI,
                        null,
                        null,
                        null,
                        "date DESC LIMIT 10");
            }
        };
    }

    @Override
    public Loader<Cursor> createLoader(int id, Bundle args, Void params) {
        // Each call builds a new provider, so a recreated loader does not share state with an
        // earlier one.
        final CursorProvider provider = createCursorProvider();
        return new CursorProviderLoader(getContext(), provider);
    }
}

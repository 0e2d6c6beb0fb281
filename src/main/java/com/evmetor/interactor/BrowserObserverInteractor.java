/*
 * Drives a library browser for one BrowserMode at a time by loading documents, folders, groups and
 * a title through four loader-backed interactors and forwarding each result to a single Callback.
 * loadAll first pushes the mode's static options and a loading signal to the callback, then starts
 * every loader. Each cursor callback sets its loaded flag and calls notifyIfAllLoaded. onInit uses
 * init on the loaders and onRestart uses restart, so a restart replaces the previous providers,
 * and stop stops all four.
 */
package com.evmetor.interactor;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.evmetor.content.CursorProviderLoader;
import com.evmetor.content.DataProvider;
import com.evmetor.content.cursorProvider.CursorProvider;
import com.evmetor.content.cursorProvider.DataProviderLoader;
import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.content.cursorProvider.SqlQueryCursorProvider;
import com.evmetor.content.cursorProvider.documents.sort_order.SortOrderPersistor;
import com.evmetor.ui.library_navigation.adapter.DocumentsAdapter;
import com.evmetor.ui.library_navigation.adapter.FoldersAdapter;
import com.evmetor.ui.library_navigation.adapter.GroupsAdapter;
import com.evmetor.ui.library_navigation.browserMode.BrowserMode;

public class BrowserObserverInteractor extends ObserverInteractor<BrowserMode, BrowserObserverInteractor.Callback> {

    public static final String TAG = BrowserObserverInteractor.class.getSimpleName();

    /**
     * Each loader interactor is built with its own id (93120 to 93123), so the shared
     * LoaderManager keeps the four loads apart.
     */
    public final LoaderObserverInteractor<CursorProvider, Cursor> documentsLoader;
    public final LoaderObserverInteractor<CursorProvider, Cursor> foldersLoader;
    public final LoaderObserverInteractor<CursorProvider, Cursor> groupsLoader;
    public final LoaderObserverInteractor<DataProvider<String>, String> titleLoader;
    public final SortOrderPersistor sortOrderPersistor;

    public final Context context;

    /**
     * Each flag is cleared when its load starts and set once its cursor arrives; notifyIfAllLoaded
     * reads all three.
     */
    public boolean documentsLoaded;
    public boolean foldersLoaded;
    public boolean groupsLoaded;
    /**
     * Set by loadAll from the mode. loadAll must run before any loader callback, because
     * notifyIfAllLoaded reads its length.
     */
    public int[] staticOptions;

    public BrowserObserverInteractor(final Context context, LoaderManager loaderManager) {
        this.context = context;
        // The persisted sort order is read from the default shared preferences each time documents
        // are loaded.
        this.sortOrderPersistor = new SortOrderPersistor(PreferenceManager.getDefaultSharedPreferences(context));
        // Documents, folders and groups share the same loader shape: a CursorProviderLoader built
        // from whatever provider is passed to init or restart.
        this.documentsLoader = new LoaderObserverInteractor<CursorProvider, Cursor>(context, loaderManager, 93120) {
            @Override
            public Loader<Cursor> createLoader(int id, Bundle args, CursorProvider cursorProvider) {
                return new CursorProviderLoader(context, cursorProvider);
            }
        };
        this.documentsLoader.setCallback(new DocumentsLoadCallback());
        this.foldersLoader = new LoaderObserverInteractor<CursorProvider, Cursor>(context, loaderManager, 93121) {
            @Override
            public Loader<Cursor> createLoader(int id, Bundle args, CursorProvider cursorProvider) {
                return new CursorProviderLoader(context, cursorProvider);
            }
        };
        this.foldersLoader.setCallback(new FoldersLoadCallback());
        this.groupsLoader = new LoaderObserverInteractor<CursorProvider, Cursor>(context, loaderManager, 93122) {
            @Override
            public Loader<Cursor> createLoader(int id, Bundle args, CursorProvider cursorProvider) {
                return new CursorProviderLoader(context, cursorProvider);
            }
        };
        this.groupsLoader.setCallback(new GroupsLoadCallback());
        // The title loader wraps a DataProvider<String> instead of a cursor provider.
        this.titleLoader = new LoaderObserverInteractor<DataProvider<String>, String>(context, loaderManager, 93123) {
            @Override
            public Loader<String> createLoader(int id, Bundle args, DataProvider<String> dataProvider) {
                return new DataProviderLoader<String>(context, dataProvider);
            }
        };
        this.titleLoader.setCallback(new TitleLoadCallback());

    }

    public static interface Callback extends ObserverCallback {
        void updateStaticOptions(int... options);

        void onLoadingListItems();

        void onDocumentsLoaded(Cursor cursor);

        void onFoldersLoaded(Cursor cursor);

        void onGroupsLoaded(Cursor cursor);

        void onTitleLoaded(String title);

        void onAllItemsLoaded();
    }

    @Override
    public void onInit(BrowserMode browserMode) {
        loadAll(browserMode, false);
    }

    @Override
    public void onRestart(BrowserMode browserMode) {
        loadAll(browserMode, true);
    }

    @Override
    public void stop() {
        documentsLoader.stop();
        foldersLoader.stop();
        groupsLoader.stop();
        titleLoader.stop();
    }

    /**
     * Completion fires at once when the mode has static options, and otherwise only when all three
     * cursor lists have arrived. For example, a mode with two static options reports completion at
     * the end of loadAll and again after each later cursor callback. A mode with none reports it
     * only after the last of documents, folders and groups finishes. The title never counts.
     */
    public final void notifyIfAllLoaded() {
        if(staticOptions.length > 0 || documentsLoaded && foldersLoaded && groupsLoaded) {
            getCallback().onAllItemsLoaded();
        }
    }

    /**
     * Clearing the flags happens inside each loadX, so the closing notifyIfAllLoaded call mainly
     * serves modes with static options.
     */
    public final void loadAll(BrowserMode newMode, boolean restart) {
        staticOptions = newMode.obtainStaticOptions();
        Log.d(TAG, "Updating " + staticOptions.length + " static options");
        getCallback().updateStaticOptions(staticOptions);
        getCallback().onLoadingListItems();
        loadDocuments(newMode, restart);
        loadFolders(newMode, restart);
        loadGroups(newMode, restart);
        loadTitle(newMode, restart);

        notifyIfAllLoaded();
    }

    public CursorProvider getDocumentsCursorProvider(){
       return documentsLoader.getParams();
    }

    public final void loadDocuments(BrowserMode newMode, boolean restart) {
        documentsLoaded = false;
        getCallback().onLoadingListItems();

        // For mode codes 5 and 6 the persisted sort order is ignored. init passes null, and
        // restart reuses the sort order of the provider documentsLoader currently holds, which
        // must be a SqlQueryCursorProvider or the cast fails. Every other code uses the persisted
        // order in both cases.
        SortOrder sortOrder = sortOrderPersistor.loadSelectedSortOrder();
        if (!restart) {
            CursorProvider documentsCursorProvider = newMode.obtainDocumentsCursorProvider(
                    newMode.getCode() == 6
                        || newMode.getCode() == 5 ? null : sortOrder);
            // The projection is set before the provider reaches the loader, so the cursor carries
            // the columns DocumentsAdapter reads.
            documentsCursorProvider.setProjection(DocumentsAdapter.DOCUMENTS_PROJECTION);
            documentsLoader.init(documentsCursorProvider);
        } else {
            CursorProvider documentsCursorProvider = newMode.obtainDocumentsCursorProvider(
                    newMode.getCode() == 6
                            || newMode.getCode() == 5 ? ((SqlQueryCursorProvider)getDocumentsCursorProvider()).getSortOrder() : sortOrder);
            documentsCursorProvider.setProjection(DocumentsAdapter.DOCUMENTS_PROJECTION);
            documentsLoader.restart(documentsCursorProvider);
        }

    }

    public final void loadFolders(BrowserMode newMode, boolean restart) {
        foldersLoaded = false;
        getCallback().onLoadingListItems();

        CursorProvider foldersCursorProvider = newMode.obtainFoldersCursorProvider();
        // Folder and group providers take no sort order; only their projection is set before init
        // or restart.
        foldersCursorProvider.setProjection(FoldersAdapter.FOLDERS_PROJECTION);
        if (!restart) {
            foldersLoader.init(foldersCursorProvider);
        } else {
            foldersLoader.restart(foldersCursorProvider);
        }
    }

    public final void loadGroups(BrowserMode newMode, boolean restart) {
        groupsLoaded = false;
        getCallback().onLoadingListItems();

        CursorProvider groupsCursorProvider = newMode.obtainGroupsCursorProvider();
        groupsCursorProvider.setProjection(GroupsAdapter.GROUPS_PROJECTION);
        if (!restart) {
            groupsLoader.init(groupsCursorProvider);
        } else {
            groupsLoader.restart(groupsCursorProvider);
        }
    }

    public final void loadTitle(BrowserMode newMode, boolean restart) {
        // The title load leaves the loaded flags alone and sends no loading signal, so it cannot
        // hold back or trigger completion.
        DataProvider<String> titleProvider = newMode.obtainTitleProvider(context);
        if(!restart) {
            titleLoader.init(titleProvider);
        } else {
            titleLoader.restart(titleProvider);
        }
    }

    public class DocumentsLoadCallback implements LoaderObserverInteractor.Callback<Cursor> {

        @Override
        public void onLoadFinished(int loaderId, Cursor cursor) {
            // The cursor is dereferenced here, so a delivered result is expected to be non-null.
            Log.d(TAG, cursor.getCount() + " documents loaded");
            getCallback().onDocumentsLoaded(cursor);
            documentsLoaded = true;
            notifyIfAllLoaded();
        }

        /**
         * Nothing happens, so documentsLoaded stays false and completion keeps waiting unless the
         * mode has static options.
         */
        @Override
        public void onNoResult() {
        }

        @Override
        public void onLoadReset(int loaderId) {
            // A reset hands null to the UI so it drops the old cursor; the loaded flag is left
            // unchanged.
            getCallback().onDocumentsLoaded(null);
        }
    }

    public class FoldersLoadCallback implements LoaderObserverInteractor.Callback<Cursor> {

        @Override
        public void onLoadFinished(int loaderId, Cursor cursor) {

            Log.d(TAG, cursor.getCount() + " folders loaded");
            getCallback().onFoldersLoaded(cursor);
            foldersLoaded = true;
            notifyIfAllLoaded();
        }

        @Override
        public void onNoResult() {
        }

        @Override
        public void onLoadReset(int loaderId) {
            getCallback().onFoldersLoaded(null);
        }
    }

    public class GroupsLoadCallback implements LoaderObserverInteractor.Callback<Cursor> {

        @Override
        public void onLoadFinished(int loaderId, Cursor cursor) {
            Log.d(TAG, cursor.getCount() + " groups loaded");
            getCallback().onGroupsLoaded(cursor);
            groupsLoaded = true;
            notifyIfAllLoaded();
        }

        @Override
        public void onNoResult() {
        }

        @Override
        public void onLoadReset(int loaderId) {
            getCallback().onGroupsLoaded(null);
        }
    }

    /**
     * The title result is forwarded only and does not take part in the completion check.
     */
    public class TitleLoadCallback implements LoaderObserverInteractor.Callback<String> {

        @Override
        public void onLoadFinished(int loaderId, String title) {
            Log.d(TAG, "Title loaded: " + title);
            getCallback().onTitleLoaded(title);
        }

        @Override
        public void onNoResult() {
        }

        @Override
        public void onLoadReset(int loaderId) {
        }
    }

}

/*
 * Drives a document list for one BrowserMode, whose LibraryContext fixes the group and folder
 * being shown. run() starts a BrowserObserverInteractor, whose callbacks land on this object and
 * are passed straight to the view. When the context has a local group id, a
 * GroupObserverInteractor also loads the Group, which gates folder creation. Document and folder
 * operations are delegated to two inner presenters, and navigation goes to the listener. The class
 * also publishes launcher shortcuts: recently used folders once a group other than "0" loads, and
 * the current folder one second after a mode-3 title arrives.
 */
package com.evmetor.ui.library_navigation.document_list;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.loader.app.LoaderManager;

import com.evmetor.BuildConfig;
import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.content.ProfileLoader;
import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.content.cursorProvider.SqlQueryCursorProvider;
import com.evmetor.content.cursorProvider.documents.sort_order.SortOrderPersistor;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.events.EventsLogger;
import com.evmetor.interactor.BrowserObserverInteractor;
import com.evmetor.interactor.DocumentRemoveFromFolderInteractor;
import com.evmetor.interactor.GroupObserverInteractor;
import com.evmetor.interactor.EvmetorFileDownloaderInteractor;
import com.evmetor.interactor.ReadPositionsUpdateInteractor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentX;
import com.evmetor.sdk.model.Group;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.document_operations.DocumentOperationsPresenter;
import com.evmetor.ui.document_operations.DocumentOperationsPresenterImpl;
import com.evmetor.ui.library_navigation.browserMode.BrowserMode;
import com.evmetor.ui.library_navigation.browserMode.LibraryContext;
import com.evmetor.ui.library_navigation.folder_operations.FolderOperationsPresenter;
import com.evmetor.ui.library_navigation.folder_operations.FolderOperationsPresenterImpl;
import com.evmetor.util.CursorUtils;
import com.evmetor.util.PlatformUtils;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as both the browser-observer callback and the download callback, so loaded data
 * and download results come back into this same instance.
 */
@Instrumented
public class DocumentListPresenterImpl implements DocumentListPresenter, FolderOperationsPresenter, BrowserObserverInteractor.Callback, EvmetorFileDownloaderInteractor.OnFileDownloadCallback {

    private final static String TAG = DocumentListPresenterImpl.class.getSimpleName();

    private final Context context;
    private final DocumentsListView view;
    private final DocumentOperationsPresenter documentOperationsPresenter;
    private final FolderOperationsPresenter folderOperationsPresenter;
    private final EvmetorFileDownloaderInteractor fileDownloader;
    private final DocumentRemoveFromFolderInteractor removeFromFolderInteractor;
    private final ReadPositionsUpdateInteractor readPositionsUpdateInteractor;
    private final EventsLogger eventsLogger;
    private final BrowserObserverInteractor browserObserver;
    private final GroupObserverInteractor groupObserver;
    private final BrowserMode browserMode;
    private final SortOrderPersistor sortOrderPersistor;
    /**
     * Set through setDocumentListPresenterListener and dereferenced without a check by the
     * navigation handlers and the folder-created callback, so it must be set before any of those
     * can fire.
     */
    private DocumentListPresenterListener listener;
    /**
     * Null until the group observer delivers a result, and stays null when the context has no
     * local group id; while it is null, isNewFolderEnabled returns false.
     */
    private Group group;

    public DocumentListPresenterImpl(Context context, DocumentsListView view, LoaderManager loaderManager, RequestsFactoryEx requestsFactory, BrowserMode browserMode) {
        this.context = context;
        this.view = view;
        this.browserMode = browserMode;

        // The chosen sort order is kept in the default shared preferences; setSortOrder writes it
        // there only when the browser mode allows it.
        sortOrderPersistor = new SortOrderPersistor(PreferenceManager.getDefaultSharedPreferences(context));

        fileDownloader = EvmetorApplication.getDownloader();
        eventsLogger = EvmetorApplication.getEventsLogger();

        // The trash-changed and deleted callbacks are overridden as no-ops, so those events cause
        // no action in this list presenter.
        documentOperationsPresenter = new DocumentOperationsPresenterImpl(context, view, requestsFactory) {
            @Override
            public void onDocumentTrashedChanged(boolean trashed) {
                // empty
            }

            @Override
            public void onDocumentDeleted() {
                // empty
            }
        };

        // On successful creation, shows the confirmation and then navigates straight into the new
        // folder through the listener.
        folderOperationsPresenter = new FolderOperationsPresenterImpl(context, browserMode, requestsFactory) {
            @Override
            public void onCreateFolderSuccessful(long localFolderId, BrowserMode browserMode) {
                view.showFolderCreated();
                listener.onFolderClicked(localFolderId, browserMode.getLibraryContext());
            }
        };

        browserObserver = new BrowserObserverInteractor(context, loaderManager);
        // The callback must be set before run() calls init, or the first load results would have
        // nowhere to go.
        browserObserver.setCallback(this);

        LibraryContext libraryContext = browserMode.getLibraryContext();
        Long localGroupId = libraryContext.localGroupId;
        // The group observer exists only when a local group id is present; otherwise the field is
        // null and run() skips it.
        if (localGroupId != null) {
            GroupObserverInteractor.CallbackAdapter callbackAdapter = new GroupObserverInteractor.CallbackAdapter() {
                @Override
                public void onLoadFinished(int id, Group group) {
                    DocumentListPresenterImpl.this.group = group;
                    // Only non-"0" groups on API 25+ get recent-folder shortcuts, and the shortcut
                    // task reruns every time the group load finishes.
                    if (!group.id.equals("0")) { // exclude the personal library
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                            createShortcutAsync(localGroupId, group);
                        }
                    }
                }
            };

            // The fixed number is the loader id under which this group load is registered with the
            // LoaderManager.
            groupObserver = new GroupObserverInteractor(context, loaderManager, 3793689);
            groupObserver.setCallback(callbackAdapter);
        } else {
            groupObserver = null;
        }

        removeFromFolderInteractor = new DocumentRemoveFromFolderInteractor(context, requestsFactory);
        readPositionsUpdateInteractor = new ReadPositionsUpdateInteractor(context);
    }

    /**
     * Besides setting the title, mode code 3 on API 25+ schedules a shortcut for the folder being
     * viewed, using the loaded title as its label.
     */
    @Override
    public void onTitleLoaded(String title) {
        view.setTitle(title);
        if (browserMode.getCode() == 3 && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)) {
            scheduleShortcutCreation(title);
        }
    }

    @Override
    public void onGroupsLoaded(Cursor cursor) {
        // noop
    }

    @Override
    public void onDocumentsLoaded(Cursor cursor) {
        view.setDocuments(cursor);
    }

    @Override
    public void onFoldersLoaded(Cursor cursor) {
        view.setFolders(cursor);
    }

    @Override
    public void onAllItemsLoaded() {
        view.showAllItemsLoaded();
    }

    @Override
    public void onLoadingListItems() {
        view.showLoadingListItems();
    }

    @Override
    public void onDocumentClicked(DocumentX document) {
        // Logs through the application-wide events logger, the same instance held in the
        // eventsLogger field.
        EvmetorApplication.getEventsLogger().logViewDocument(browserMode.getTrackingName());

        // Builds a content URI for the document's local row; for a local id of 42 this gives
        // DOCUMENTS_CONTENT_URI with "/42" appended, which the listener opens.
        long localId = Long.valueOf(document.getLocalId());
        Uri uri = ContentUris.withAppendedId(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, localId);
        listener.openDocument(uri);
    }

    @Override
    public void onDeleteDocument(long id) {
        documentOperationsPresenter.onDeleteDocument(id);
    }

    @Override
    public void onMarkAsReadDocument(long id) {
        documentOperationsPresenter.onMarkAsReadDocument(id);
        // The read and unread events are logged after the delegated call returns.
        eventsLogger.logDocumentMarkedAsRead();
    }

    @Override
    public void onUnfavouriteDocument(long id) {
        documentOperationsPresenter.onUnfavouriteDocument(id);
    }

    @Override
    public void onFavouriteDocument(long id) {
        documentOperationsPresenter.onFavouriteDocument(id);
    }

    @Override
    public void onMarkAsUnreadDocument(long id) {
        documentOperationsPresenter.onMarkAsUnreadDocument(id);
        eventsLogger.logDocumentMarkedAsUnread();
    }

    @Override
    public boolean isAddDocumentToEnabled(DocumentX document) {
        return documentOperationsPresenter.isAddDocumentToEnabled(document);
    }

    @Override
    public void onAddDocumentTo(long folderId, long groupId, int organize, LibraryContext libraryContext) {
        documentOperationsPresenter.onAddDocumentTo(folderId, groupId, organize, libraryContext);
    }

    @Override
    public boolean isDeleteDocumentEnabled(DocumentX document, Group group) {
        return documentOperationsPresenter.isDeleteDocumentEnabled(document, group);
    }

    @Override
    public boolean isMarkAsReadDocumentEnabled(DocumentX document, Group group) {
        return documentOperationsPresenter.isMarkAsReadDocumentEnabled(document, group);
    }

    @Override
    public boolean isMarkAsUnreadDocumentEnabled(DocumentX document, Group group) {
        return documentOperationsPresenter.isMarkAsUnreadDocumentEnabled(document, group);
    }

    @Override
    public boolean isFavoriteDocumentEnabled(DocumentX document) {
        return documentOperationsPresenter.isFavoriteDocumentEnabled(document);
    }

    @Override
    public boolean isUnfavoriteDocumentEnabled(DocumentX document) {
        return documentOperationsPresenter.isUnfavoriteDocumentEnabled(document);
    }

    @Override
    public boolean isEmailDocumentEnabled(DocumentX document) {
        return documentOperationsPresenter.isEmailDocumentEnabled(document);
    }

    @Override
    public boolean isShareDocumentEnabled(DocumentX document) {
        return documentOperationsPresenter.isShareDocumentEnabled(document);
    }

    @Override
    public boolean isTrashDocumentEnabled(DocumentX document, Group group) {
        return documentOperationsPresenter.isTrashDocumentEnabled(document, group);
    }

    @Override
    public boolean isRestoreDocumentEnabled(DocumentX document, Group group) {
        return documentOperationsPresenter.isRestoreDocumentEnabled(document, group);
    }

    @Override
    public void onTrashDocument(long id) {
        documentOperationsPresenter.onTrashDocument(id);
    }

    @Override
    public void onRestoreDocument(long id) {
        documentOperationsPresenter.onRestoreDocument(id);
    }

    @Override
    public void onEmailDocumentPDF(DocumentX document) {
        documentOperationsPresenter.onEmailDocumentPDF(document);
    }

    @Override
    public void onShareDocumentClicked(DocumentX document) {
        documentOperationsPresenter.onShareDocumentClicked(document);
    }

    @Override
    public void onAddDocumentToMyPublicationsConfirmed(long documentLocalId, boolean sync) {
        documentOperationsPresenter.onAddDocumentToMyPublicationsConfirmed(documentLocalId, sync);
    }

    @Override
    public void updateStaticOptions(int... options) {
        // empty
    }

    @Override
    public void onFolderClicked(long folderId) {
        eventsLogger.logViewFolder();
        listener.onFolderClicked(folderId, browserMode.getLibraryContext());
    }

    @Override
    public void onFolderDeleteClicked(long folderId) {
        // No confirmation happens here; the click goes straight to the folder delete request.
        deletedFolder(folderId);
    }

    @Override
    public void onOpenPdfInternallyClicked(DocumentFile documentFile) {
        eventsLogger.logOpenPDFInternally(PlatformUtils.getConnectionTypeString(context));
        listener.onOpenDocumentPdfInternallyFromDocumentList(documentFile);
    }

    @Override
    public void onOpenPdfExternallyClicked(DocumentFile documentFile) {
        eventsLogger.logOpenPDFExternally(PlatformUtils.getConnectionTypeString(context));
        listener.onOpenDocumentPdfExternally(documentFile);
    }

    @Override
    public void onRemoveDocumentFromFolder(DocumentX document) {
        eventsLogger.logDocumentRemovedFromFolder();
        removeFromFolder(document);
    }

    @Override
    public void onCreateDocumentClicked() {
        listener.onCreateDocumentManuallyClicked();
    }

    @Override
    public void onOpenSearchClicked() {
        eventsLogger.logEnterSearchTapped();
        listener.onSearchClicked(browserMode.getLibraryContext());
    }

    @Override
    public void onUp() {
        // The fragment tag for the current library context is passed, letting the listener
        // identify which list to leave.
        listener.onUp(DocumentsListFragment.getFragmentTag(browserMode.getLibraryContext()));
    }

    @Override
    public void onResume() {
        // Only mode code 7 refreshes read positions, and it does so on every resume.
        if (browserMode.getCode() == 7) {
            readPositionsUpdateInteractor.execute();
        }
    }

    @Override
    public void onPause() {
        // empty
    }

    @Override
    public void createNewFolder(String title, long parentLocalFolderId) {
        folderOperationsPresenter.createNewFolder(title, parentLocalFolderId);
    }

    @Override
    public void updatedFolder(String title, long localFolderId) {
        folderOperationsPresenter.updatedFolder(title, localFolderId);
    }

    @Override
    public void deletedFolder(long localFolderId) {
        folderOperationsPresenter.deletedFolder(localFolderId);
    }

    @Override
    public boolean isAddNewDocumentEnabled() {
        // Adding new documents is offered only in mode code 1.
        return browserMode.getCode() == 1;
    }

    @Override
    public boolean isNewFolderEnabled() {
        // Needs mode code 3 or 4, a loaded group, and a role other than FOLLOWER; for example,
        // mode 4 before the group has loaded gives false.
        int mode = browserMode.getCode();
        return ((mode == 3 || mode == 4) &&
                group != null && Group.Role.FOLLOWER != group.role);
    }

    @Override
    public boolean isRemoveDocumentFromFolderEnabled() {
        // Removing a document from a folder is offered only in mode code 3.
        return browserMode.getCode() == 3;
    }

    @Override
    public boolean isOpenSearchEnabled() {
        return browserMode.getCode() != 9;
    }

    @Override
    public boolean isSortByReadUnreadEnabled() {
        LibraryContext libraryContext = browserMode.getLibraryContext();
        // True only when the local group id is exactly 0. The null check comes first because
        // comparing a null Long with 0L would throw while unboxing.
        return libraryContext.localGroupId != null && 0L == libraryContext.localGroupId;
    }

    @Override
    public boolean isChangeSortOrderActive() {
        return browserMode.getCode() != 7;
    }

    @Override
    public void setSortOrder(SortOrder sortOrder) {
        // Casts the documents cursor provider to SqlQueryCursorProvider, so the observer must
        // supply that type or this throws ClassCastException.
        SqlQueryCursorProvider documentsCursorProvider = (SqlQueryCursorProvider) browserObserver.getDocumentsCursorProvider();
        documentsCursorProvider.setSortOrder(sortOrder);
        // The new order is applied to the provider in every mode, but saved to preferences only
        // when the mode allows it; an unsaved order is lost once the provider is rebuilt.
        if (browserMode.persistSortOrderChange()) {
            sortOrderPersistor.saveSelectedSortOrder(sortOrder);
        }
        // The loaders are restarted so the new order is queried again and delivered through
        // onDocumentsLoaded; the change is logged afterwards.
        browserObserver.restart(browserMode);
        eventsLogger.logDocumentListSortOrderChanged(sortOrder);
    }

    @Override
    public void onCancelDownloadFileRequested(DocumentFile documentFile) {
        // Downloads are keyed by the document's remote id, the same id passed to
        // downloadFileAsync.
        fileDownloader.cancelDownload(documentFile.getRemoteId());
    }

    @Override
    public SortOrder getActiveSortOrder() {
        // Reads the order from the live provider rather than from preferences, so it reflects
        // setSortOrder even when the change was not persisted.
        SqlQueryCursorProvider documentsCursorProvider = (SqlQueryCursorProvider) browserObserver.getDocumentsCursorProvider();
        return documentsCursorProvider.getSortOrder();
    }

    @Override
    public Group getGroup() {
        return group;
    }

    @Override
    public Long getLocalFolderId() {
        return browserMode.getLibraryContext().localFolderId;
    }

    @Override
    public Long getLocalGroupId() {
        return browserMode.getLibraryContext().localGroupId;
    }

    @Override
    public void setDocumentListPresenterListener(DocumentListPresenterListener listener) {
        this.listener = listener;
    }

    @Override
    public BrowserMode getBrowserMode() {
        return browserMode;
    }

    @Override
    public void run() {
        // The browser observer is started first, so document and folder loading does not wait on
        // the group.
        browserObserver.init(browserMode);

        if (groupObserver != null) {
            LibraryContext libraryContext = browserMode.getLibraryContext();
            // Safe to unbox here because groupObserver is created only when localGroupId is
            // non-null. The URI is GROUPS_CONTENT_URI with that local id appended.
            groupObserver.init(ContentUris.withAppendedId(EvmetorContentProvider.GROUPS_CONTENT_URI, libraryContext.localGroupId));
        }
    }

    @Override
    public void onStartDownloadFileRequested(DocumentFile documentFile) {
        eventsLogger.logDownloadPDF();
        // Passes this as the callback: a failure shows a toast, and success has no handling here
        // because the list is refreshed through its own loaders.
        fileDownloader.downloadFileAsync(documentFile.getRemoteId(), documentFile.getPhysicalFileName(), this);
    }

    private void removeFromFolder(DocumentX document) {
        LibraryContext libraryContext = browserMode.getLibraryContext();
        // Pairs the document's local id with the context's local folder id, so the current folder
        // is the one the document is removed from.
        DocumentRemoveFromFolderInteractor.Params params = new DocumentRemoveFromFolderInteractor.Params(document.getLocalId(), libraryContext.localFolderId);
        removeFromFolderInteractor.execute(params);
    }

    @Override
    public void onFileDownloadFailure(String remoteDocumentId) {
        Toast.makeText(context, R.string.error_file_download, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFileDownloaded(String remoteDocumentId) {

    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private void scheduleShortcutCreation(final String title) {
        final HandlerThread handlerThread = new HandlerThread("manageShortcut");
        handlerThread.start();

        final Handler handler = new Handler(handlerThread.getLooper());
        handler.postDelayed(() -> createShortcut(title, handlerThread), 1000);
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private void createShortcut(String title, HandlerThread handlerThread) {
        Activity activity = (Activity) context;
        ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);

        Profile profile = ProfileLoader.loadProfile(context.getContentResolver(), EvmetorContentProvider.PROFILE_ME_CONTENT_URI);
        // When no profile row loads, a fixed constant id is used in place of the profile id.
        String profileId = profile == null ? "00000000-0000-0000-0000-000000000000" : profile.id;

        DatabaseUpdater updater = new DatabaseUpdater(context);

        String remoteGroupId = updater.getGroupRemoteId(browserMode.getLibraryContext().localGroupId);
        String remoteFolderId = updater.getFolderRemoteId(browserMode.getLibraryContext().localFolderId);
        // If either remote id is missing, no shortcut is built, but the handler thread is still
        // quit so it does not linger.
        if (remoteFolderId == null || remoteGroupId == null) {
            handlerThread.quitSafely();
            return;
        }

        // The shortcut URI nests the remote group id and then the remote folder id under
        // FOLDERS_CONTENT_URI.
        Uri uri = EvmetorContentProvider.FOLDERS_CONTENT_URI
                .buildUpon()
                .appendPath(remoteGroupId)
                .appendPath(remoteFolderId)
                .build();

        Intent intent = buildFolderIntent(profileId, uri);   //here profile ID is expected

        // The id is "F_" followed by the profile id and then the remote folder id, the last path
        // segment. For profile "p1" and folder "f9" it is "F_p1f9". createShortcutAsync uses the
        // same scheme, so one folder gets the same id on both paths.
        String shortcutId = "F_" + profileId + uri.getLastPathSegment();
        intent.putExtra("shortcutId", shortcutId);

        ShortcutInfo pinShortcutInfo =
                new ShortcutInfo.Builder(activity, shortcutId)
                        .setShortLabel(title)
                        .setLongLabel(title)
                        .setIcon(Icon.createWithResource(activity, R.mipmap.ic_shortcut_folder))
                        .setIntent(intent)
                        .build();

        List<ShortcutInfo> shortcutInfos = new ArrayList<>();
        shortcutInfos.add(pinShortcutInfo);

        // setDynamicShortcuts replaces the whole dynamic set, so any recent-folder shortcuts
        // published earlier are dropped.
        shortcutManager.setDynamicShortcuts(shortcutInfos);

        handlerThread.quitSafely();

    }

    private Intent buildFolderIntent(String profileId, Uri uri) {
        // Targets ShortcutsActivity explicitly with a folder action, the folder URI as data and
        // the profile id as an extra. FLAG_ACTIVITY_CLEAR_TASK clears the existing task when the
        // shortcut launches.
        return new Intent("com.evmetor.FOLDER", uri)
                .setAction("com.evmetor.FOLDER")
                .setClassName("com.evmetor", "com.evmetor.ShortcutsActivity")
                .putExtra("com.evmetor.PROFILE.ID", profileId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private void createShortcutAsync(final long localGroupId, Group group) {
        AsyncTaskInstrumentation.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                long start = System.currentTimeMillis();

                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                List<ShortcutInfo> shortcutInfos = new ArrayList<>();


                Profile profile = ProfileLoader.loadProfile(context.getContentResolver(), EvmetorContentProvider.PROFILE_ME_CONTENT_URI);
                String profileId = profile == null ? "00000000-0000-0000-0000-000000000000" : profile.id;

                DatabaseUpdater updater = new DatabaseUpdater(context);
                // Requests the last-used folders of the group, at most 3 by the argument passed,
                // with one cursor per folder.
                List<Cursor> folderCursors = updater.getLastUsedFolderCursors(localGroupId, 3);
                for (Cursor folderCursor : folderCursors) {
                    // Both remote ids and the label are read from each folder's own cursor, not
                    // from the presenter's library context.
                    String remoteId = CursorUtils.extractRemoteFolderId(folderCursor);
                    String remoteGroupId = CursorUtils.extractRemoteGroupId(folderCursor);

                    Uri uri = EvmetorContentProvider.FOLDERS_CONTENT_URI
                            .buildUpon()
                            .appendPath(remoteGroupId)
                            .appendPath(remoteId)
                            .build();

                    Intent intent = buildFolderIntent(profileId, uri);   //here profile ID is expected

                    String title = CursorUtils.extractName(folderCursor);
                    String shortcutId = "F_" + profileId + uri.getLastPathSegment();
                    intent.putExtra("shortcutId", shortcutId);

                    ShortcutInfo pinShortcutInfo =
                            new ShortcutInfo.Builder(((Activity) context), shortcutId)
                                    .setShortLabel(title)
                                    .setLongLabel(title)
                                    .setIcon(Icon.createWithResource(context, R.mipmap.ic_shortcut_folder))
                                    .setIntent(intent)
                                    .build();

                    shortcutInfos.add(pinShortcutInfo);

                }

                // The dynamic set is replaced with exactly this list, so an empty folder list
                // clears all dynamic shortcuts.
                shortcutManager.setDynamicShortcuts(shortcutInfos);

                long end = System.currentTimeMillis();
                // The elapsed time is logged only in debug builds.
                if (BuildConfig.DEBUG)
                    Log.d(TAG, "Creation of shortcuts took time: " + (end - start));

                return null;
            }
        }, new Void[0]);

    }

}

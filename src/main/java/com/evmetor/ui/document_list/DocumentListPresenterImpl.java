/*
 * Presents a document list screen: it builds cursor providers for the normal listing, document
 * search and tag search, then starts numbered loaders whose callbacks are all constructed with
 * this presenter. The view asks which actions are available, and each answer combines the mode's
 * flags with the document's trashed or starred state and, for folder creation and trashing, the
 * group's role. User actions go one of two ways: navigation goes to the listener, and edits or
 * deletes of documents and folders go to background tasks. File downloads go through the
 * application's shared downloader. Search and sort changes restart the documents and tags loaders,
 * and sort changes are saved to default shared preferences when the mode allows.
 */
package com.evmetor.ui.document_list;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;

import com.evmetor.EvmetorApplication;
import com.evmetor.api.model.Group;
import com.evmetor.content.IdentifiersToDocumentLoader;
import com.evmetor.content.cursorProvider.NullCursorProvider;
import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.content.cursorProvider.SqlQueryCursorProvider;
import com.evmetor.content.cursorProvider.documents.DocumentSearchCursorProvider;
import com.evmetor.content.cursorProvider.documents.sort_order.SortOrderPersistor;
import com.evmetor.content.cursorProvider.tags.TagsSearchCursorProvider;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.downloader.Downloader;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentX;
import com.evmetor.sync.DatabaseUpdater;
import com.evmetor.ui.adapter.DocumentsAdapter;
import com.evmetor.ui.adapter.TagsAdapter;
import com.evmetor.ui.document_list.listMode.DocumentListMode;
import com.evmetor.util.PlatformUtils;

import unnamed.FileDownloadCallback;
import unnamed.CreateFolderTask;
import unnamed.UpdateDocumentTask;
import unnamed.DeleteDocumentTask;
import unnamed.DeleteFolderTask;
import unnamed.RemoveFromFolderTask;
import unnamed.SecondaryLoaderCallbacks;
import unnamed.DocumentsLoaderCallbacks;
import unnamed.FoldersLoaderCallbacks;
import unnamed.GroupLoaderCallbacks;
import unnamed.TagsLoaderCallbacks;

public class DocumentListPresenterImpl implements DocumentListPresenter {

    private static final String TAG = DocumentListPresenterImpl.class.getSimpleName();

    private final DocumentListView view;
    private final DocumentListMode mode;
    private final Activity activity;
    private final Downloader downloader;
    private final LoaderManager loaderManager;

    private final SortOrderPersistor sortOrderPersistor;

    /**
     * Assigned only in the constructor; it decides whether clicks open documents through the
     * search path and how they are tracked.
     */
    private boolean searchActive;
    /**
     * Cleared by run; checkAllLoaded needs all three to be true before telling the view that
     * loading is finished.
     */
    private boolean documentsLoaded;
    private boolean foldersLoaded;
    private boolean tagsLoaded;

    private DocumentListPresenter.DocumentListListener listener;

    /**
     * A single callback object, holding this presenter, serves every download started from this
     * list.
     */
    private Downloader.OnFileDownloadCallback fileDownloadCallback = new FileDownloadCallback(this);

    /**
     * Backs the non-search listing; it starts with the saved sort order and changes only through
     * setSortOrder.
     */
    private final SqlQueryCursorProvider documentsCursorProvider;
    /**
     * Document search and tag search share the query passed to setSearchQuery.
     */
    private final DocumentSearchCursorProvider searchCursorProvider;
    private final TagsSearchCursorProvider tagsSearchCursorProvider;
    private final NullCursorProvider nullCursorProvider;

    private final DocumentsLoaderCallbacks documentsLoaderCallbacks;
    private final FoldersLoaderCallbacks foldersLoaderCallbacks;
    private final SecondaryLoaderCallbacks secondaryLoaderCallbacks;
    private final GroupLoaderCallbacks groupLoaderCallbacks;
    private final TagsLoaderCallbacks tagsLoaderCallbacks;

    /**
     * While null, isNewFolderEnable and isTrashDocumentEnabled both return false.
     */
    private Group group;

    /**
     * Every loader callback is built around this presenter; both document providers get the
     * DocumentsAdapter projection and the tag provider gets the TagsAdapter projection.
     */
    public DocumentListPresenterImpl(Activity activity, DocumentListView view, boolean searchActive, LoaderManager loaderManager, DocumentListMode mode) {
        this.activity = activity;
        this.view = view;
        this.mode = mode;
        this.searchActive = searchActive;

        this.loaderManager = loaderManager;
        documentsLoaderCallbacks = new DocumentsLoaderCallbacks(this);
        foldersLoaderCallbacks = new FoldersLoaderCallbacks(this);
        secondaryLoaderCallbacks = new SecondaryLoaderCallbacks(this);
        groupLoaderCallbacks = new GroupLoaderCallbacks(this);
        tagsLoaderCallbacks = new TagsLoaderCallbacks(this);

        sortOrderPersistor = new SortOrderPersistor(PreferenceManager.getDefaultSharedPreferences(activity));

        downloader = EvmetorApplication.getDownloader();

        // The initial sort order is whatever was last saved in the default shared preferences.
        documentsCursorProvider = mode.createSearchSqlQueryCursorProviderForNonSearch(new SortOrderPersistor(PreferenceManager.getDefaultSharedPreferences(activity)).loadSelectedSortOrder());
        documentsCursorProvider.setProjection(DocumentsAdapter.DOCUMENTS_PROJECTION);

        searchCursorProvider = mode.createSearchSqlQueryCursorProviderForSearch();
        searchCursorProvider.setProjection(DocumentsAdapter.DOCUMENTS_PROJECTION);

        tagsSearchCursorProvider = new TagsSearchCursorProvider();
        tagsSearchCursorProvider.setProjection(TagsAdapter.TAGS_PROJECTION);

        nullCursorProvider = new NullCursorProvider();
    }


    @Override
    public void onResume() {
        mode.onResume(activity);
    }

    @Override
    public void run() {
        // Resets the loaded flags and shows the loading state before starting loaders; initLoader
        // reuses an existing loader with the same id, so calling run again keeps the data already
        // loaded.
        documentsLoaded = false;
        foldersLoaded = false;
        tagsLoaded = false;

        view.onLoadingListItems();

        // Loader ids are 0 for documents, 1 for folders, 3 for tags, 4 for secondary data and 5
        // for the group; restartLoaders depends on ids 0 and 3.
        loaderManager.initLoader(0, null, documentsLoaderCallbacks);
        loaderManager.initLoader(1, null, foldersLoaderCallbacks);
        loaderManager.initLoader(3, null, tagsLoaderCallbacks);
        loaderManager.initLoader(4, null, secondaryLoaderCallbacks);

        // the group loader only runs for lists that belong to a group
        if (mode.getLocalGroupId() != null  ) {
            loaderManager.initLoader(5, null, groupLoaderCallbacks);
        }
    }

    @Override
    public boolean isSearchActive() {
        return searchActive;
    }

    @Override
    public boolean isChangeSortOrderActive() {
        return mode.isChangeSortOrderActive();
    }

    @Override
    public boolean isAddDocumentEnable() {
        return mode.isAddDocumentEnabled();
    }

    @Override
    public boolean isNewFolderEnable() {
        // Needs the mode flag, a non-null group and a role other than follower; a follower always
        // gets false.
        return mode.isNewFolderEnabled() && group != null && Group.Role.FOLLOWER != group.role;
    }

    @Override
    public boolean isOpenSearchEnabled() {
        return mode.isOpenSearchEnabled();
    }

    @Override
    public boolean isFavoriteDocumentEnable(DocumentX document) {
        // Favorite and unfavorite exclude each other through the starred state, and both are off
        // for trashed documents.
        return !document.isTrashed() && mode.isFavoriteAndUnfavoriteDocumentEnable() && !document.isStarred();
    }

    @Override
    public boolean isUnfavoriteDocumentEnable(DocumentX document) {
        return !document.isTrashed() && mode.isFavoriteAndUnfavoriteDocumentEnable() && document.isStarred();
    }

    @Override
    public boolean isTrashDocumentEnabled(DocumentX document) {
        return !document.isTrashed() && mode.isTrashDocumentEnabled() && group != null && Group.Role.FOLLOWER != group.role;
    }

    @Override
    public boolean isRestoreDocumentEnabled(DocumentX document) {
        return document.isTrashed() && mode.isRestoreDocumentEnabled();
    }


    @Override
    public boolean isDeleteDocumentEnabled(DocumentX document) {
        // Permanent delete is offered only for documents already in the trash; trashing itself
        // just sets the trashed column.
        return document.isTrashed() && mode.isDeleteDocumentEnabled();
    }

    @Override
    public boolean isShareDocumentEnabled(DocumentX document) {
        return mode.isShareDocumentEnabled();
    }

    @Override
    public boolean isEmailDocumentEnabled(DocumentX document) {
        return mode.isEmailDocumentEnabled();
    }

    @Override
    public boolean isRemoveDocumentFromFolderEnabled() {
        return mode.isRemoveDocumentFromFolderEnabled();
    }

    @Override
    public long getLocalGroupId() {
        return mode.getLocalGroupId();
    }

    @Override
    public void onPause() {
    }

    @Override
    public Long getLocalFolderId() {
        return mode.getLocalFolderId();
    }

    @Override
    public void onUp() {
        // The listener must have been set through setListener first; this method and the other
        // handlers dereference it directly.
        listener.onUpFromDocumentsList(mode.getFragmentTag());
    }

    @Override
    public void setSearchQuery(String query) {
        // The folders loader is not restarted, so only documents and tags reflect the new query.
        searchCursorProvider.setSearchQuery(query);
        tagsSearchCursorProvider.setSearchQuery(query);
        restartLoaders();
    }

    @Override
    public void setSortOrder(SortOrder sortOrder) {
        // Only the non-search provider's order changes, and it is written to preferences only when
        // the mode persists sort changes; otherwise the choice lasts only as long as this
        // presenter.
        documentsCursorProvider.setSortOrder(sortOrder);
        if (mode.persistSortOrderChange()) {
            sortOrderPersistor.saveSelectedSortOrder(sortOrder);
        }
        restartLoaders();
        EvmetorApplication.getAnalyticsManager().trackDocumentListSortOrderChanged(sortOrder);
    }

    @Override
    public CharSequence getSearchQuery() {
        return searchCursorProvider.getSearchQuery();
    }

    @Override
    public SortOrder getActiveSortOrder() {
        return documentsCursorProvider.getSortOrder();
    }

    @Override
    public void onDocumentClicked(DocumentX document) {
        // A click while searching is tracked as "Search" and opened through
        // openDocumentFromSearch; a local id of 42 gives the documents content URI with /42
        // appended.
        String lastFragmentTag = searchActive ? "Search" : mode.getTrackingName();
        EvmetorApplication.getAnalyticsManager().trackViewDocument(lastFragmentTag);
        Uri contentUri = ContentUris.withAppendedId(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, document.getLocalId());
        if (searchActive) {
            listener.openDocumentFromSearch(contentUri);
        }
        else {
            listener.openDocument(contentUri);
        }
    }

    @Override
    public void onFolderClicked(long folderLocalId) {
        EvmetorApplication.getAnalyticsManager().trackViewFolder();
        listener.onFolderClicked(folderLocalId, mode);
    }

    @Override
    public void onTagClicked(String tag) {
        listener.onTagClicked(tag, mode);
    }

    @Override
    public void onOpenPdfInternallyClicked(DocumentFile documentFile) {
        EvmetorApplication.getAnalyticsManager().trackOpenPDFInternally(PlatformUtils.getConnectionTypeString(activity));
        listener.onOpenDocumentPdfInternallyFromDocumentList(documentFile);
    }

    @Override
    public void onOpenPdfExternallyClicked(DocumentFile documentFile) {
        EvmetorApplication.getAnalyticsManager().trackOpenPDFExternally(PlatformUtils.getConnectionTypeString(activity));
        listener.onOpenDocumentPdfExternally(documentFile);
    }

    @Override
    public void onShareDocumentClicked(DocumentX document) {
        Uri documentIdentifiersUri = ContentUris.withAppendedId(EvmetorContentProvider.IDENTIFIERS_TO_DOCUMENT_CONTENT_URI, document.getLocalId());
        // Identifiers are read synchronously through the content resolver on the calling thread
        // and stored on the document before the listener receives it.
        document.setIdentifiers(IdentifiersToDocumentLoader.loadIdentifiersForDocument(activity.getContentResolver(), documentIdentifiersUri));
        listener.onShareClicked(document);
    }

    @Override
    public void onEmailDocumentClicked(DocumentX document) {
        Uri documentIdentifiersUri = ContentUris.withAppendedId(EvmetorContentProvider.IDENTIFIERS_TO_DOCUMENT_CONTENT_URI, document.getLocalId());
        document.setIdentifiers(IdentifiersToDocumentLoader.loadIdentifiersForDocument(activity.getContentResolver(), documentIdentifiersUri));
        listener.onEmailPDFClicked(document);
    }

    @Override
    public void onOpenSearchClicked() {
        EvmetorApplication.getAnalyticsManager().trackEnterSearchTapped();
        listener.onSearchOpen(mode);
    }

    @Override
    public void onAddDocumentClicked() {
        listener.onCreateDocumentManuallyClicked();
    }

    @Override
    public void onFavoriteChanged(long localDocumentId, boolean starred) {
        // Each change is a one-column ContentValues applied by a background task; true stars the
        // document and false unstars it.
        ContentValues values = new ContentValues();
        values.put("starred", starred);
        updateDocument(localDocumentId, values);
    }

    @Override
    public void onDocumentTrashClicked(long localDocumentId) {
        ContentValues values = new ContentValues();
        // Trashing is reversible: it only sets the flag that onDocumentRestoreClicked clears
        // again.
        values.put("trashed", true);
        updateDocument(localDocumentId, values);
        EvmetorApplication.getAnalyticsManager().trackDocumentMovedToTrash();
    }

    @Override
    public void onDocumentRestoreClicked(long localDocumentId) {
        ContentValues values = new ContentValues();
        values.put("trashed", false);
        updateDocument(localDocumentId, values);
    }

    @Override
    public void onDocumentDeleteClicked(long localDocumentId) {
        deleteDocument(localDocumentId);
    }

    @Override
    public void onStartDownloadFileRequested(DocumentFile documentFile) {
        // Downloads are keyed by the file's remote id, and cancellation uses the same id.
        downloader.downloadFileAsync(documentFile.getRemoteId(), documentFile.getPhysicalFileName(), fileDownloadCallback);
    }

    @Override
    public void onCancelDownloadFileRequested(DocumentFile documentFile) {
        downloader.cancelDownload(documentFile.getRemoteId());
    }

    @Override
    public void onRemoveDocumentFromFolder(DocumentX document) {
        EvmetorApplication.getAnalyticsManager().trackDocumentRemovedFromFolder();
        removeDocumentFromFolder(document);
    }

    @Override
    public void createNewFolder(String folderName) {
        // A new DatabaseUpdater is created for each folder creation and handed to the task.
        DatabaseUpdater databaseUpdater = new DatabaseUpdater(activity);
        new CreateFolderTask(this, activity, folderName, databaseUpdater).execute();
    }

    @Override
    public void onFolderDeleteClicked(long localFolderId) {
        deleteFolder(localFolderId);
    }

    @Override
    public void onCloseSearchClicked() {
        listener.onSearchClosed();
    }

    @Override
    public void setListener(DocumentListPresenter.DocumentListListener listener) {
        this.listener = listener;
    }

    private void restartLoaders() {
        // Shows the loading state first, then restarts only documents (0) and tags (3); unlike
        // initLoader, restartLoader discards the previous loader's data.
        view.onLoadingListItems();
        loaderManager.restartLoader(0, null, documentsLoaderCallbacks);
        loaderManager.restartLoader(3, null, tagsLoaderCallbacks);
    }

    private void updateDocument(long localDocumentId, ContentValues values) {
        new UpdateDocumentTask(this, activity, localDocumentId, values).execute();
    }

    private void deleteDocument(long localDocumentId) {
        new DeleteDocumentTask(this, activity, localDocumentId).execute();
    }

    private void deleteFolder(long folderId) {
        new DeleteFolderTask(this, activity, folderId).execute();
    }

    private void removeDocumentFromFolder(DocumentX document) {
        new RemoveFromFolderTask(this, activity, document).execute();
    }

    private void checkAllLoaded() {
        // Completion depends only on documents, folders and tags; the secondary and group loaders
        // do not hold it back.
        if (documentsLoaded && foldersLoaded && tagsLoaded) {
            view.onListItemsLoaded();
        }
    }
}

/*
 * Drives a search screen: it turns the current query text into document and tag loaders, or into a
 * recent-searches list when the text is empty, and hands each loaded cursor to the view. Document
 * actions are mostly passed on to an embedded document-operations presenter, while navigation goes
 * out through a listener that must be set before any navigation call. run starts the work; later
 * text changes arrive through onSearchQueryChanged, which stores the text in the searchQuery field
 * before restarting the loaders, because both search methods build their providers from that
 * field. Picked documents, tags and recent items are saved back as recent searches.
 */
package com.evmetor.ui.library_navigation.search;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.content.CursorProviderLoader;
import com.evmetor.content.cursorProvider.documents.DocumentsCursorProvider;
import com.evmetor.content.cursorProvider.tags.TagsSearchCursorProvider;
import com.evmetor.database.FoldersTable;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.events.EventsLogger;
import com.evmetor.interactor.GroupObserverInteractor;
import com.evmetor.interactor.LoaderObserverInteractor;
import com.evmetor.interactor.EvmetorFileDownloaderInteractor;
import com.evmetor.interactor.RecentSearchInsertInteractor;
import com.evmetor.interactor.RecentSearchesObserverInteractor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentX;
import com.evmetor.model.RecentSearch;
import com.evmetor.sdk.model.Group;
import com.evmetor.ui.document_operations.DocumentOperationsPresenter;
import com.evmetor.ui.document_operations.DocumentOperationsPresenterImpl;
import com.evmetor.ui.library_navigation.adapter.DocumentsAdapter;
import com.evmetor.ui.library_navigation.adapter.TagsAdapter;
import com.evmetor.ui.library_navigation.browserMode.LibraryContext;
import com.evmetor.util.PlatformUtils;

/**
 * Also acts as the download callback, so a failed download started from this screen shows a toast
 * here.
 */
public class SearchPresenterImpl implements SearchPresenter
        , EvmetorFileDownloaderInteractor.OnFileDownloadCallback {

    public final Context context;
    public final SearchView view;
    public final DocumentOperationsPresenter documentOperations;
    public final LoaderObserverInteractor<DocumentsCursorProvider, Cursor> documentsObserver;
    public final LoaderObserverInteractor<TagsSearchCursorProvider, Cursor> tagsObserver;
    public final RecentSearchesObserverInteractor recentSearchesObserver;
    public final GroupObserverInteractor groupObserver;
    public final LibraryContext libraryContext;

    /**
     * Holds the text last reported by the view. Both search methods read this field, not their
     * argument, when building providers.
     */
    @NonNull
    public String searchQuery;

    /**
     * Filled in asynchronously by the group loader. It stays null until that load finishes, and
     * always when the library context has no group.
     */
    public Group group;

    /**
     * Used without null checks by the click and navigation handlers, so it must be set first or
     * those calls throw NullPointerException.
     */
    public SearchPresenterListener listener;
    public final EvmetorFileDownloaderInteractor fileDownloader;
    public final RecentSearchInsertInteractor recentSearchInsert;
    public final EventsLogger eventsLogger;

    public SearchPresenterImpl(Context context, SearchView view, LoaderManager loaderManager,
                               RequestsFactoryEx requestsFactory, LibraryContext libraryContext, String searchQuery) {
        this.context = context;
        this.view = view;
        this.libraryContext = libraryContext;
        fileDownloader = EvmetorApplication.getDownloader();
        this.eventsLogger = EvmetorApplication.getEventsLogger();

        this.searchQuery = searchQuery;

        // The two hooks are overridden as no-ops, so a deletion or a trash change made from search
        // triggers no extra step in this presenter.
        this.documentOperations = new DocumentOperationsPresenterImpl(context, view, requestsFactory) {
            @Override
            public void onDocumentDeleted() {}

            @Override
            public void onDocumentTrashedChanged(boolean trash) {}
        };

        // Each observer gets its own loader id so the shared LoaderManager keeps the documents,
        // tags, recent-search and group loaders apart.
        documentsObserver = new LoaderObserverInteractor<DocumentsCursorProvider, Cursor>(context,
                loaderManager, 7456457) {

            @Override
            public Loader<Cursor> createLoader(int id, Bundle args, DocumentsCursorProvider documentsCursorProvider) {
                return new CursorProviderLoader(context, documentsCursorProvider);
            }
        };

        documentsObserver.setCallback(new LoaderObserverInteractor.Callback<Cursor>() {

            @Override
            public void onLoadFinished(int id, Cursor data) {
                SearchPresenterImpl.this.view.showDocumentsResults(data);
            }

            // A reset passes null so the view lets go of the cursor it was showing.
            @Override
            public void onLoadReset(int id) {
                SearchPresenterImpl.this.view.showDocumentsResults(null);
            }

            @Override
            public void onNoResult() {}
        });

        tagsObserver = new LoaderObserverInteractor<TagsSearchCursorProvider, Cursor>(context,
                loaderManager, 7824574) {

            @Override
            public Loader<Cursor> createLoader(int id, Bundle args, TagsSearchCursorProvider tagsSearchCursorProvider) {
                return new CursorProviderLoader(context, tagsSearchCursorProvider);
            }
        };

        tagsObserver.setCallback(new LoaderObserverInteractor.Callback<Cursor>() {

            @Override
            public void onLoadFinished(int id, Cursor data) {
                SearchPresenterImpl.this.view.showTagsResults(data);
            }

            @Override
            public void onLoadReset(int id) {
                SearchPresenterImpl.this.view.showTagsResults(null);
            }

            @Override
            public void onNoResult() {}
        });

        recentSearchesObserver = new RecentSearchesObserverInteractor(context,
                loaderManager, 654835);

        recentSearchesObserver.setCallback(new LoaderObserverInteractor.Callback<Cursor>() {

            @Override
            public void onLoadFinished(int id, Cursor data) {
                SearchPresenterImpl.this.view.showRecentSearchItems(data);
            }

            @Override
            public void onLoadReset(int id) {
                SearchPresenterImpl.this.view.showRecentSearchItems(null);
            }

            @Override
            public void onNoResult() {}
        });

        recentSearchInsert = new RecentSearchInsertInteractor(context);

        // The group observer exists only when a local group id is present, and run relies on that
        // to unbox the id safely when it builds the group URI.
        if (this.libraryContext.localGroupId != null) {
            groupObserver = new GroupObserverInteractor(this.context, loaderManager, 246873);
            groupObserver.setCallback(new GroupObserverInteractor.CallbackAdapter() {
                @Override
                public void onLoadFinished(int id, Group group) {
                    SearchPresenterImpl.this.group = group;
                }
            });
        } else {
            groupObserver = null;
        }
    }

    @NonNull
    public final DocumentsCursorProvider createDocumentsCursorProvider(final String searchQuery) {
        // A folder id equal to NON_FOLDER_LOCAL_ID becomes null, so that value is never passed on
        // as a real folder. For example, folder 12 is passed as 12. The remaining filters are
        // copied unchanged from the library context.
        final DocumentsCursorProvider documentsCursorProvider = new DocumentsCursorProvider(searchQuery,
                libraryContext.localGroupId,
                FoldersTable.NON_FOLDER_LOCAL_ID.equals(libraryContext.localFolderId) ? null : libraryContext.localFolderId,
                true,
                libraryContext.tag,
                libraryContext.trashed,
                libraryContext.favorites,
                libraryContext.authored,
                libraryContext.recentlyAdded,
                libraryContext.recentlyRead,
                null
        );
        // Limits the columns to the set the documents adapter reads.
        documentsCursorProvider.setProjection(DocumentsAdapter.DOCUMENTS_PROJECTION);

        return documentsCursorProvider;
    }

    @NonNull
    public final TagsSearchCursorProvider createTagsCursorProvider(final String searchQuery) {
        final TagsSearchCursorProvider tagsCursorProvider = new TagsSearchCursorProvider();
        // Limits the tag columns to the set the tags adapter reads.
        tagsCursorProvider.setProjection(TagsAdapter.TAGS_PROJECTION);
        tagsCursorProvider.setSearchQuery(searchQuery);

        return tagsCursorProvider;
    }

    /**
     * TextUtils.isEmpty is true for both null and "". In that case only recent searches are
     * loaded, and no document or tag loader is created. The test uses the argument, but the
     * providers use the field, so the two must match when this is called.
     */
    public final void initSearch(final String searchQuery) {
        if (TextUtils.isEmpty(searchQuery)) {
            view.showLoadingRecentSearchItems();
            recentSearchesObserver.init(null);
        } else {
            view.showLoadingDocumentsAndTagsResults();
            documentsObserver.init(createDocumentsCursorProvider(this.searchQuery));
            tagsObserver.init(createTagsCursorProvider(this.searchQuery));
        }
    }

    /**
     * Same split as initSearch, except that the document and tag loaders are restarted so a new
     * provider replaces the old query. The recent-searches branch calls init in both methods.
     */
    public final void restartSearch(final String searchQuery) {
        if (TextUtils.isEmpty(searchQuery)) {
            view.showLoadingRecentSearchItems();
            recentSearchesObserver.init(null);
        } else {
            view.showLoadingDocumentsAndTagsResults();
            documentsObserver.restart(createDocumentsCursorProvider(this.searchQuery));
            tagsObserver.restart(createTagsCursorProvider(this.searchQuery));
        }
    }

    public final void saveRecentSearch(final String query, RecentSearch.Type type) {
        // Stamps the entry with the current wall-clock time in milliseconds, so saving the same
        // query again gives it a newer time.
        recentSearchInsert.execute(new RecentSearch(System.currentTimeMillis(), query, type));
    }

    @Override
    public Group getGroup() {
        return group;
    }

    @Override
    public Long getLocalFolderId() {
        return libraryContext.localFolderId;
    }

    @Override
    public Long getLocalGroupId() {
        return libraryContext.localGroupId;
    }

    @Override
    public String getSearchQuery() {
        return searchQuery;
    }

    @Override
    public boolean isAddDocumentToEnabled(DocumentX document) {
        return documentOperations.isAddDocumentToEnabled(document);
    }

    @Override
    public boolean isDeleteDocumentEnabled(DocumentX document, Group group) {
        return documentOperations.isDeleteDocumentEnabled(document, group);
    }

    @Override
    public boolean isEmailDocumentEnabled(DocumentX document) {
        return documentOperations.isEmailDocumentEnabled(document);
    }

    @Override
    public boolean isFavoriteDocumentEnabled(DocumentX document) {
        return documentOperations.isFavoriteDocumentEnabled(document);
    }

    @Override
    public boolean isMarkAsReadDocumentEnabled(DocumentX document, Group group) {
        return documentOperations.isMarkAsReadDocumentEnabled(document, group);
    }

    @Override
    public boolean isMarkAsUnreadDocumentEnabled(DocumentX document, Group group) {
        return documentOperations.isMarkAsUnreadDocumentEnabled(document, group);
    }

    @Override
    public boolean isRestoreDocumentEnabled(DocumentX document, Group group) {
        return documentOperations.isRestoreDocumentEnabled(document, group);
    }

    @Override
    public boolean isShareDocumentEnabled(DocumentX document) {
        return documentOperations.isShareDocumentEnabled(document);
    }

    @Override
    public boolean isTrashDocumentEnabled(DocumentX document, Group group) {
        return documentOperations.isTrashDocumentEnabled(document, group);
    }

    @Override
    public boolean isUnfavoriteDocumentEnabled(DocumentX document) {
        return documentOperations.isUnfavoriteDocumentEnabled(document);
    }

    @Override
    public void onAddDocumentTo(long folderLocalId, long documentLocalId, int groupAdditionTo, LibraryContext libraryContext) {
        documentOperations.onAddDocumentTo(folderLocalId, documentLocalId, groupAdditionTo, libraryContext);
    }

    @Override
    public void onAddDocumentToMyPublicationsConfirmed(long documentLocalId, boolean confirmed) {
        documentOperations.onAddDocumentToMyPublicationsConfirmed(documentLocalId, confirmed);
    }

    @Override
    public void onCancelDownloadFileRequested(DocumentFile documentFile) {
        // Cancels by remote id, the same key used to start the download.
        fileDownloader.cancelDownload(documentFile.getRemoteId());
    }

    @Override
    public void onDeleteDocument(long documentLocalId) {
        documentOperations.onDeleteDocument(documentLocalId);
    }

    /**
     * Opens the document through its content URI built from the local id, then stores the current
     * query text as a STRING recent search.
     */
    @Override
    public void onDocumentClicked(DocumentX document) {
        EvmetorApplication.getEventsLogger().logViewDocument("Search");
        Uri documentUri = ContentUris.withAppendedId(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, document.getLocalId());
        listener.openDocumentFromSearch(documentUri);
        saveRecentSearch(searchQuery, RecentSearch.Type.STRING);
    }

    @Override
    public void onEmailDocumentPDF(DocumentX document) {
        documentOperations.onEmailDocumentPDF(document);
    }

    @Override
    public void onFavouriteDocument(long documentLocalId) {
        documentOperations.onFavouriteDocument(documentLocalId);
    }

    @Override
    public void onFileDownloaded(String physicalFileName) {
    }

    /**
     * Any failure shows the same short generic message. The file name is not used.
     */
    @Override
    public void onFileDownloadFailure(String physicalFileName) {
        Toast.makeText(context, R.string.error_file_download, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMarkAsReadDocument(long documentLocalId) {
        documentOperations.onMarkAsReadDocument(documentLocalId);

        // Logs after passing the change on, for both the read and unread actions.
        eventsLogger.logDocumentMarkedAsRead();
    }

    @Override
    public void onMarkAsUnreadDocument(long documentLocalId) {
        documentOperations.onMarkAsUnreadDocument(documentLocalId);

        eventsLogger.logDocumentMarkedAsUnread();
    }

    @Override
    public void onOpenPdfExternallyClicked(DocumentFile documentFile) {
        // Records the current connection type with the open event before handing the file to the
        // listener.
        eventsLogger.logOpenPDFExternally(PlatformUtils.getConnectionTypeString(context));

        listener.onOpenDocumentPdfExternally(documentFile);
    }

    @Override
    public void onOpenPdfInternallyClicked(DocumentFile documentFile) {
        eventsLogger.logOpenPDFInternally(PlatformUtils.getConnectionTypeString(context));

        listener.onOpenDocumentPdfInternallyFromDocumentList(documentFile);
    }

    @Override
    public void onRecentSearchItemClicked(RecentSearch recentSearch) {
        // Saving first refreshes the entry's time before acting on it. A TAG entry opens that tag
        // through the listener, and a STRING entry is put back into the search field. A type
        // matched by neither case is only saved.
        saveRecentSearch(recentSearch.query, recentSearch.type);
        switch(recentSearch.type) {
            case TAG:
                listener.onTagClicked(recentSearch.query, libraryContext);
                break;

            case STRING:
                view.setSearchQuery(recentSearch.query);
                break;
        }
    }

    @Override
    public void onRestoreDocument(long documentLocalId) {
        documentOperations.onRestoreDocument(documentLocalId);
    }

    @Override
    public void onSearchIMEActionClicked() {
        // Only null is rejected here. An empty query is still saved as a STRING recent search.
        if (getSearchQuery() == null) {
            return;
        }

        saveRecentSearch(getSearchQuery(), RecentSearch.Type.STRING);
    }

    @Override
    public void onSearchQueryChanged(@NonNull String searchQuery) {
        // The equality check keeps a repeated report of the same text from restarting both
        // loaders. It accepts a null field, because the constructor stores the given value
        // unchecked.
        if (TextUtils.equals(this.searchQuery, searchQuery)) {
            return;
        }

        // Assigning the field before restartSearch is required, because the providers read the
        // field. Example: going from "a" to "ab" restarts both loaders with "ab", and going from
        // "ab" to "" switches to recent searches.
        this.searchQuery = searchQuery;
        restartSearch(searchQuery);
    }

    @Override
    public void onShareDocumentClicked(DocumentX document) {
        documentOperations.onShareDocumentClicked(document);
    }

    @Override
    public void onStartDownloadFileRequested(DocumentFile documentFile) {
        // Passes this presenter as the callback, so a failure reaches onFileDownloadFailure.
        fileDownloader.downloadFileAsync(documentFile.getRemoteId(), documentFile.getPhysicalFileName(), this);
    }

    /**
     * Navigation happens first. The tag is then recorded as a TAG recent search, so picking it
     * later from the recent list opens it the same way.
     */
    @Override
    public void onTagClicked(String tag) {
        listener.onTagClicked(tag, libraryContext);
        saveRecentSearch(tag, RecentSearch.Type.TAG);
    }

    @Override
    public void onTrashDocument(long documentLocalId) {
        documentOperations.onTrashDocument(documentLocalId);
    }

    @Override
    public void onUnfavouriteDocument(long documentLocalId) {
        documentOperations.onUnfavouriteDocument(documentLocalId);
    }

    @Override
    public void onUp() {
        listener.onUpFromSearch();
    }

    /**
     * Starts the group load, when there is a group, together with the first search. Call it after
     * the listener is set, since results can lead to clicks that use the listener.
     */
    @Override
    public void run() {
        if (this.groupObserver != null) {
            // The unboxing of localGroupId here is safe only because the observer was created for
            // a non-null id.
            this.groupObserver.init(ContentUris.withAppendedId(EvmetorContentProvider.GROUPS_CONTENT_URI, this.libraryContext.localGroupId));
        }
        // Uses the query given to the constructor. An empty or null query starts with recent
        // searches instead of results.
        initSearch(this.searchQuery);
    }

    @Override
    public void setSearchPresenterListener(SearchPresenterListener listener) {
        this.listener = listener;
    }
}

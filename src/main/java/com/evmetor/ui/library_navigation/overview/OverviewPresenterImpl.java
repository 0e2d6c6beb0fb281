/*
 * Presenter for the library overview screen. It builds an overview browser mode and hands it to a
 * BrowserObserverInteractor, whose callbacks push group cursors, folder cursors and loading state
 * into the view. It shares the same mode with a folder operations presenter, to which it delegates
 * folder edits. Clicks are forwarded to the listener, and most of them then log an event through
 * the application's events logger. When a folder is created successfully, that becomes a folder
 * click, so the listener opens the new folder.
 */
package com.evmetor.ui.library_navigation.overview;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.app.LoaderManager;

import com.evmetor.EvmetorApplication;
import com.evmetor.interactor.BrowserObserverInteractor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.ui.library_navigation.browserMode.BrowserMode;
import com.evmetor.ui.library_navigation.browserMode.OverviewBrowserMode;
import com.evmetor.ui.library_navigation.folder_operations.FolderOperationsPresenter;
import com.evmetor.ui.library_navigation.folder_operations.FolderOperationsPresenterImpl;

public class OverviewPresenterImpl implements OverviewPresenter, BrowserObserverInteractor.Callback {
    public final OverviewView view;
    public final BrowserMode browserMode;
    public final FolderOperationsPresenter folderOperationsPresenter;
    public OverviewListener listener;
    public BrowserObserverInteractor interactor;

    public OverviewPresenterImpl(Context context, OverviewView view, LoaderManager loaderManager, RequestsFactoryEx requestsFactory) {
        this.view = view;

        // The mode is built with fixed arguments, and this one instance is shared by the
        // interactor and the folder operations presenter, so both work on the same library
        // context.
        OverviewBrowserMode browserMode = new OverviewBrowserMode(0, 1, 2, 3, 4, 5);

        this.browserMode = browserMode;

        interactor = new BrowserObserverInteractor(context, loaderManager);
        interactor.setCallback(this);
        // This anonymous subclass routes folder results to this screen. It reads the listener
        // field when the callback fires, so a listener set after construction is still used.
        folderOperationsPresenter = new FolderOperationsPresenterImpl(context, this.browserMode, requestsFactory) {
            @Override
            public void onCreateFolderSuccessful(long newFolderId, BrowserMode browserMode) {
                if (listener != null) {
                    listener.onFolderClicked(newFolderId, browserMode.getLibraryContext());
                }
            }

            @Override
            public void showCannotCreateFolder() {
                view.showCannotCreateFolder();
            }
        };
    }

    @Override
    public void run() {
        interactor.init(browserMode);
    }

    @Override
    public void setListener(OverviewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAllMyDocumentsClicked() {
        // The listener is called before logging and without a null check, so a click before
        // setListener throws and nothing is logged.
        listener.onAllDocumentsClicked();
        EvmetorApplication.getEventsLogger().logViewAllDocuments();
    }

    @Override
    public void onRecentlyAddedDocumentsClicked() {
        listener.onRecentlyAddedDocumentsClicked();
        EvmetorApplication.getEventsLogger().logViewRecentlyAdded();
    }

    @Override
    public void onRecentlyReadDocumentsClicked() {
        listener.onRecentlyReadDocumentsClicked();
        EvmetorApplication.getEventsLogger().logViewRecentlyRead();
    }

    @Override
    public void onMyPublicationsClicked() {
        listener.onMyPublicationsClicked();
        EvmetorApplication.getEventsLogger().logViewMyPublications();
    }

    @Override
    public void onCreateDocumentManuallyClicked() {
        // Unlike the other click handlers, this one and onTrashClicked log no event.
        listener.onCreateDocumentManuallyClicked();
    }

    @Override
    public void onFavoriteDocumentsClicked() {
        listener.onFavoriteDocumentsClicked();
        EvmetorApplication.getEventsLogger().logViewFavourites();
    }

    @Override
    public void onFolderClicked(long folderId) {
        // Each folder id is paired with this screen's library context, so the listener opens the
        // folder in the same context.
        listener.onFolderClicked(folderId, browserMode.getLibraryContext());
        EvmetorApplication.getEventsLogger().logViewFolder();
    }

    @Override
    public void onGroupClicked(long groupId) {
        listener.onGroupClicked(groupId);
        EvmetorApplication.getEventsLogger().logViewGroup();
    }

    @Override
    public void onTrashClicked() {
        listener.onTrashClicked();
    }

    @Override
    public void onSearchClicked() {
        listener.onSearchClicked(browserMode.getLibraryContext());
        EvmetorApplication.getEventsLogger().logEnterSearchTapped();
    }

    @Override
    public void updateStaticOptions(int... options) {
        view.setStaticOptions(options);
    }

    @Override
    public void createNewFolder(String folderName, long parentFolderId) {
        // Folder edits go to the inner folder operations presenter, which reports success or
        // failure back through the overrides above.
        folderOperationsPresenter.createNewFolder(folderName, parentFolderId);
    }

    @Override
    public void updatedFolder(String folderName, long folderId) {
        folderOperationsPresenter.updatedFolder(folderName, folderId);
    }

    @Override
    public void deletedFolder(long folderId) {
        folderOperationsPresenter.deletedFolder(folderId);
    }

    //--------- Interactor callbacks ---------//

    @Override
    public void onGroupsLoaded(Cursor cursor) {
        // Cursors are passed to the view exactly as the interactor delivers them, with no
        // filtering here.
        view.setGroups(cursor);
    }

    @Override
    public void onFoldersLoaded(Cursor cursor) {
        view.setFolders(cursor);
    }

    @Override
    public void onLoadingListItems() {
        view.showLoadingListItems();
    }

    @Override
    public void onAllItemsLoaded() {
        view.showAllItemsLoaded();
    }

    //--------- No-op interactor callbacks ---------//

    @Override
    public void onDocumentsLoaded(Cursor cursor) {
        // Overview does not show documents
    }

    @Override
    public void onTitleLoaded(String title) {
        // Not required for overview
    }

}

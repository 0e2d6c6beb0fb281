/*
 * Presenter for the location picker. It owns a BrowserObserverInteractor that loads data for a
 * fixed browser mode, and each Callback method forwards its result straight to the view. User
 * clicks go the other way, to the listener. The expected order is: construct, call setListener,
 * then call run to start loading.
 */
package com.evmetor.ui.library_navigation.library_location_picker;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.app.LoaderManager;

import com.evmetor.interactor.BrowserObserverInteractor;
import com.evmetor.ui.library_navigation.browserMode.BrowserMode;

public class LibraryLocationPickerPresenterImpl implements LibraryLocationPickerPresenter, BrowserObserverInteractor.Callback {
    public final LibraryLocationPickerView view;
    public BrowserObserverInteractor interactor;
    public DocumentTargetPickerListener listener;
    public final BrowserMode browserMode;

    public LibraryLocationPickerPresenterImpl(Context context, LibraryLocationPickerView view,
                                              LoaderManager loaderManager, BrowserMode browserMode) {
        this.view = view;
        this.browserMode = browserMode;

        // The interactor is created here and registered as this presenter's callback before run is
        // called, so the results triggered by init reach the view.
        interactor = new BrowserObserverInteractor(context, loaderManager);
        interactor.setCallback(this);
    }

    public BrowserMode getCurrentBrowserMode() {
        return browserMode;
    }

    @Override
    public void run() {
        interactor.init(browserMode);
    }

    @Override
    public void onMyPublicationsClicked() {
        // The listener is used without a null check, so setListener must be called before any
        // click reaches the presenter.
        listener.onMyPublicationsClicked();
    }

    @Override
    public void onFolderClicked(long localFolderId) {
        // Adds the group id from the current library context, which the view does not supply,
        // before passing the folder on.
        Long localGroupId = browserMode.getLibraryContext().localGroupId;
        listener.onFolderClicked(localFolderId, localGroupId);
    }

    @Override
    public void onGroupClicked(long evmetorGroupId) {
        listener.onGroupClicked(evmetorGroupId);
    }

    @Override
    public void onBackToParent() {
        listener.onBackToParent();
    }

    @Override
    public void setListener(DocumentTargetPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void updateStaticOptions(int... options) {
        view.setStaticOptions(options);
    }

    @Override
    public void onGroupsLoaded(Cursor cursor) {
        view.setGroups(cursor);
    }

    @Override
    public void onFoldersLoaded(Cursor cursor) {
        view.setFolders(cursor);
    }

    @Override
    public void onDocumentsLoaded(Cursor cursor) {
        view.setDocuments(cursor);
    }

    @Override
    public void onLoadingListItems() {
        view.showLoadingListItems();
    }

    @Override
    public void onAllItemsLoaded() {
        view.showAllItemsLoaded();
    }

    @Override
    public void onTitleLoaded(String title) {
        view.setTitle(title);
    }
}

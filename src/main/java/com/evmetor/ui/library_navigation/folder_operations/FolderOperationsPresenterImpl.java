/*
 * Abstract presenter that runs folder create, rename and delete through three interactors built
 * from one context and request factory. Each operation builds its parameters or content URI and
 * passes them to an interactor with a callback, then reacts inside that callback. A create
 * forwards the new folder's local id to the abstract onCreateFolderSuccessful. A rename or delete
 * calls a show hook that is empty here for subclasses to override. The browser mode given at
 * construction supplies the parent folder for new folders.
 */
package com.evmetor.ui.library_navigation.folder_operations;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.interactor.FolderDeleteInteractor;
import com.evmetor.interactor.FolderInsertInteractor;
import com.evmetor.interactor.FolderUpdateInteractor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.ui.library_navigation.browserMode.BrowserMode;

public abstract class FolderOperationsPresenterImpl implements FolderOperationsPresenter {

    private String tag = FolderOperationsPresenterImpl.class.getSimpleName();

    private final FolderInsertInteractor insertInteractor;
    private final FolderDeleteInteractor deleteInteractor;
    private final FolderUpdateInteractor updateInteractor;
    private final BrowserMode browserMode;

    public FolderOperationsPresenterImpl(Context context, BrowserMode browserMode, RequestsFactoryEx requestsFactoryEx){
        this.browserMode = browserMode;

        deleteInteractor = new FolderDeleteInteractor(context, requestsFactoryEx);
        insertInteractor = new FolderInsertInteractor(context, requestsFactoryEx);
        updateInteractor = new FolderUpdateInteractor(context, requestsFactoryEx);
    }

    /**
     * Subclass hook receiving the parsed local id of the inserted folder and the browser mode
     * given at construction.
     */
    public abstract void onCreateFolderSuccessful(long folderLocalId, BrowserMode browserMode);

    /**
     * Empty by default; it is called when an insert fails and also when a rename fails.
     */
    public void showCannotCreateFolder(){};

    public void showFolderDeleted(){};

    public void showFolderUpdated(){};

    @Override
    public void createNewFolder(String name, long groupLocalId) {
        // The new folder's parent is the folder currently shown in the browser mode's library
        // context.
        FolderInsertInteractor.Params params = new FolderInsertInteractor.Params(name,
                groupLocalId, browserMode.getLibraryContext().localFolderId.longValue());

        insertInteractor.execute(params, new FolderInsertInteractor.CallbackAdapter() {
            @Override
            public void onSuccess(Uri uri) {
                // The insert reports a content URI ending in the row id, e.g. one ending in /42
                // gives 42; a non-numeric last segment would make Long.valueOf throw.
                long folderLocalId = Long.valueOf(uri.getLastPathSegment());
                onCreateFolderSuccessful(folderLocalId, browserMode);
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(tag, "Could not insert folder", e);
                showCannotCreateFolder();
            }
        });
    }

    @Override
    public void deletedFolder(long folderLocalId) {
        // Targets a single folder row by appending its local id to the folders URI.
        Uri uri = ContentUris.withAppendedId(EvmetorContentProvider.FOLDERS_CONTENT_URI, folderLocalId);
        deleteInteractor.execute(uri, new FolderDeleteInteractor.CallbackAdapter() {
            @Override
            public void onSuccess(Void value) {
                showFolderDeleted();
            }
        });
    }

    @Override
    public void updatedFolder(String targetName, long folderLocalId) {
        // Negative ids return at once, with no interactor call and no callback.
        if(folderLocalId < 0) return;

        Uri uri = ContentUris.withAppendedId(EvmetorContentProvider.FOLDERS_CONTENT_URI, folderLocalId);
        updateInteractor.execute(new FolderUpdateInteractor.Params(uri, targetName), new FolderUpdateInteractor.CallbackAdapter() {
            @Override
            public void onSuccess(Uri value) {
                showFolderUpdated();
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(tag, "Could not edit folder", e);
                // A rename failure is logged and then reported through the same hook as a failed
                // insert.
                showCannotCreateFolder();
            }
        });
    }
}

/*
 * Declares folder create, rename and delete operations, plus view callbacks that report their
 * outcomes.
 */
package com.evmetor.ui.library_navigation.folder_operations;

public interface FolderOperationsPresenter {
    interface FolderOperationsView {
        void showCannotCreateFolder();

        void showFolderCreated();

        void showFolderUpdated();

        void showFolderDeleted();
    }

    void createNewFolder(String name, long groupLocalId);

    void updatedFolder(String name, long folderLocalId);

    void deletedFolder(long id);
}

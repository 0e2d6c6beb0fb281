/*
 * Defines how the document action menus talk to their presenter. The nested view interface is what
 * the presenter calls back into to show results and dialogs. The on* handlers carry out actions,
 * mostly addressed by a document's local id. The is*Enabled predicates decide, from a document and
 * often the current group, whether each action is offered.
 */
package com.evmetor.ui.document_operations;

import com.evmetor.model.DocumentX;
import com.evmetor.sdk.model.Folder;
import com.evmetor.sdk.model.Group;
import com.evmetor.ui.library_navigation.browserMode.LibraryContext;

public interface DocumentOperationsPresenter {

    /**
     * Set through initTag so it always holds the interface's simple name; implementations use it
     * as their log tag.
     */
    String TAG = initTag();

    static String initTag() {
        return DocumentOperationsPresenter.class.getSimpleName();
    }

    interface DocumentOperationsView {
        void showCannotAddDocumentToGroupWithMissingFilesDialog();

        void showDocumentAddedToMyPublications();

        void showDocumentAddedToGroup(Group group);

        /**
         * The local id is handed to the dialog so the user's answer can come back through
         * onAddDocumentToMyPublicationsConfirmed for the same document.
         */
        void showAddToMyPublicationsConfirmationDialog(long localId);

        void showDocumentAddedToFolder(Folder folder);
    }

    void onDeleteDocument(final long localId);

    void onTrashDocument(final long localId);

    void onFavouriteDocument(final long localId);

    void onUnfavouriteDocument(final long localId);

    void onMarkAsReadDocument(final long localId);

    void onMarkAsUnreadDocument(final long localId);

    void onEmailDocumentPDF(DocumentX docX);

    void onAddDocumentTo(final long localId, final long groupId, final int destinationLibrary, LibraryContext libraryContext);

    /**
     * The flag records whether the user asked not to be shown the confirmation dialog again.
     */
    void onAddDocumentToMyPublicationsConfirmed(long mLocalId, boolean dontShowAgain);

    boolean isDeleteDocumentEnabled(DocumentX mDocument, Group currentGroup);

    boolean isTrashDocumentEnabled(DocumentX mDocument, Group currentGroup);

    boolean isMarkAsReadDocumentEnabled(DocumentX mDocument, Group currentGroup);

    boolean isMarkAsUnreadDocumentEnabled(DocumentX mDocument, Group currentGroup);

    boolean isAddDocumentToEnabled(DocumentX mDocument);

    boolean isEmailDocumentEnabled(DocumentX mDocument);

    boolean isFavoriteDocumentEnabled(DocumentX mDocument);

    boolean isUnfavoriteDocumentEnabled(DocumentX mDocument);

    boolean isShareDocumentEnabled(DocumentX mDocument);

    boolean isRestoreDocumentEnabled(DocumentX mDocument, Group currentGroup);

    void onRestoreDocument(long mLocalId);

    void onShareDocumentClicked(DocumentX mDocX);
}

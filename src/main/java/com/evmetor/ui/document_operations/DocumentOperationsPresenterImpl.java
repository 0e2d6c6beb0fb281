/*
 * Carries out the document actions that the interface declares. Each handler turns a document
 * local id into a content URI and passes it to one of the interactors built in the constructor.
 * Success callbacks report either to the view or to the abstract hooks onDocumentTrashedChanged
 * and onDocumentDeleted, which subclasses supply, while most failures are only logged. The
 * is*Enabled predicates derive each action's availability from the trashed, starred and read flags
 * and from the current group. Adding to another group first checks that the files are downloaded,
 * and adding to My Publications may first pass through a confirmation dialog.
 */
package com.evmetor.ui.document_operations;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.content.IdentifiersToDocumentLoader;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.interactor.CheckFilesDownloadedInteractor;
import com.evmetor.interactor.DocumentAddToFolderInteractor;
import com.evmetor.interactor.DocumentCloneToGroupInteractor;
import com.evmetor.interactor.DocumentDeleteInteractor;
import com.evmetor.interactor.DocumentUpdateInteractor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentX;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.model.Folder;
import com.evmetor.sdk.model.Group;
import com.evmetor.ui.library_navigation.browserMode.BrowserMode;
import com.evmetor.ui.library_navigation.browserMode.LibraryContext;
import com.evmetor.util.ConfigManager;
import com.evmetor.util.PlatformUtils;

import java.io.File;
import java.util.Map;
import java.util.SortedMap;

public abstract class DocumentOperationsPresenterImpl implements DocumentOperationsPresenter {

    /**
     * Holds the preference that lets onAddDocumentTo skip the My Publications confirmation dialog.
     */
    public final ConfigManager configManager;
    public final DocumentAddToFolderInteractor addToFolderInteractor;
    public final CheckFilesDownloadedInteractor checkFilesDownloadedInteractor;
    public final DocumentCloneToGroupInteractor cloneToGroupInteractor;
    public final DocumentUpdateInteractor updateInteractor;
    public final DocumentDeleteInteractor deleteInteractor;
    public final DocumentOperationsView view;
    public final Context context;

    /**
     * Every interactor is created once here and shares the same context and operation factory, so
     * all operations of one presenter use the same request source.
     */
    public DocumentOperationsPresenterImpl(Context context, DocumentOperationsView view,
                                           RequestsFactoryEx operationFactory) {
        this.context = context;
        this.view = view;
        configManager = EvmetorApplication.getConfigurationManager();
        addToFolderInteractor = new DocumentAddToFolderInteractor(context, operationFactory);
        checkFilesDownloadedInteractor = new CheckFilesDownloadedInteractor(context);
        cloneToGroupInteractor = new DocumentCloneToGroupInteractor(context, operationFactory);
        updateInteractor = new DocumentUpdateInteractor(context, operationFactory);
        deleteInteractor = new DocumentDeleteInteractor(context, operationFactory);
    }

    /**
     * On failure only a warning is logged and the view is not told, so the user sees nothing.
     */
    public final void addDocumentToFolder(final long localId, Long folderId) {
        DocumentAddToFolderInteractor.Params params = new DocumentAddToFolderInteractor
                .Params(localId, folderId);
        addToFolderInteractor.execute(params, new DocumentAddToFolderInteractor.CallbackAdapter() {
            @Override
            public void onSuccess(Folder f) {
                view.showDocumentAddedToFolder(f);
            }
            @Override
            public void onFailure(Exception e) {
                Log.w(TAG, "Could not add to folder", e);
            }

        });
    }

    /**
     * The update carries a Document that has only the authored flag set, and the two remaining
     * update slots are null.
     */
    public final void addDocumentToMyPublications(long localId) {
        final Uri documentUri = ContentUris.withAppendedId(EvmetorContentProvider
                .DOCUMENTS_CONTENT_URI, localId);
        Document updateAuthored = new Document.Builder()
                .setAuthored(true)
                .build();

        DocumentUpdateInteractor.Params updateParams = new DocumentUpdateInteractor.Params(
                documentUri, updateAuthored, null, null);
        updateInteractor.execute(updateParams, new DocumentUpdateInteractor.CallbackAdapter() {
            @Override
            public void onSuccess(Boolean result) {
                view.showDocumentAddedToMyPublications();
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "Could not add to my publications", e);
            }
        });
    }

    /**
     * Cloning goes ahead only when the interactor reports that every file is present. A false
     * result shows the missing-files dialog, and an error is only logged.
     */
    public final void checkFilesAndAddToGroup(final long localId, final Long groupId, final long folderLocalId) {
        checkFilesDownloadedInteractor.execute(localId, new CheckFilesDownloadedInteractor.CheckFilesDownloadedInteractorCallback() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "Could check files download status", e);
            }

            @Override
            public void onSuccess(boolean result) {
                if (result) {
                    // Continue with operation
                    addDocumentToGroup(localId, groupId, folderLocalId);
                } else {
                    // Show dialog informing user needs to download attachments
                    view.showCannotAddDocumentToGroupWithMissingFilesDialog();
                }
            }
        });
    }

    /**
     * The view is shown the Group that the clone interactor returns, not one looked up here.
     */
    public final void addDocumentToGroup(final long localId, final Long groupId, final long folderLocalId) {
        Log.i(TAG, "Adding doc " + localId + " to group " + groupId + " and folder " + folderLocalId);
        DocumentCloneToGroupInteractor.Params params = new DocumentCloneToGroupInteractor.Params(
                localId, groupId, folderLocalId);
        cloneToGroupInteractor.execute(params, new DocumentCloneToGroupInteractor.CallbackAdapter() {
            @Override
            public void onSuccess(Group result) {
                view.showDocumentAddedToGroup(result);
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "Could not add document to group", e);
            }
        });
    }

    /**
     * The caller must load the document's identifiers first, because the map is read directly.
     * Both onEmailDocumentPDF and onShareDocumentClicked load them just before calling this.
     */
    public final String buildShareMessage(DocumentX docX) {
        String doi = docX.getIdentifiers().get("doi");

        StringBuilder sbMessage;

        sbMessage = new StringBuilder();
        sbMessage.append(context.getString(R.string.share_message_start));
        sbMessage.append("\n");

        // The link falls back in order: DOI, then first URL, then title. For example, a document
        // with no DOI and urls [u1, u2] yields start text, a newline, "u1", a space, then the end
        // text.
        if (doi != null) {
            sbMessage.append(PlatformUtils.getIdentifierBaseUrl("doi")).append(doi);
        } else if (!docX.getUrls().isEmpty()) {
            sbMessage.append(docX.getUrls().get(0));
        } else {
            sbMessage.append(docX.getTitle());
        }

        sbMessage.append(" ").append(context.getString(R.string.share_message_end));

        return sbMessage.toString();
    }

    /**
     * Both trash and restore go through this method. The trashed flag is passed in the third
     * parameter slot, not inside a Document.
     */
    public final void setDocumentTrashed(long localId, final boolean trashed) {
        final Uri documentUri = ContentUris.withAppendedId(EvmetorContentProvider
                .DOCUMENTS_CONTENT_URI, localId);
        DocumentUpdateInteractor.Params updateParams = new DocumentUpdateInteractor.Params(
                documentUri, null, trashed, null);

        updateInteractor.execute(updateParams, new DocumentUpdateInteractor.CallbackAdapter() {
            @Override
            public void onSuccess(Boolean result) {
                super.onSuccess(result);
                // The hook receives the requested value, so a subclass can tell a trash apart from
                // a restore.
                onDocumentTrashedChanged(trashed);
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "Could not trash/restore document: " + documentUri, e);
            }
        });
    }

    /**
     * Runs only after a successful update, never on failure.
     */
    public abstract void onDocumentTrashedChanged(boolean trashed);

    /**
     * No callback is passed, unlike the trash path, so this presenter neither shows nor logs the
     * outcome.
     */
    public final void setDocumentStarred(long localId, boolean starred) {
        final Uri documentUri = ContentUris.withAppendedId(EvmetorContentProvider
                .DOCUMENTS_CONTENT_URI, localId);
        Document updateStarred = new Document.Builder()
                .setStarred(starred)
                .build();

        DocumentUpdateInteractor.Params updateParams = new DocumentUpdateInteractor.Params(
                documentUri, updateStarred, null, null);

        updateInteractor.execute(updateParams);
    }

    @Override
    public boolean isAddDocumentToEnabled(DocumentX mDocument) {
        return mDocument != null && !mDocument.isTrashed();
    }

    /**
     * Delete is offered only for a document already in the trash, so removing a document takes two
     * steps: trash, then delete.
     */
    @Override
    public boolean isDeleteDocumentEnabled(DocumentX mDocument, Group currentGroup) {
        return mDocument != null && mDocument.isTrashed();
    }

    @Override
    public boolean isEmailDocumentEnabled(DocumentX mDocument) {
        return !mDocument.isTrashed();
    }

    @Override
    public boolean isFavoriteDocumentEnabled(DocumentX mDocument) {
        return mDocument != null && !mDocument.isTrashed() && !mDocument.isStarred();
    }

    @Override
    public boolean isUnfavoriteDocumentEnabled(DocumentX mDocument) {
        return mDocument != null && !mDocument.isTrashed() && mDocument.isStarred();
    }

    /**
     * Read state can be changed only while viewing the group whose id is the string "0". A null
     * group disables the action.
     */
    @Override
    public boolean isMarkAsReadDocumentEnabled(DocumentX mDocument, Group currentGroup) {
        return mDocument != null && !mDocument.isTrashed() && !mDocument.isRead() && currentGroup != null && currentGroup.id.equals("0");
    }

    @Override
    public boolean isMarkAsUnreadDocumentEnabled(DocumentX mDocument, Group currentGroup) {
        return mDocument != null && !mDocument.isTrashed() && mDocument.isRead() && currentGroup != null && currentGroup.id.equals("0");
    }

    @Override
    public boolean isShareDocumentEnabled(DocumentX mDocument) {
        return !mDocument.isTrashed();
    }
    @Override
    public boolean isRestoreDocumentEnabled(DocumentX mDocument, Group currentGroup) {
        return mDocument != null && mDocument.isTrashed();
    }

    @Override
    public boolean isTrashDocumentEnabled(DocumentX mDocument, Group currentGroup) {
        // Trashing requires a known current group and is refused to a member whose role is
        // FOLLOWER.
        return mDocument != null && !mDocument.isTrashed() && currentGroup != null && Group.Role.FOLLOWER != currentGroup.role;
    }


    /**
     * Like setDocumentStarred, this runs without a callback, so nothing is reported back.
     */
    public final void setDocumentRead(long localId, boolean read) {
        final Uri documentUri = ContentUris.withAppendedId(EvmetorContentProvider
                .DOCUMENTS_CONTENT_URI, localId);
        Document updateRead = new Document.Builder()
                .setRead(read)
                .build();

        DocumentUpdateInteractor.Params updateParams = new DocumentUpdateInteractor.Params(
                documentUri, updateRead, null, null);
        updateInteractor.execute(updateParams);
    }

    /**
     * destinationLibrary is a BrowserMode code: CODE_MY_PUBLICATIONS goes to My Publications.
     * CODE_FOLDER and CODE_GROUP add to a folder when groupId matches
     * the current group, or otherwise check files and then clone. Any other value throws
     * IllegalArgumentException.
     */
    @Override
    public void onAddDocumentTo(long localId, long groupId, int destinationLibrary, LibraryContext libraryContext) {
        // In the folder and group cases these Long values are unboxed for the comparison with
        // groupId, so a null localGroupId there throws NullPointerException.
        final Long currentLocalFolderId = libraryContext.localFolderId;
        final Long currentGroupLocalId = libraryContext.localGroupId;
        switch (destinationLibrary) {
            case BrowserMode.CODE_MY_PUBLICATIONS:
                // The dialog is shown until the user confirms with dontShowAgain. After that, this
                // branch adds the document directly.
                if (!configManager.isAddDocumentToMyPublicationsConfirmationPermanentlyAccepted()) {
                    view.showAddToMyPublicationsConfirmationDialog(localId);
                } else {
                    addDocumentToMyPublications(localId);
                }
                break;
            case BrowserMode.CODE_FOLDER:
                // Only the folder case, with both ids equal to 0, logs the folder event. It then
                // falls through into the same add logic as the group case.
                if (groupId == currentGroupLocalId && currentGroupLocalId == 0L) {
                    EvmetorApplication.getEventsLogger().logDocumentAddedToFolder();
                }
                // fall through
            case BrowserMode.CODE_GROUP:
                // Example: groupId 5 with current group 5 adds to the current folder. groupId 0
                // with current group 5 takes the file check and clone path instead.
                if (groupId == currentGroupLocalId) {
                    addDocumentToFolder(localId, currentLocalFolderId);
                } else {
                    checkFilesAndAddToGroup(localId, currentGroupLocalId, currentLocalFolderId);
                }
                break;
            default:
                throw new IllegalArgumentException("Could not move document to " + destinationLibrary);
        }
    }

    @Override
    public void onAddDocumentToMyPublicationsConfirmed(long localId, boolean dontShowAgain) {
        // The document is added before the preference is stored, and the preference is stored only
        // when the user ticked the option.
        addDocumentToMyPublications(localId);

        if (dontShowAgain) {
            configManager.setAddDocumentToMyPublicationsConfirmationPermanentlyAccepted();
        }
    }

    @Override
    public void onDeleteDocument(final long localId) {
        final Uri documentUri = ContentUris.withAppendedId(EvmetorContentProvider
                .DOCUMENTS_CONTENT_URI, localId);
        // onDocumentDeleted runs only on success, while a failure is only logged with the URI.
        deleteInteractor.execute(documentUri, new DocumentDeleteInteractor.CallbackAdapter() {
            @Override
            public void onSuccess(Void result) {
                onDocumentDeleted();
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "Could not delete document: " + documentUri, e);
            }
        });
    }

    public abstract void onDocumentDeleted();

    @Override
    public void onEmailDocumentPDF(DocumentX docX) {

        final Uri documentUri = ContentUris.withAppendedId(EvmetorContentProvider
                .IDENTIFIERS_TO_DOCUMENT_CONTENT_URI, docX.getLocalId());
        // The identifiers are loaded into docX first so that buildShareMessage can find a DOI.
        SortedMap<String, String> identifiers = IdentifiersToDocumentLoader.loadIdentifiersForDocument(
                context.getContentResolver(), context.getResources(), documentUri);
        docX.setIdentifiers(identifiers);

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_SUBJECT, docX.getTitle());
        intent.putExtra(android.content.Intent.EXTRA_TEXT, buildShareMessage(docX));

        // A missing primary file, or one not yet on disk, leaves the intent with text only and no
        // attachment.
        DocumentFile file = docX.getPrimaryFile();

        try {

            if (file != null) {
                File pdf = new File(EvmetorApplication.getConfigurationManager().getCurrentFilesFolder(), file.getPhysicalFileName());
                if (pdf.exists()) {
                    // FileProvider.getUriForFile throws IllegalArgumentException for a file
                    // outside the provider's configured paths, and the second catch turns that
                    // into a toast.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.evmetor.provider", pdf));
                }
            }

            context.startActivity(intent);

        } catch (ActivityNotFoundException e) {
            // This is raised when no installed app can handle ACTION_SEND for PDFs.
            Toast.makeText(context, R.string.error_no_email_activity, Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException e) {
            Toast.makeText(context, R.string.error_email_file_on_sd_card, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onFavouriteDocument(long localId) {
        setDocumentStarred(localId, true);
    }

    @Override
    public void onMarkAsReadDocument(long localId) {
        setDocumentRead(localId, true);
    }

    @Override
    public void onMarkAsUnreadDocument(long localId) {
        setDocumentRead(localId, false);
    }

    @Override
    public void onRestoreDocument(long mLocalId) {
        setDocumentTrashed(mLocalId, false);
    }

    @Override
    public void onShareDocumentClicked(DocumentX mDocX) {
        // Identifiers are loaded the same way as for email, so the shared text can use a DOI link.
        final Uri documentUri = ContentUris.withAppendedId(EvmetorContentProvider
                .IDENTIFIERS_TO_DOCUMENT_CONTENT_URI, mDocX.getLocalId());
        SortedMap<String, String> identifiers = IdentifiersToDocumentLoader.loadIdentifiersForDocument(
                context.getContentResolver(), context.getResources(), documentUri);
        mDocX.setIdentifiers(identifiers);

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, buildShareMessage(mDocX));

        context.startActivity(intent);
    }

    @Override
    public void onTrashDocument(long localId) {
        // The event is logged before the update is attempted, so it is recorded even if trashing
        // then fails.
        EvmetorApplication.getEventsLogger().logDocumentMovedToTrash();
        setDocumentTrashed(localId, true);
    }

    @Override
    public void onUnfavouriteDocument(long localId) {
        setDocumentStarred(localId, false);
    }
}

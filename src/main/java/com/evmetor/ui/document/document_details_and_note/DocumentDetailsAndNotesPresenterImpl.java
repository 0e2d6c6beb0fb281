/*
 * Presents one document's details. run() starts a loader-backed observer on the document URI, and
 * each load result is passed on the next frame to showDocument. That method stores the document,
 * updates the view, picks the metadata-state panel, marks ungrouped documents read and publishes a
 * launcher shortcut. Generic document actions are forwarded to an embedded
 * DocumentOperationsPresenterImpl, whose delete and trash callbacks leave the screen. Listener
 * callbacks are called without null checks, so setListener must come before run. The document
 * field stays null until the first load, and onMetadataExtractionRequested reads it.
 */
package com.evmetor.ui.document.document_details_and_note;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import com.evmetor.R;
import com.evmetor.backend.DocumentMetadataExtractionFromHtmlService;
import com.evmetor.content.ProfileLoader;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.interactor.DocumentObserverInteractor;
import com.evmetor.interactor.DocumentUpdateInteractor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentX;
import com.evmetor.notifications.DocumentMetadataExtractionFromHtmlServiceNotificationsHelper;
import com.evmetor.sdk.model.Group;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.document.document_data_extraction_html.DocumentOngoingDataExtractionDialogFragment;
import com.evmetor.ui.document_operations.DocumentOperationsPresenterImpl;
import com.evmetor.ui.library_navigation.browserMode.LibraryContext;
import com.evmetor.util.PlatformUtils;

import java.util.ArrayList;
import java.util.List;

public class DocumentDetailsAndNotesPresenterImpl implements DocumentDetailsAndNotesPresenter {

    private final DocumentDetailsAndNotesView view;
    private final Uri documentUri;
    private final DocumentOperationsPresenterImpl operationsPresenter;

    private DocumentDetailsAndNotesPresenterListener listener;

    private final AppCompatActivity activity;
    private final DocumentObserverInteractor observerInteractor;
    /**
     * Last document delivered by the observer; null until the first non-null load.
     */
    private DocumentX document;
    private final DocumentUpdateInteractor updateInteractor;

    public DocumentDetailsAndNotesPresenterImpl(final AppCompatActivity activity,
                                                Uri documentUri,
                                                DocumentDetailsAndNotesView view,
                                                LoaderManager loaderManager,
                                                RequestsFactoryEx requestsFactory) {

        this.activity = activity;
        this.view = view;
        this.documentUri = documentUri;

        // Deleting the document or changing its trashed state both trigger a back press, so the
        // details screen closes after either action.
        operationsPresenter = new DocumentOperationsPresenterImpl(activity, view, requestsFactory) {
            @Override
            public void onDocumentDeleted() {
                activity.onBackPressed();
            }

            @Override
            public void onDocumentTrashedChanged(boolean isTrashed) {
                activity.onBackPressed();
            }
        };

        // The fixed number is this observer's loader id within the supplied LoaderManager, so it
        // must not clash with other loaders registered there.
        observerInteractor = new DocumentObserverInteractor(activity, loaderManager, 765267);

        observerInteractor.setCallback(new DocumentObserverInteractor.CallbackAdapter() {
            @Override
            public void onLoadFinished(int loaderId, final DocumentX document) {

                // Display is deferred to the next frame instead of being done inside the loader
                // callback.
                PlatformUtils.executeInNextFrame(new Runnable() {
                    @Override
                    public void run() {
                        showDocument(document);
                    }
                });
            }

            @Override
            public void onNoResult() {
                notifyDocumentNotFound();
            }
        });
        updateInteractor = new DocumentUpdateInteractor(activity, requestsFactory);
    }

    /**
     * Builds the intent the shortcut fires. The data is the document URI built from the remote id,
     * the target is the shortcuts activity, the profile id travels as an extra, and
     * FLAG_ACTIVITY_CLEAR_TASK asks the launch to clear the existing task.
     */
    private Intent createShortcutIntent(String profileId, Uri documentUri) {
        return new Intent("com.evmetor.DOCUMENT", documentUri)
                .setAction("com.evmetor.DOCUMENT")
                .setClassName("com.evmetor", "com.evmetor.ShortcutsActivity")
                .putExtra("com.evmetor.PROFILE.ID", profileId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /**
     * The field is set and the view is given the document before any state panel is chosen, so
     * getDocumentX and the panels see the new document.
     */
    private void showDocument(DocumentX document) {

        if (document == null) {
            listener.onDocumentFailedToOpen();
            return;
        }

        this.document = document;
        view.onDocumentLoaded(document);

        // The pending state opens the extraction dialog and returns at once, so such a document is
        // neither marked read nor given a shortcut by this load.
        switch (document.getMetadataState()) {
            case METADATA_EXTRACTION_AND_PDF_DOWNLOAD_PENDING:
                startDataExtraction();
                return;
            case CONFIRMATION_PENDING:
                view.showMetadataPendingToConfirmView();
                break;
            // With no URLs the failure view is shown; with URLs the document is shown as awaiting
            // confirmation instead. PDF_DOWNLOAD_FAILED below uses the same split.
            case EXTRACTION_FAILED:
                if(document.getUrls().isEmpty()) {
                    view.showMetadataExtractionFailedView(!document.getUrls().isEmpty());
                }
                else {
                    view.showMetadataPendingToConfirmView();
                }
                break;
            case PDF_DOWNLOAD_FAILED:
                if(document.getUrls().isEmpty()) {
                    view.showPdfLinkDownloadFailedView(!document.getUrls().isEmpty());
                }
                else {
                    view.showMetadataPendingToConfirmView();
                }
                break;
            case CONFIRMED:
                view.showMetadataConfirmedView();
                break;
        }

        //mark as read if the document is not in a group
        if (0L == document.getGroupLocalId()) {
            // This runs on every load that gets past the switch, not only the first, because
            // showDocument is called for each observer result.
            onMarkAsReadDocument(document.getLocalId());
        }

        //create shortcuts for app
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N_MR1) {
            // ShortcutManager exists only from API 25 (N_MR1), hence the version guard.
            final ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);

            final String profileId;
            Profile me = ProfileLoader.loadProfile(activity.getContentResolver(), EvmetorContentProvider.PROFILE_ME_CONTENT_URI);
            // Without a stored profile, a constant id is used so the shortcut can still be built.
            if (me == null) {
                profileId = "00000000-0000-0000-0000-000000000000";
            } else {
                profileId = me.id;
            }

            // The last path segment of the document URI must parse as the numeric local id, or
            // parseLong throws NumberFormatException.
            long localDocumentId = Long.parseLong(documentUri.getLastPathSegment());
            final String remoteId = new DatabaseUpdater(activity).getDocumentRemoteId(localDocumentId);

            // A document with no remote id yet gets no shortcut, since the shortcut's URI and id
            // are built from that remote id.
            if(remoteId==null) {
                return;
            }
            Intent recentlyOpenedShortcutIntent = createShortcutIntent(profileId, EvmetorContentProvider.DOCUMENTS_CONTENT_URI.buildUpon().appendPath(remoteId).build());
            // The id joins a prefix, the profile id and the remote id; for example, profile "p1"
            // and remote "r9" give "D_p1r9". Opening the same document under the same profile
            // always yields the same id.
            String shortcutId = "D_" + profileId + remoteId;

            recentlyOpenedShortcutIntent.putExtra("shortcutId", shortcutId);
            ShortcutInfo recentlyOpenedShortCut = new ShortcutInfo.Builder(activity, shortcutId)
                    .setShortLabel(document.getTitle())
                    .setLongLabel(document.getTitle())
                    .setIcon(Icon.createWithResource(activity, R.mipmap.ic_shortcut_document))
                    .setIntent(recentlyOpenedShortcutIntent)
                    .build();
            List<ShortcutInfo> shortcutInfoList = new ArrayList<>();
            shortcutInfoList.add(recentlyOpenedShortCut);
            // setDynamicShortcuts replaces the whole dynamic list, so only the most recently
            // opened document keeps a dynamic shortcut.
            shortcutManager.setDynamicShortcuts(shortcutInfoList);
        }
    }

    private void notifyDocumentNotFound() {
        listener.onDocumentNotFound();
    }

    /**
     * Shows the extraction dialog unless one with the same tag is already attached, so repeated
     * loads in the pending state do not stack dialogs.
     */
    private void startDataExtraction(){
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        String fragmentTag = DocumentOngoingDataExtractionDialogFragment.FRAGMENT_TAG;
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if(fragment!=null){
            return;
        }
        DocumentOngoingDataExtractionDialogFragment
                .newInstance(documentUri).show(activity.getSupportFragmentManager(), fragmentTag);
    }

    @Override
    public DocumentX getDocumentX() {
        return document;
    }

    /**
     * This method, and the is...Enabled and on...Document methods below up to onEmailDocumentPDF,
     * each pass their arguments unchanged to operationsPresenter.
     */
    @Override
    public void onAddDocumentToMyPublicationsConfirmed(long localDocumentId, boolean convert) {
        operationsPresenter.onAddDocumentToMyPublicationsConfirmed(localDocumentId, convert);
    }

    @Override
    public void run() {
        // Results of this observation arrive through the callback set in the constructor. Any
        // extraction notification posted for this document is then cleared.
        observerInteractor.init(documentUri);
        DocumentMetadataExtractionFromHtmlServiceNotificationsHelper
                .clearNotificationForDocumentUri(activity, documentUri);
    }

    @Override
    public void setListener(DocumentDetailsAndNotesPresenterListener l) {
        listener = l;
    }

    @Override
    public void onUp() {
        listener.onUpFromDocumentDetailsAndNotes();
    }

    @Override
    public boolean isAddDocumentToEnabled(DocumentX document) {
        return operationsPresenter.isAddDocumentToEnabled(document);
    }

    @Override
    public boolean isRestoreDocumentEnabled(DocumentX document, Group group) {
        return operationsPresenter.isRestoreDocumentEnabled(document, group);
    }

    @Override
    public boolean isUnfavoriteDocumentEnabled(DocumentX document) {
        return operationsPresenter.isUnfavoriteDocumentEnabled(document);
    }

    @Override
    public boolean isFavoriteDocumentEnabled(DocumentX document) {
        return operationsPresenter.isFavoriteDocumentEnabled(document);
    }

    @Override
    public boolean isEmailDocumentEnabled(DocumentX document) {
        return operationsPresenter.isEmailDocumentEnabled(document);
    }

    @Override
    public boolean isShareDocumentEnabled(DocumentX document) {
        return operationsPresenter.isShareDocumentEnabled(document);
    }

    @Override
    public boolean isDeleteDocumentEnabled(DocumentX document, Group group) {
        return operationsPresenter.isDeleteDocumentEnabled(document, group);
    }

    @Override
    public boolean isTrashDocumentEnabled(DocumentX document, Group group) {
        return operationsPresenter.isTrashDocumentEnabled(document, group);
    }

    @Override
    public boolean isMarkAsReadDocumentEnabled(DocumentX document, Group group) {
        return operationsPresenter.isMarkAsReadDocumentEnabled(document, group);
    }

    @Override
    public boolean isMarkAsUnreadDocumentEnabled(DocumentX document, Group group) {
        return operationsPresenter.isMarkAsUnreadDocumentEnabled(document, group);
    }

    @Override
    public void onMarkAsReadDocument(long localDocumentId) {
        operationsPresenter.onMarkAsReadDocument(localDocumentId);
    }

    @Override
    public void onMarkAsUnreadDocument(long localDocumentId) {
        operationsPresenter.onMarkAsUnreadDocument(localDocumentId);
    }

    @Override
    public void onFavouriteDocument(long localDocumentId) {
        operationsPresenter.onFavouriteDocument(localDocumentId);
    }

    @Override
    public void onUnfavouriteDocument(long localDocumentId) {
        operationsPresenter.onUnfavouriteDocument(localDocumentId);
    }

    @Override
    public void onRestoreDocument(long localDocumentId) {
        operationsPresenter.onRestoreDocument(localDocumentId);
    }

    @Override
    public void onTrashDocument(long localDocumentId) {
        operationsPresenter.onTrashDocument(localDocumentId);
    }

    @Override
    public void onDeleteDocument(long localDocumentId) {
        operationsPresenter.onDeleteDocument(localDocumentId);
    }

    @Override
    public void onAddDocumentTo(long localLibraryId, long documentId, int requestCode,
                                LibraryContext libraryContext) {
        operationsPresenter.onAddDocumentTo(localLibraryId, documentId, requestCode, libraryContext);
    }

    @Override
    public void onShareDocumentClicked(DocumentX document) {
        operationsPresenter.onShareDocumentClicked(document);
    }

    @Override
    public void onEmailDocumentPDF(DocumentX document) {
        operationsPresenter.onEmailDocumentPDF(document);
    }

    @Override
    public void onEditDocumentClicked() {
        // Editing is left to the listener, which gets the same URI the observer watches.
        listener.onEditDocumentRequested(documentUri);
    }

    @Override
    public boolean isEditDocumentEnabled(DocumentX document) {
        // Editing is refused when no document is loaded yet (null) or when it is in the trash.
        return document != null && !document.isTrashed();
    }

    @Override
    public void onMetadataExtractionRequested() {
        // Needs a loaded document: before the first load the field is null and this throws. With
        // no URLs, the confirmed view is shown. Otherwise the service is started with the first
        // URL only; for example, with ["a", "b"] only "a" is used.
        if(document.getUrls().isEmpty()) {
            view.showMetadataConfirmedView();
        }
        else{
            Intent intent = DocumentMetadataExtractionFromHtmlService
                    .getIntent(activity, documentUri, Uri.parse(document.getUrls().get(0)));
            activity.startService(intent);
        }
    }

    @Override
    public void onMetadataConfirmRequested() {
        // Only the metadata state is set, to CONFIRMED, with the other two parameters passed as
        // null. The view is not updated directly here.
        updateInteractor.execute(new DocumentUpdateInteractor.Params(
                documentUri, null, null, DocumentX.MetadataState.CONFIRMED));
    }

}

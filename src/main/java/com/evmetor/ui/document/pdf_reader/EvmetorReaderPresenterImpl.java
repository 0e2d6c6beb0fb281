/*
 * Connects the PDF reader view to the app's local database and file storage, and to its annotation
 * and read-position services. run() starts two loaders. One watches the file row and the other
 * watches the current user's profile. Each file delivery goes through handleDocumentFile, which
 * stores it, opens the binary only on the first load or when the local id changes, and pushes its
 * annotations to the view. Creating, updating and deleting annotations is handed to interactors
 * built from the requests factory. Read positions are saved when the reader is hidden and restored
 * in the background when it is shown or after the document loads. The listener and meProfile are
 * used without null checks, so setListener must precede run() and any callback.
 */
package com.evmetor.ui.document.pdf_reader;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.database.ProfilesTable;
import com.evmetor.interactor.FileObserverInteractor;
import com.evmetor.interactor.LoaderObserverInteractor;
import com.evmetor.interactor.PdfAnnotationDeleteInteractor;
import com.evmetor.interactor.PdfAnnotationInsertInteractor;
import com.evmetor.interactor.PdfAnnotationUpdateInteractor;
import com.evmetor.interactor.ProfileGetInteractor;
import com.evmetor.interactor.ProfileObserverInteractor;
import com.evmetor.interactor.ReadPositionInsertInteractor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.AnnotationX;
import com.evmetor.model.DocumentFile;
import com.evmetor.sdk.model.Annotation;
import com.evmetor.sdk.model.Point;
import com.evmetor.sdk.model.Profile;
import com.evmetor.sdk.model.ReadPosition;
import com.evmetor.ui.AsyncJob;
import com.evmetor.util.ConfigManager;
import com.evmetor.util.PlatformUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EvmetorReaderPresenterImpl implements ReaderPresenter {
    private final Activity activity;
    private final ReaderView view;
    /**
     * Null until the file loader delivers a row; isReadOnlyMode and onVisibleToUserChanged treat
     * null as "not ready yet".
     */
    private DocumentFile documentFile;
    /**
     * Null until the profile loader delivers; the annotation-creation methods read its id
     * directly, so they must not run before that.
     */
    private Profile meProfile;
    private final Uri fileUri;
    private final ProfileGetInteractor profileGetInteractor;
    private final ProfileObserverInteractor profileObserver;
    private final FileObserverInteractor fileObserver;
    private final ConfigManager configManager;
    private final PdfAnnotationInsertInteractor annotationInsertInteractor;
    private final PdfAnnotationUpdateInteractor annotationUpdateInteractor;
    private final PdfAnnotationDeleteInteractor annotationDeleteInteractor;
    private final ReadPositionInsertInteractor readPositionInsertInteractor;
    /**
     * Set through setListener and called without a null check on every fatal error, navigation and
     * toggle path.
     */
    private ReaderListener listener;

    /**
     * Only builds and configures collaborators; neither loader starts until run() calls init on
     * the observers.
     */
    public EvmetorReaderPresenterImpl(
            Activity activity,
            LoaderManager lm,
            ReaderView view,
            RequestsFactoryEx requestsFactory,
            Uri fileUri) {
        configManager = EvmetorApplication.getConfigurationManager();
        this.activity = activity;
        this.view = view;
        this.fileUri = fileUri;
        profileGetInteractor = new ProfileGetInteractor(activity);

        profileObserver = new ProfileObserverInteractor(activity, lm, 54234);
        profileObserver.setCallback(new LoaderObserverInteractor.Callback<Profile>() {
            @Override
            public void onLoadFinished(int loaderId, Profile data) {
                // A null profile is handled as fatal in setMeProfile; resets and empty results are
                // ignored, so meProfile keeps its last value.
                setMeProfile(data);
            }

            @Override
            public void onLoadReset(int loaderId) {

            }

            @Override
            public void onNoResult() {

            }
        });

        fileObserver = new FileObserverInteractor(activity, lm, 78789);
        fileObserver.setCallback(new FileObserverInteractor.CallbackAdapter() {
            @Override
            public void onLoadFinished(int loaderId, DocumentFile data) {
                Log.v(TAG, "File load finished");
                // Runs on every delivery from the observer, not just the first, so
                // handleDocumentFile has to tell a refresh of the same file from a different file.
                handleDocumentFile(data);
            }
        });

        // All four interactors share the activity and the requests factory passed to the
        // constructor.
        annotationInsertInteractor = new PdfAnnotationInsertInteractor(activity, requestsFactory);
        annotationUpdateInteractor = new PdfAnnotationUpdateInteractor(activity, requestsFactory);
        annotationDeleteInteractor = new PdfAnnotationDeleteInteractor(activity, requestsFactory);
        readPositionInsertInteractor = new ReadPositionInsertInteractor(activity, requestsFactory);
    }

    /**
     * Blocking database read, run from the background side of restoreReadPosition. It needs
     * documentFile to be non-null and matches rows on its local id. It builds a ReadPosition from
     * the page and vertical columns and returns null when no row exists.
     */
    @Nullable
    private ReadPosition queryReadPosition() {
        Cursor c = null;
        try {
            c = this.activity.getContentResolver().query(
                    EvmetorContentProvider.READ_POSITIONS_CONTENT_URI,
                    new String[]{
                                "read_position_page",
                                "read_position_vertical"},
                    "fk_read_position_file_local_id=?",
                    new String[]{String.valueOf(documentFile.getFileLocalId())},
                    null);
            // Only the first matching row is used if there are several; an empty cursor falls
            // through to return null.
            if (c.moveToFirst()) {
                return new ReadPosition.Builder()
                        .setPage(c.getInt(c.getColumnIndex("read_position_page")))
                        .setVerticalPosition(c.getInt(c.getColumnIndex("read_position_vertical")))
                        .build();
            }
        } finally {
            // Closing in finally covers both the early return with a result and the path with no
            // rows.
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * A null delivery is fatal. Otherwise, for example, a first delivery with local id 5 opens the
     * file, a later delivery with id 5 only refreshes the annotations, and a delivery with id 7
     * opens the new file.
     */
    private void handleDocumentFile(DocumentFile data) {
        if (data == null) {
            Log.e(TAG, "Document file is null");
            view.showError(R.string.pdf_error_generic);
            listener.onFatalErrorOnPdfReader();
            return;
        }

        Log.v(TAG, "Loaded document file: " + data + " with " + data.getAnnotations().size() + " annotations.");

        boolean openFile;
        if (this.documentFile == null) {
            openFile = true;
        } else {
            // Only open the file again if the document file refers to a different file.
            openFile = (this.documentFile.getFileLocalId() != data.getFileLocalId());
        }
        // Stored before opening so later callbacks such as onDocumentLoaded and saveReadPosition
        // see the current row.
        this.documentFile = data;
        if (openFile) {
            openBinaryFile(this.documentFile);
        }
        // Runs on every delivery, including those that don't reopen the file; onDocumentLoaded
        // sets the annotations again once the view has rendered.
        try {
            this.view.setAnnotations(this.documentFile.getAnnotations());
        } catch (PdfException e) {
            Log.e(TAG, "Error adding annotation to the view", e);
            this.view.showError(R.string.pdf_error_generic);
        }
    }

    /**
     * A null profile shows a generic error and ends the reader through the listener; a non-null
     * profile replaces any earlier one.
     */
    private void setMeProfile(Profile me) {
        if (me == null) {
            Log.e(TAG, "Me profile could not be loaded");
            this.view.showError(R.string.pdf_error_generic);
            this.listener.onFatalErrorOnPdfReader();
            return;
        }

        this.meProfile = me;
    }

    @Override
    public int getDefaultAnnotationColor() {
        // Read from the configuration on every call, so a change saved by
        // onDefaultAnnotationCreationColorChanged is seen at once.
        return EvmetorApplication.getConfigurationManager()
                .getDefaultAnnotationCreationColor();
    }

    @Override
    public Profile getMeProfile() {
        return meProfile;
    }

    /**
     * Blocks the calling thread. Any exception yields ProfilesTable.DELETED_PROFILE, so callers
     * never get an exception from here.
     */
    @Override
    public Profile getProfile(String profileId) {
        try {
            return profileGetInteractor.executeBlocking(profileId);
        } catch (Exception e) {
            Log.e(TAG, "getProfile: ", e );
            return ProfilesTable.DELETED_PROFILE;
        }
    }

    /**
     * Checks that the current files folder is readable, then that the named file exists, and only
     * then hands a file URI to the view. Each failure shows its own error, and all of them except
     * the folder case also end the reader through the listener.
     */
    private void openBinaryFile(DocumentFile documentFile) {
        Log.d(TAG, "openBinaryFile() called with: documentFile = [" + documentFile + "]");

        File filesFolder = configManager.getCurrentFilesFolder();
        if (filesFolder == null || !filesFolder.canRead()) {

            // When filesFolder is null, equals(null) is false, so a missing folder always gets the
            // SD-card-not-found title and message.
            boolean isInternal = EvmetorApplication.getConfigurationManager().getNonRemovableFilesFolder().equals(filesFolder);

            int errorMessageRes = isInternal
                    ? R.string.files_folder_cannot_access_description
                    : R.string.files_folder_sd_card_not_found_description;

            int errorTitleRes = isInternal
                    ? R.string.files_folder_cannot_access
                    : R.string.files_folder_sd_card_not_found;

            view.showFilesFolderUnavailableError(errorTitleRes, errorMessageRes);
            return;
        }

        // Reads the current files folder again instead of reusing filesFolder; both calls must
        // return the same folder for the check above to cover this path.
        File file = new File(configManager.getCurrentFilesFolder(),
                documentFile.getPhysicalFileName());

        if (!file.exists()) {
            // The file is no longer on disk
            EvmetorApplication.getDownloader().updateFileDownloadStatusInDatabaseForFileName(
                    documentFile.getPhysicalFileName(), -1);
            view.showError(R.string.error_file_deleted);
            listener.onFatalErrorOnPdfReader();
            return;
        }

        try {
            view.openPdfFile(Uri.fromFile(file));
        } catch (Exception ex) {
            // Any exception from the view's open call is treated as an unreadable PDF and ends the
            // reader.
            onCannotLoadPdfError(ex);
        }
    }

    /**
     * Saves the view's current position against this file's row, identified by appending its local
     * id to the files URI. Index 1 is the vertical offset and index 2 the page, so {x, 340, 3}
     * saves page 3 at offset 340. A null array or a page below 1 saves nothing.
     */
    private void saveReadPosition() {
        int[] positions = view.getCurrentScrollPosition();
        if (positions == null) {
            return;
        }
        int page = positions[2];
        int verticalPosition = positions[1];
        if (page < 1) {
            return;
        }
        Uri fileUri = ContentUris.withAppendedId(
                EvmetorContentProvider.FILES_CONTENT_URI,
                documentFile.getFileLocalId());
        readPositionInsertInteractor.execute(
                new ReadPositionInsertInteractor.Params(fileUri, page, verticalPosition)
        );
    }

    /**
     * Loads the annotation_colors array resource on each call, boxes it into a list and checks
     * membership. A color matches only if it is exactly equal to an entry, alpha included.
     */
    @Override
    public boolean isEvmetorStandardColor(int color) {
        int[] standardColors = activity.getResources().getIntArray(R.array.annotation_colors);
        List<Integer> colorsList = new ArrayList<>(standardColors.length);
        for (int standardColor : standardColors) {
            colorsList.add(standardColor);
        }

        return colorsList.indexOf(color) > -1;
    }

    @Override
    public boolean isReadOnlyMode() {
        // Read-only until the file row arrives, and again whenever its document is trashed.
        return documentFile == null || documentFile.getDocumentX().isTrashed();
    }

    /**
     * The query runs through AsyncJob's doInBackground, and the scroll happens in consumeResult
     * with x fixed at 0. If no position is stored, the view is not moved.
     */
    private void restoreReadPosition() {
        new AsyncJob<ReadPosition>() {

            @Override
            public void consumeResult(ReadPosition readPosition) {
                if (readPosition != null) {
                    view.scrollToDocPosition(0f, readPosition.verticalPosition, readPosition.page);
                }
            }

            @Override
            public ReadPosition doInBackground() {
                return queryReadPosition();
            }
        }.execute();
    }

    /**
     * Shared by both delete callbacks after they log their own event; the URI is passed to the
     * delete interactor unchanged.
     */
    public void onAnnotationDeleted(Uri annotation) {
        annotationDeleteInteractor.execute(annotation);
    }

    @Override
    public void onCannotLoadInvalidPdfError() {
        Log.e(TAG, "The PDF seems invalid or corrupted");
        view.showError(R.string.pdf_error_pdf_invalid);
        listener.onFatalErrorOnPdfReader();
    }

    @Override
    public void onCannotLoadPdfError(Exception e) {
        Log.e(TAG, "Could not load pdf file", e);
        view.showError(R.string.pdf_error_could_not_open_file);
        listener.onFatalErrorOnPdfReader();
    }

    @Override
    public void onCopyTextClicked(String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label given to the clipboard is not important
        ClipData clip = ClipData.newPlainText("text label", text);
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public void onCreateHighlightAnnotation(int color, Annotation.Position... positions) {
        EvmetorApplication.getEventsLogger().logAnnotationHighlightAdded();

        // Passes every selected position and a null text; meProfile must already be loaded.
        annotationInsertInteractor.execute(
                new PdfAnnotationInsertInteractor.Params(
                        documentFile,
                        Annotation.Type.HIGHLIGHT,
                        color,
                        null,
                        meProfile.id,
                        positions));
    }

    @Override
    public void onCreateTextNoteAnnotation(int color, String text, Annotation.Position... positions) {
        // An empty selection creates no note and logs no event.
        if(positions.length == 0) {
            return;
        }
        EvmetorApplication.getEventsLogger().logAnnotationNoteAdded();

        // Only the first position is kept, collapsed to a point: its top-left corner becomes both
        // corners.
        Annotation.Position position = new Annotation.Position(positions[0].topLeft, positions[0].topLeft, positions[0].page);
        annotationInsertInteractor.execute(
                new PdfAnnotationInsertInteractor.Params(
                        documentFile,
                        Annotation.Type.STICKY_NOTE,
                        color,
                        text,
                        meProfile.id,
                        position));

    }

    @Override
    public void onDefaultAnnotationCreationColorChanged(int color) {
        EvmetorApplication.getConfigurationManager().setDefaultAnnotationCreationColor(color);
    }

    @Override
    public void onDeleteTextNoteAnnotation(Uri annotationWebUri) {
        EvmetorApplication.getEventsLogger().logAnnotationNoteDeleted();
        onAnnotationDeleted(annotationWebUri);
    }

    @Override
    public void onDeletedHighlightAnnotation(Uri annotationWebUri) {
        EvmetorApplication.getEventsLogger().logAnnotationHighlightDeleted();
        onAnnotationDeleted(annotationWebUri);
    }

    @Override
    public void onDestroy() {
        listener.onExitingReader();
    }

    @Override
    public void onDocumentLoaded() {
        // Called by the view after rendering; it reads documentFile directly, so the file row must
        // already have arrived.
        Log.d(TAG, "onDocumentLoaded() called "+documentFile.getRemoteId());
        try {
            view.setAnnotations(documentFile.getAnnotations());
        } catch (PdfException e) {
            Log.e(TAG, "Error adding annotation to the view", e);
            view.showError(R.string.pdf_error_generic);
        }
        // Restores the saved position only after the annotations are in place.
        restoreReadPosition();

    }

    @Override
    public void onExternalLinkClicked(String url) {
        PlatformUtils.openUrl(url, activity);
    }

    @Override
    public void onFullScreenToggle() {
        listener.onFullReaderToggle();
    }

    @Override
    public void onPdfInteractionError(PdfException e) {
        Log.e(TAG, "Error with pdf interaction:", e);
        view.showError(R.string.pdf_error_generic);
    }

    @Override
    public void onPdfLibraryInitializationError(PdfException e) {
        Log.e(TAG, "Error initializing reader", e);
        view.showError(R.string.pdf_could_not_initialize);
        listener.onFatalErrorOnPdfReader();
    }

    @Override
    public void onSelectTextNoteAnnotation(AnnotationX annotation) {
        EvmetorApplication.getEventsLogger().logAnnotationNoteViewed();
    }

    @Override
    public void onToolbarVisibilityToggle() {
        listener.onToolbarVisibilityToggle();
    }

    @Override
    public void onUpPressed() {
        listener.onUpFromReader();
    }

    @Override
    public void onUpdateAnnotation(Uri uri, @Nullable Integer color, @Nullable String textContent, @Nullable Point positionChange) {
        // With nothing to change, no update is sent and no event is logged.
        if(color==null && textContent==null && positionChange==null) return;

        // Only a position change logs the note-moved event; color or text changes are sent without
        // logging.
        if(positionChange != null) {
            EvmetorApplication.getEventsLogger().logAnnotationNoteMoved();
        }

        annotationUpdateInteractor.execute(
                new PdfAnnotationUpdateInteractor.Params(
                        uri,
                        color,
                        textContent,
                        positionChange));
    }

    /**
     * Ignored until the file row has loaded. Becoming visible restores the stored position, and
     * being hidden saves the current one.
     */
    @Override
    public void onVisibleToUserChanged(boolean visible) {
        if (documentFile!=null){
            if (visible){
                restoreReadPosition();
            }else{
                saveReadPosition();
            }
        }
    }

    /**
     * Starts both loaders; the file and the profile may arrive in either order, so nothing here
     * may assume one comes before the other.
     */
    @Override
    public void run() {
        fileObserver.init(fileUri);
        profileObserver.init(EvmetorContentProvider.PROFILE_ME_CONTENT_URI);

    }

    @Override
    public void setListener(ReaderListener listener) {
        this.listener = listener;
    }
}

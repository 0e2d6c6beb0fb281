/*
 * Presenter that connects the reader view to the app's data and configuration. run checks the
 * user's profile and starts the annotation loader. openDocument opens the PDF and starts the
 * document loader, but only when the file changes. Loaded documents and screens that become
 * visible trigger annotation loading, and a hidden reader saves its read position. Creating,
 * updating and deleting annotations are handed to async tasks, most of them after an analytics
 * event. The listener must be set before run or any callback that reaches it, since none of them
 * check it for null.
 */
package com.evmetor.ui.reader;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.api.model.Annotation;
import com.evmetor.api.model.Box;
import com.evmetor.api.model.Point;
import com.evmetor.api.model.ReadPosition;
import com.evmetor.content.ProfileX;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.AnnotationX;
import com.evmetor.model.DocumentFile;
import com.evmetor.sync.DatabaseUpdater;
import com.evmetor.util.PlatformUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import unnamed.AnnotationLoaderCallback;
import unnamed.CreateHighlightTask;
import unnamed.CreateTextNoteTask;
import unnamed.DeleteAnnotationTask;
import unnamed.DocumentLoaderCallback;
import unnamed.LoadAnnotationsTask;
import unnamed.SaveReadPositionTask;
import unnamed.UpdateAnnotationTask;

public class EvmetorReaderPresenterImpl implements ReaderPresenter {

    /**
     * Supplies the content resolver, clipboard service and context for the tasks.
     */
    private final Activity activity;
    private final LoaderManager loaderManager;
    /**
     * Set through setListener and used without null checks by the error, navigation and destroy
     * callbacks.
     */
    private ReaderPresenter.ReaderListener listener;
    private final ReaderView readerView;

    /**
     * Read once, in the constructor; run stops with a fatal error when it is null.
     */
    private final ProfileX meProfile;

    /**
     * Null until openDocument receives a file. While null, the reader is read-only and visibility
     * changes do nothing.
     */
    private DocumentFile documentFile;
    private Uri fileUri;

    public EvmetorReaderPresenterImpl(Activity activity, LoaderManager loaderManager, ReaderView pdfReaderView, Uri fileUri) {
        this.activity = activity;
        this.loaderManager = loaderManager;
        this.readerView = pdfReaderView;
        this.fileUri = fileUri;
        this.meProfile = EvmetorApplication.getMeProfile();
    }

    @Override
    public void onDestroy() {
        listener.onExitingReader();
    }

    @Override
    public void onUpPressed() {
        listener.onUpFromReader();
    }

    @Override
    public void onVisibleToUserChanged(boolean visibleToUser) {
        if(documentFile != null) {
            // Becoming visible reloads annotations; being hidden saves the read position.
            if(visibleToUser) {
                loadAnnotations();
            } else {
                saveReadPosition();
            }
        }
    }

    @Override
    public void run() {
        if (meProfile == null) {
            Log.e(TAG, "Me profile could not be loaded");
            readerView.showError(R.string.pdf_reader_cannot_load_pdf_file_error);
            listener.onFatalErrorOnPdfReader();
            return;
        }

        // Loader id 0 is used for annotations and id 1 for the document, so LoaderManager keeps
        // them apart instead of reusing one loader for both.
        loaderManager.initLoader(0, null, new AnnotationLoaderCallback(this, null));
    }

    @Override
    public boolean isReadOnlyMode() {
        // Read-only either before a document is known or when the document is in the trash.
        return documentFile == null || documentFile.getDocumentX().isTrashed();
    }

    @Override
    public ProfileX getMeProfile() {
        return meProfile;
    }

    @Override
    public void onDocumentLoaded() {
        loadAnnotations();
    }

    @Override
    public void setListener(ReaderListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFullScreenToggle() {
        listener.onFullReaderToggle();
    }

    @Override
    public void onToolbarVisibilityToggle() {
        listener.onToolbarVisibilityToggle();
    }

    @Override
    public void onCopyTextClicked(String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the primary clip with the text as plain text.
        clipboard.setPrimaryClip(ClipData.newPlainText("text label", text));
    }

    @Override
    public void onExternalLinkClicked(String url) {
        PlatformUtils.openUrl(url, activity);
    }

    @Override
    public void onSelectTextNoteAnnotation(AnnotationX annotation) {
        EvmetorApplication.getAnalyticsManager().trackAnnotationNoteViewed();
    }

    @Override
    public void onPdfLibraryInitializationError(ReaderPresenter.PdfException exception) {
        Log.e(TAG, "Error initializing reader", exception);
        readerView.showError(R.string.pdf_reader_cannot_initialize_reader);
        listener.onFatalErrorOnPdfReader();
    }

    @Override
    public void onPdfInteractionError(ReaderPresenter.PdfException exception) {
        Log.e(TAG, "Error with pdf interaction:", exception);
        readerView.showError(R.string.pdf_reader_cannot_load_pdf_file_error);
    }

    @Override
    public void onCannotLoadInvalidPdfError() {
        Log.e(TAG, "The PDF seems invalid or corrupted");
        readerView.showError(R.string.pdf_reader_cannot_process_file);
        listener.onFatalErrorOnPdfReader();
    }

    @Override
    public void onCannotLoadPdfError(Exception exception) {
        Log.e(TAG, "Could load pdf file", exception);
        readerView.showError(R.string.pdf_reader_cannot_load_file_error);
        listener.onFatalErrorOnPdfReader();
    }

    @Override
    public boolean isColorAnnotationEnabled() {
        return EvmetorApplication.getConfigurationManager().isAnnotationColorEnabled();
    }

    @Override
    public void onCreateHighlightAnnotation(Box[] boxes, int color) {
        EvmetorApplication.getAnalyticsManager().trackAnnotationHighlightAdded();

        CreateHighlightTask createHighlightTask = new CreateHighlightTask(this, activity, boxes, color);
        createHighlightTask.execute();
    }

    @Override
    public void onCreateTextNoteAnnotation(Box[] boxes, int color, String annotationText) {
        EvmetorApplication.getAnalyticsManager().trackAnnotationNoteAdded();

        CreateTextNoteTask createTextNoteTask = new CreateTextNoteTask(this, activity, boxes, color, annotationText);
        createTextNoteTask.execute();
    }

    @Override
    public void onUpdateAnnotation(Uri annotation, @Nullable Integer color, @Nullable String text, @Nullable Point point) {
        // Nothing is sent when all three fields are null; any single non-null field starts an
        // update task.
        if (color == null && text == null && point == null) {
            return;
        }

        UpdateAnnotationTask updateAnnotationTask = new UpdateAnnotationTask(this, activity, text, color, point, annotation);
        updateAnnotationTask.execute();
    }

    @Override
    public void onDeletedHighlightAnnotation(Uri annotation) {
        EvmetorApplication.getAnalyticsManager().trackAnnotationHighlightDeleted();
        onAnnotationDeleted(annotation);
    }

    @Override
    public void onDeleteTextNoteAnnotation(Uri annotation) {
        EvmetorApplication.getAnalyticsManager().trackAnnotationNoteDeleted();
        onAnnotationDeleted(annotation);
    }

    /**
     * Shared by both delete handlers, which track their own analytics event first.
     */
    public void onAnnotationDeleted(Uri annotation) {
        DeleteAnnotationTask deleteAnnotationTask = new DeleteAnnotationTask(this, activity, annotation);
        deleteAnnotationTask.execute();
    }

    @Override
    public int getDefaultAnnotationColor() {
        return EvmetorApplication.getConfigurationManager().getDefaultAnnotationCreationColor();
    }

    @Override
    public void onDefaultAnnotationCreationColorChanged(int newColor) {
        EvmetorApplication.getConfigurationManager().setDefaultAnnotationCreationColor(newColor);
    }

    /**
     * Writes one annotation row, then one box row per box, and returns the annotation's URI. The
     * box rows need the new row's local id, so they are inserted after it.
     */
    private Uri insertAnnotation(Annotation.Type annotationType, Box[] boxes, int color, String text) {
        ContentValues values = new ContentValues();
        values.put("type", annotationType.name);
        // The creation time is stored in milliseconds since the epoch.
        values.put("created", System.currentTimeMillis());

        String visibility;

        //No group, it's private
        if (0l ==  documentFile.getDocumentX().getGroupLocalId()) {
            visibility = Annotation.PrivacyLevel.PRIVATE.name;
        } else {
            visibility = Annotation.PrivacyLevel.GROUP.name;
        }

        // A document in group 12 gets GROUP; group local id 0 gets PRIVATE. The enum's name field
        // is what is stored.
        values.put("privacy_level", visibility);

        values.put("file_hash", documentFile.getFileHash());
        values.put("fk_document_local_id", documentFile.getDocumentLocalId());
        values.put("fk_profile_id", meProfile.id);
        values.put("text", text);
        values.put("color", color);

        Uri annotationInsertUri = activity.getContentResolver().insert(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, values);

        DatabaseUpdater dbUpdater = new DatabaseUpdater(activity);
        // The local id is the last path segment of the returned URI: ".../57" gives 57. A segment
        // that is not a number throws NumberFormatException.
        long annotationLocalId = Long.parseLong(annotationInsertUri.getLastPathSegment());

        for (Box box : boxes) {
            ContentValues boxValues = dbUpdater.createAnnotationBoxContentValues(box, annotationLocalId);
            activity.getContentResolver().insert(EvmetorContentProvider.ANNOTATION_BOXES_CONTENT_URI, boxValues);
        }

        return annotationInsertUri;
    }

    /**
     * A null file is fatal. Otherwise the file is reopened only for the first document or when the
     * file local id changes. The same file id with a new DocumentFile just swaps the metadata,
     * which can change read-only mode.
     */
    private void openDocument(DocumentFile newFile) {
        if (newFile == null) {
            Log.e(TAG, "Document file is null");
            readerView.showError(R.string.pdf_reader_cannot_load_pdf_file_error);
            listener.onFatalErrorOnPdfReader();
        } else {
            boolean reloadFile = this.documentFile == null || (this.documentFile.getFileLocalId() != newFile.getFileLocalId());

            this.documentFile = newFile;
            // The path is built every time but opened only on reload.
            File pdfFile = new File(EvmetorApplication.getConfigurationManager().getCurrentFilesFolder(), documentFile.getPhysicalFileName());
            if (reloadFile) {
                try {
                    // The document loader starts only after the view has accepted the stream. Any
                    // exception from either step, such as a missing file, goes to
                    // onCannotLoadPdfError, which is fatal.
                    readerView.openPdfFile(new FileInputStream(pdfFile));
                    loaderManager.initLoader(1, null, new DocumentLoaderCallback(this, null));
                } catch (Exception exception) {
                    onCannotLoadPdfError(exception);
                }
            }
        }
    }

    private void showAnnotations(List annotations) {
        // A PdfException here is shown as an error but is not reported to the listener as fatal.
        try {
            Log.v(TAG, "Loaded " + annotations.size() + " annotations");
            readerView.setAnnotations(annotations);
        } catch (ReaderPresenter.PdfException exception) {
            Log.e(TAG, "Error adding annotation to the view", exception);
            readerView.showError(R.string.pdf_reader_cannot_load_pdf_file_error);
        }
    }

    private void loadAnnotations() {
        new LoadAnnotationsTask(this).execute();
    }

    @Nullable
    private ReadPosition queryReadPosition() {
        Cursor cursor = null;

        try {
            cursor = activity.getContentResolver().query(EvmetorContentProvider.READ_POSITIONS_CONTENT_URI, new String[]
                    {
                            "read_position_page",
                            "read_position_vertical"
                    }, "fk_read_position_file_local_id=?", new String[] {String.valueOf(documentFile.getFileLocalId())}, null);

            if(cursor.moveToFirst()) {
                return (new ReadPosition.Builder().
                                setPage(cursor.getInt(cursor.getColumnIndex("read_position_page"))).
                                setVerticalPosition(cursor.getInt(cursor.getColumnIndex("read_position_vertical"))).build());
            } else {
                return null;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void saveReadPosition() {
        //Not calling to the database if nothing is going to be stored
        int [] currentPosition = readerView.getCurrentScrollPosition();
        if (currentPosition != null) {
            // Index 2 of the view's scroll-position array is read as the page and index 1 as the
            // vertical offset. The save runs in a background task.
            int currentPage = currentPosition[2];
            int verticalPosition = currentPosition[1];
            Log.d(TAG, "Saving current position, page: " + currentPage + ", verticalPosition: " + verticalPosition);
            new SaveReadPositionTask(this, activity, currentPage, verticalPosition).execute();
        }
    }
}

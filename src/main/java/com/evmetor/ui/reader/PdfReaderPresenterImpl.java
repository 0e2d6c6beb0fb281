/*
 * Shows a PDF opened from an arbitrary content URI with no annotation support, acting as the
 * ReaderPresenter behind ReaderFragment. run reads the URI through the activity's content resolver
 * and hands the stream to the view. Later view events come back through the callbacks. Navigation
 * and fatal errors are passed to the ReaderListener, copy goes to the clipboard and links go to
 * PlatformUtils. The annotation callbacks have empty bodies.
 */
package com.evmetor.ui.reader;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.api.model.Box;
import com.evmetor.api.model.Point;
import com.evmetor.content.ProfileX;
import com.evmetor.model.AnnotationX;
import com.evmetor.util.PlatformUtils;

/**
 * Presenter for files outside the Evmetor content provider. It is always read-only: the
 * annotation callbacks do nothing, getMeProfile returns null and colour annotation is off.
 */
public class PdfReaderPresenterImpl implements ReaderPresenter {
    private final ReaderView readerView;
    private final Activity activity;
    private Uri fileUri;
    /**
     * Set by setListener; the toggle, up, destroy and fatal-error callbacks dereference it, so it
     * must be set before any of them run.
     */
    private ReaderListener listener;

    public PdfReaderPresenterImpl(Activity activity, ReaderView readerView, Uri fileUri) {
        this.activity = activity;
        this.readerView = readerView;
        this.fileUri = fileUri;
    }

    /**
     * Any failure to open the stream, such as a missing file or a refused permission, goes to
     * onCannotLoadPdfError and so ends as a fatal error. Parsing errors are caught inside the
     * view's openPdfFile and reported back separately.
     */
    @Override
    public void run() {
        try {
            readerView.openPdfFile(activity.getContentResolver().openInputStream(fileUri));
        } catch (Exception e) {
            onCannotLoadPdfError(e);
        }
    }

    @Override
    public void setListener(ReaderListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isReadOnlyMode() {
        return true;
    }

    @Override
    public ProfileX getMeProfile() {
        return null;
    }

    @Override
    public void onDocumentLoaded() {
    }

    @Override
    public void onFullScreenToggle() {
        this.listener.onFullReaderToggle();
    }

    @Override
    public void onToolbarVisibilityToggle() {
        this.listener.onToolbarVisibilityToggle();
    }

    /**
     * Replaces whatever is on the system clipboard with the text as a plain-text clip; the label
     * string only names the clip and is not copied.
     */
    @Override
    public void onCopyTextClicked(final String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text label", text);
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public void onExternalLinkClicked(final String uriStr) {
        PlatformUtils.openUrl(uriStr, activity);
    }

    /**
     * Errors during library start-up, loading or invalid-file detection also call
     * onFatalErrorOnPdfReader; interaction errors only show a message, so the reader stays usable.
     */
    @Override
    public void onPdfLibraryInitializationError(PdfException cause) {
        Log.e(TAG, "Error initializing reader", cause);
        this.readerView.showError(R.string.reader_error_initialisation);
        listener.onFatalErrorOnPdfReader();
    }

    /**
     * Non-fatal: only logs and shows a message, without notifying the listener.
     */
    @Override
    public void onPdfInteractionError(PdfException cause) {
        Log.e(TAG, "Error with pdf interaction:", cause);
        readerView.showError(R.string.reader_error_interacting_with_pdf);
    }

    @Override
    public void onCannotLoadInvalidPdfError() {
        Log.e(TAG, "The PDF seems invalid or corrupted");
        readerView.showError(R.string.reader_error_invalid_pdf_file);
        listener.onFatalErrorOnPdfReader();
    }

    @Override
    public void onCannotLoadPdfError(Exception cause) {
        Log.e(TAG, "Could load pdf file", cause);
        readerView.showError(R.string.reader_error_loading_pdf);
        listener.onFatalErrorOnPdfReader();
    }

    @Override
    public boolean isColorAnnotationEnabled() {
        return false;
    }

    @Override
    public void onUpPressed() {
        listener.onUpFromReader();
    }

    @Override
    public void onVisibleToUserChanged(final boolean visibleToUser) {
        //do nothing
    }

    /**
     * Called from ReaderFragment.onDestroyView after the PDF view has been destroyed.
     */
    @Override
    public void onDestroy() {
        this.listener.onExitingReader();
    }

    //annotation stuff that here is not applicable
    @Override
    public void onSelectTextNoteAnnotation(AnnotationX annotation) {
    }

    @Override
    public void onCreateHighlightAnnotation(Box[] positions, int color) {
    }

    @Override
    public void onCreateTextNoteAnnotation(Box[] positions, int color, String comment) {
    }

    @Override
    public void onUpdateAnnotation(Uri annotationUri, @Nullable Integer color, @Nullable String newComment, @Nullable Point translation) {
    }

    @Override
    public void onDeletedHighlightAnnotation(Uri annotationUri) {
    }

    @Override
    public void onDeleteTextNoteAnnotation(Uri annotationUri) {
    }

    @Override
    public void onDefaultAnnotationCreationColorChanged(int newColor) {
    }

    /**
     * Still reads the app-wide configured colour even though annotation creation is a no-op here,
     * so callers asking for a default always get a real value.
     */
    @Override
    public int getDefaultAnnotationColor() {
        return EvmetorApplication.getConfigurationManager().getDefaultAnnotationCreationColor();
    }
}

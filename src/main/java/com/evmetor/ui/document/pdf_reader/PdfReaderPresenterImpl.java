/*
 * Drives the same reader view as a read-only viewer that opens a PDF straight from a content URI
 * stream, with no database, profile or annotation support. run() opens an input stream through the
 * content resolver and hands it to the view. Any failure becomes a fatal error reported through
 * the listener. Annotation, color and visibility callbacks do nothing, read-only mode is always
 * on, and profile lookups return null. Navigation and toolbar events go to the listener, so
 * setListener must be called before run().
 */
package com.evmetor.ui.document.pdf_reader;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.model.AnnotationX;
import com.evmetor.sdk.model.Annotation;
import com.evmetor.sdk.model.Point;
import com.evmetor.sdk.model.Profile;
import com.evmetor.util.PlatformUtils;

public class PdfReaderPresenterImpl implements ReaderPresenter {


    private final Activity activity;
    private final ReaderPresenter.ReaderView view;
    /**
     * Read only by run(), which opens it through the content resolver; it may be any URI the
     * resolver can stream.
     */
    private Uri fileUri;
    private ReaderListener listener;

    public PdfReaderPresenterImpl(
            Activity activity,
            ReaderPresenter.ReaderView view,
            Uri fileUri) {
        this.activity = activity;
        this.view = view;
        this.fileUri = fileUri;
    }

    @Override
    public int getDefaultAnnotationColor() {
        return EvmetorApplication.getConfigurationManager().getDefaultAnnotationCreationColor();
    }

    @Override
    public Profile getMeProfile() {
        // No profile is ever loaded here, so callers get null.
        return null;
    }

    @Override
    public Profile getProfile(String profileId) {
        // Returns null for every id, unlike the other presenter, which falls back to a
        // deleted-profile placeholder.
        return null;
    }

    @Override
    public boolean isEvmetorStandardColor(int color) {
        // Reports every color as non-standard, since no color list is consulted.
        return false;
    }

    @Override
    public boolean isReadOnlyMode() {
        // Always true, which keeps this presenter consistent with its annotation callbacks doing
        // nothing.
        return true;
    }

    @Override
    public void onCannotLoadInvalidPdfError() {
        Log.e(TAG, "The PDF seems invalid or corrupted");
        view.showError(R.string.pdf_error_pdf_invalid);
        // Shows the invalid-PDF message and then ends the reader; the listener must already be
        // set.
        listener.onFatalErrorOnPdfReader();
    }

    @Override
    public void onCannotLoadPdfError(Exception e) {
        Log.e(TAG, "Could load pdf file", e);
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

    /**
     * Left empty because this presenter has no storage for annotations.
     */
    @Override
    public void onCreateHighlightAnnotation(int color, Annotation.Position[] positions) {
        // not implemented
    }

    @Override
    public void onCreateTextNoteAnnotation(int color, String text, Annotation.Position[] appPositions) {
        // not implemented
    }

    @Override
    public void onDefaultAnnotationCreationColorChanged(int color) {
        //not implemented
    }

    @Override
    public void onDeleteTextNoteAnnotation(Uri annotationWebUri) {
        // not implemented
    }

    @Override
    public void onDeletedHighlightAnnotation(Uri annotationWebUri) {
        // not implemented
    }

    @Override
    public void onDestroy() {
        listener.onExitingReader();
    }

    /**
     * No annotations or read position to apply once the view has rendered.
     */
    @Override
    public void onDocumentLoaded() {

        //not implemented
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
        // not implemented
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
    public void onUpdateAnnotation(Uri uri, @Nullable Integer color, @Nullable String text, @Nullable Point positionChange) {
            //not implemented
    }

    /**
     * Read positions are neither saved nor restored, because nothing here stores them.
     */
    @Override
    public void onVisibleToUserChanged(boolean visible) {

        //not implemented
    }

    @Override
    public void run() {
        try{
            // A failure to open the stream, or any exception from the view's open call, is
            // reported as a fatal load error. The opened stream is passed to the view, and nothing
            // here closes it.
            view.openPdfFile(activity.getContentResolver().openInputStream(fileUri));
        }catch (Exception ex){
            onCannotLoadPdfError(ex);
        }
    }

    @Override
    public void setListener(ReaderListener listener) {
        this.listener = listener;
    }
}

/*
 * Defines how a PDF reader screen and its presenter talk. The view reports user actions and load
 * events through the on* methods. The presenter drives the view through ReaderView and passes
 * navigation and fatal errors up through ReaderListener. It also defines the shared log tag and a
 * checked exception wrapper for PDF library errors.
 */
package com.evmetor.ui.document.pdf_reader;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.evmetor.model.AnnotationX;
import com.evmetor.sdk.model.Annotation;
import com.evmetor.sdk.model.Point;
import com.evmetor.sdk.model.Profile;

import java.io.InputStream;
import java.util.List;

public interface ReaderPresenter {

    /**
     * Set once from createTag when the interface is initialized and shared by both presenters for
     * logging.
     */
    String TAG = createTag();

    void onCannotLoadInvalidPdfError();

    void onCannotLoadPdfError(Exception e);

    void onCopyTextClicked(String text);

    void onCreateHighlightAnnotation(int color, Annotation.Position[] appPositions);

    void onCreateTextNoteAnnotation(int color, String text, Annotation.Position[] appPositions);

    void onDefaultAnnotationCreationColorChanged(int color);

    void onDeleteTextNoteAnnotation(Uri annotationWebUri);

    void onDeletedHighlightAnnotation(Uri annotationWebUri);

    void onDestroy();

    void onDocumentLoaded();

    void onExternalLinkClicked(String url);

    void onFullScreenToggle();

    void onPdfInteractionError(PdfException e);

    void onPdfLibraryInitializationError(PdfException e);

    void onSelectTextNoteAnnotation(AnnotationX annotation);

    void onToolbarVisibilityToggle();

    void onUpPressed();

    void onUpdateAnnotation(Uri uri, @Nullable Integer color, @Nullable String text, @Nullable Point positionChange);

    void onVisibleToUserChanged(boolean visibleToUser);

    void run();

    void setListener(ReaderListener listener);


    /**
     * Both presenters call onFatalErrorOnPdfReader only after showing an error on the view.
     */
    interface ReaderListener {
        void onExitingReader();
        void onFatalErrorOnPdfReader();
        void onFullReaderToggle();
        void onToolbarVisibilityToggle();
        void onUpFromReader();
    }

    /**
     * A generic Exception to wrap PDF library exceptions.
     */
    @SuppressWarnings("unused")
    class PdfException extends Exception {
        public PdfException(final String detailMessage, final Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    /**
     * One openPdfFile overload takes a file URI for files in local storage, and the other takes an
     * already opened stream for content URIs.
     */
    interface ReaderView {

        void openPdfFile(Uri fileUri);

        void openPdfFile(InputStream inputStream);

        void scrollToDocPosition(float x, float y, int page);

        /**
         * Both presenters catch a PdfException from here by logging it and showing a generic
         * error; the reader keeps running.
         */
        void setAnnotations(List<AnnotationX> annotations) throws PdfException;

        void showError(int stringResId);

        void showFilesFolderUnavailableError(int errorTitleRes, int errorMessageRes);

        /**
         * May return null; as read by saveReadPosition, index 1 holds the vertical offset and
         * index 2 the page number, counted from 1.
         */
        int[] getCurrentScrollPosition();

        void onDocumentLoadedInView();
    }

    static String createTag() {
        return "ReaderPresenter";
    }

    int getDefaultAnnotationColor();

    Profile getMeProfile();

    Profile getProfile(String profileId);

    boolean isEvmetorStandardColor(int color);

    /**
     * True whenever annotations must not be edited; one implementation always returns true.
     */
    boolean isReadOnlyMode();

}

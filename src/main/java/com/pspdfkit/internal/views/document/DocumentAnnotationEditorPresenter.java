/*
 * Opens annotation editors for a document view and handles what happens when they are dismissed.
 * showEditor and restoreEditor both attach an EditorDismissedListener, which looks the edited
 * annotation up in the view's current document and, if the user deleted it, either removes a note
 * from its page with an undo record or clears another annotation's contents. Either way the
 * annotation is synchronized to its native object when attached and redrawn in the document view.
 */
package com.pspdfkit.internal.views.document;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.AnnotationEditFactory;
import com.pspdfkit.internal.PageLayout;
import com.pspdfkit.internal.UndoRecorder;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.editor.AnnotationEditor;
import com.pspdfkit.utils.PdfLog;

import java.util.Collections;

public class DocumentAnnotationEditorPresenter implements AnnotationEditorPresenter {
    @NonNull
    private final DocumentView documentView;
    @NonNull
    private PdfFragment fragment;
    @NonNull
    private UndoRecorder undoRecorder;

    public class EditorDismissedListener implements AnnotationEditor.OnDismissedListener {
        private EditorDismissedListener() {
        }

        /**
         * For notes the remove edit is recorded with undoRecorder before the annotation is taken
         * off its page, and the page editor is refreshed only when the view has a layout for that
         * page.
         */
        private void applyDismissal(boolean deleted, PdfDocument pdfDocument, Annotation annotation) throws Exception {
            if (deleted) {
                // Notes are removed entirely, other annotations only lose their contents.
                if (annotation.getType() == AnnotationType.NOTE) {
                    undoRecorder.recordEdit(AnnotationEditFactory.createRemoveEdit(annotation));
                    pdfDocument.getAnnotationProvider().removeAnnotationFromPage(annotation);
                    PageLayout pageLayout = documentView.getPageLayout(annotation.getPageIndex());
                    if (pageLayout != null) {
                        pageLayout.getPageEditor().refresh();
                    }
                } else {
                    annotation.setContents(null);
                }
            }
            // Runs whether or not deleted was set, so a still-attached annotation is synchronized
            // after every dismissal.
            if (annotation.isAttached()) {
                annotation.getInternal().synchronizeToNativeObjectIfAttached();
            }
            documentView.refreshAnnotations(Collections.singletonList(annotation));
        }

        @Override
        public void onAnnotationEditorDismissed(@NonNull AnnotationEditor annotationEditor, final boolean deleted) {
            // Without a document the dismissal is ignored: nothing is removed, cleared or
            // refreshed.
            final PdfDocument document = documentView.getDocument();
            if (document == null) {
                return;
            }
            // The lookup is asynchronous; a failure is only logged and leaves the annotation
            // untouched.
            annotationEditor.getAnnotation(document).subscribe(
                    annotation -> applyDismissal(deleted, document, annotation),
                    throwable -> logAnnotationNotFound(throwable));
        }

        private static void logAnnotationNotFound(Throwable th) throws Exception {
            PdfLog.d("PSPDFKit.AnnotationEditor", th, "Annotation to remove was not found!");
        }
    }

    public DocumentAnnotationEditorPresenter(@NonNull DocumentView documentView, @NonNull PdfFragment pdfFragment, @NonNull UndoRecorder undoRecorder) {
        this.documentView = documentView;
        this.fragment = pdfFragment;
        this.undoRecorder = undoRecorder;
    }

    /**
     * Rebuilds an editor from saved state if there is one and gives it a fresh dismissal listener,
     * so it goes through the same applyDismissal path; it does not call show.
     */
    public void restoreEditor() {
        AnnotationEditor editor = AnnotationEditor.restoreFromState(this.fragment, this.undoRecorder);
        if (editor != null) {
            editor.setOnDismissedListener(new EditorDismissedListener());
        }
    }

    @Override
    public void showEditor(@NonNull Annotation annotation, boolean animated) {
        // forAnnotation may return null, in which case no editor opens and no listener is set.
        AnnotationEditor editor = AnnotationEditor.forAnnotation(annotation, this.fragment, this.undoRecorder);
        if (editor == null) {
            return;
        }
        editor.setOnDismissedListener(new EditorDismissedListener());
        editor.show(animated);
    }
}

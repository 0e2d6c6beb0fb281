package com.evmetor.ui.document.pdf_reader.tool;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFViewCtrl;

/**
 * A tool for selecting and unselecting annotations on a pdf document. It has little functionality
 * on itself but without it most tools are of not much use.
 */
public class AnnotSelectionTool implements Tool {
    /**
     * Called only from selectAnnotation. Moving straight from one annotation to another reports
     * only the new selection, with no unselect for the old one.
     */
    public interface AnnotSelectionListener {
        void onAnnotSelected(Annot annot);
        void onAnnotUnselected(Annot annot);
    }

    private PDFViewCtrl pdfViewCtrl;
    private Annot selectedAnnotation;
    private AnnotSelectionListener listener;

    AnnotSelectionTool(PDFViewCtrl control) {
        pdfViewCtrl = control;
    }

    /**
     * Sets a listener to be informed about annot selection states.
     *
     * @param listener the listener
     */
    public void setListener(AnnotSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * @return the selected annotation or null if no annot is selected
     */
    public Annot getSelectedAnnotation() {
        return selectedAnnotation;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Returns true only when the listener was told about a change, so a tap on empty space
        // with nothing selected is not consumed.
        try {
            Annot annot = findAnnotationAt((int) e.getX(), (int) e.getY());
            // Haptic feedback fires only when the tap hit a valid annotation. A miss still goes on
            // to clear any current selection.
            if (annot != null) {
                pdfViewCtrl.performHapticFeedback(
                        HapticFeedbackConstants.VIRTUAL_KEY);
            }

            return selectAnnotation(annot);
        } catch (PDFNetException ex) {
            Log.e(CustomToolManager.logTag, "Problem when trying to select annotation", ex);
            return false;
        }
    }

    /**
     * Selects annotation.
     *
     * @param annot the annotation to select or null to remove selection
     * @return true if the listener has been notified about a selection or an unselection, false
     *         otherwise or if a problem occurred.
     */
    protected boolean selectAnnotation(Annot annot) {
        boolean selected = false;
        Annot previous = selectedAnnotation;
        // The field is updated even when no listener is set or notifying it throws.
        selectedAnnotation = annot;

        try {
            if (listener != null) {
                // Tapping the already selected annotation fails the first test and falls through
                // to an unselect of it, so a second tap toggles it off. A null or invalid
                // annotation also unselects the previous one.
                if (previous != annot && annot != null && annot.isValid()) {
                    listener.onAnnotSelected(annot);
                    selected = true;
                } else if (previous != null) {
                    selectedAnnotation = null;
                    listener.onAnnotUnselected(previous);
                    selected = true;
                }
            }
        } catch (PDFNetException ex) {
            Log.e(CustomToolManager.logTag, "Problem when selecting annotation", ex);
        }

        return selected;
    }

    PDFViewCtrl getPdfViewCtrl() {
        return pdfViewCtrl;
    }

    @Override
    public void onActivated() {
    }

    /**
     * Clears the selection so the listener hears the unselect before another tool takes over.
     */
    @Override
    public void onDeactivated() {
        selectAnnotation(null);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onUp(MotionEvent e, int previousInteraction) {
        return false;
    }

    @Override
    public void onLayout(boolean b, int i, int i1, int i2, int i3) {

    }

    @Override
    public void onDraw(Canvas canvas, Matrix matrix) {

    }

    @Override
    public boolean onLongPress(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScaleEnd(float v, float v1) {
        return false;
    }

    @Override
    public boolean onFlingStop() {
        return false;
    }

    @Override
    public boolean onMove(MotionEvent e1, MotionEvent e2, float x_dis, float y_dis) {
        return false;
    }

    private Annot findAnnotationAt(final int x, final int y) throws PDFNetException {
        Annot annot = null;

        // Any running text search is stopped before the document read lock is taken.
        pdfViewCtrl.cancelFindText();

        try {
            pdfViewCtrl.docLockRead();

            annot = pdfViewCtrl.getAnnotationAt(x, y);

            // Invalid annotations count as no hit, so callers only ever see null or a valid
            // annotation.
            if (annot == null || !annot.isValid()) {
                annot = null;
            }
        } catch (PDFNetException ex) {
            throw ex;
        } finally {
            pdfViewCtrl.docUnlockRead();
        }

        return annot;
    }
}

/*
 * Connects a gesture-level annotation repositioner to the app's own annotation model. Every tool
 * callback here is passed unchanged to the repositioner, which calls back into this class when a
 * drag starts and ends. When a drag starts, the PDF annotation is looked up as an AnnotationX
 * through the manager, and the drag is allowed only if the current user is its author. When it
 * ends, the first corner of the new rectangle is reported as the new position. Both events go to
 * an optional listener. Without one, the start check still decides whether the drag may proceed.
 */
package com.evmetor.ui.document.pdf_reader.tool;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import com.evmetor.model.AnnotationX;
import com.evmetor.sdk.model.Point;
import com.evmetor.ui.document.pdf_reader.AnnotationManager;
import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Rect;

import unnamed.AnnotationRepositioner;

public class TextAnnotationXRepositioningTool implements Tool, AnnotationRepositioner.Listener {
    private final AnnotationManager annotationManager;
    // Handles the actual gestures and reports repositioning back to this tool
    private final AnnotationRepositioner gestureTool;

    /**
     * Stays null until setListener is called, and both repositioning callbacks check it before
     * use.
     */
    private TextAnnotationXRepositioningSelectListener listener;

    /**
     * Registering itself as the repositioner's listener is what routes the start and end events
     * into the two callbacks below.
     */
    TextAnnotationXRepositioningTool(PDFViewCtrl ctrl, AnnotationManager annotationManager) {
        this.annotationManager = annotationManager;
        gestureTool = new AnnotationRepositioner(ctrl);
        gestureTool.setListener(this);
    }

    public void setListener(TextAnnotationXRepositioningSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivated() {
        gestureTool.onActivated();
    }

    @Override
    public void onDeactivated() {
        gestureTool.onDeactivated();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return gestureTool.onDown(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return gestureTool.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onScaleEnd(float focusX, float focusY) {
        return gestureTool.onScaleEnd(focusX, focusY);
    }

    @Override
    public boolean onUp(MotionEvent e, int priority) {
        return gestureTool.onUp(e, priority);
    }

    @Override
    public boolean onFlingStop() {
        return gestureTool.onFlingStop();
    }

    @Override
    public boolean onMove(MotionEvent e1, MotionEvent e2, float x_dist, float y_dist) {
        return gestureTool.onMove(e1, e2, x_dist, y_dist);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        gestureTool.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onLongPress(MotionEvent e) {
        return gestureTool.onLongPress(e);
    }

    @Override
    public void onDraw(Canvas canvas, Matrix tfm) {
        gestureTool.onDraw(canvas, tfm);
    }

    /**
     * Returning true lets the repositioner begin dragging. It returns false for a null annot, an
     * annotation the manager cannot match, one with no author or another author, or when the
     * lookup throws PDFNetException, which is logged.
     */
    @Override
    public boolean onStartRepositioningAnnot(Annot annot) {
        try {
            if (annot != null) {
                AnnotationX annotationX = annotationManager.findAnnotationX(annot);
                // Only annotations authored by the current user may be repositioned
                if (annotationX != null && annotationX.getAuthor() != null && annotationX.getAuthor().isMe) {
                    if (listener != null) {
                        listener.onStartRepositioningAnnotationX(annotationX);
                    }

                    return true;
                }
            }
        } catch (PDFNetException e) {
            Log.e(CustomToolManager.logTag, "Problem when annotation was starting to reposition", e);
        }

        return false;
    }

    @Override
    public void onEndRepositioningAnnot(Annot annot, Rect rect, boolean commit) {
        if (listener != null) {
            try {
                // Only the rect's x1/y1 corner is passed on. For example, a rect from (10,20) to
                // (60,50) yields point (10,20), and the size is dropped.
                Point point = new Point(rect.getX1(), rect.getY1());
                // The lookup result goes to the listener as returned, together with the
                // repositioner's commit flag.
                AnnotationX annotationX = annotationManager.findAnnotationX(annot);
                listener.onEndRepositioningAnnotationX(annotationX, point, commit);
            } catch (PDFNetException e) {
                Log.e(CustomToolManager.logTag, "Problem when annotation was starting to reposition", e);
            }
        }
    }

    /**
     * Start is reported only for annotations the current user authored. End is reported for
     * whatever annotation the repositioner hands back.
     */
    public interface TextAnnotationXRepositioningSelectListener {
        void onStartRepositioningAnnotationX(AnnotationX annotationX);
        void onEndRepositioningAnnotationX(AnnotationX annotationX, Point newPosition, boolean commit);
    }

}

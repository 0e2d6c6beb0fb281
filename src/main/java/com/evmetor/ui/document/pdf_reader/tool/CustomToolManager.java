/*
 * Acts as the PDF view's ToolManager and routes gesture and draw events to exactly one active
 * tool, out of three tools it creates and owns. Annotation selection is active by default. A long
 * press switches to annotation repositioning or to text selection, whichever accepts it first. The
 * tools report back through the listener interfaces this class implements; most of these reports
 * are forwarded to one CustomToolManagerListener, and the end of text selection or the start or
 * end of repositioning switches back to annotation selection. A non-empty search query in the view
 * takes over single taps and blocks long presses.
 */
package com.evmetor.ui.document.pdf_reader.tool;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.evmetor.model.AnnotationX;
import com.evmetor.sdk.model.Point;
import com.evmetor.ui.document.pdf_reader.AnnotationManager;
import com.evmetor.ui.document.pdf_reader.TextSearchPDFViewCtrl;
import com.soldebex.pdf.Destination;
import com.soldebex.pdf.PDFViewCtrl;

/**
 * A common tool manager for our currently supported annotations.
 */
public class CustomToolManager implements AnnotationXSelectionTool.AnnotationXSelectListener,
        TextAnnotationXRepositioningTool.TextAnnotationXRepositioningSelectListener,
        TextSelectionTool.TextSelectListener,
        PDFViewCtrl.ToolManager {

    /**
     * The single outward-facing listener; the boolean results of the selection and tap callbacks
     * matter only where onSingleTapConfirmed uses them.
     */
    public interface CustomToolManagerListener {
        void onStartRepositioningAnnotationX(AnnotationX annotationX);
        void onEndRepositioningAnnotationX(AnnotationX annotationX, Point newPosition, boolean wasDeleted);

        void onTextSelectionAvailable();
        void onTextSelectingStopped();

        boolean onAnnotationXSelected(AnnotationX annotationX);
        boolean onAnnotationXUnselected(AnnotationX annotationX);

        void onLinkError();
        void onUriLinkClicked(String url);
        void onInternalLinkClicked(Destination destination);
        boolean onSingleTap();

        /**
         * Notified when a scroll position changed.
         * See {@link com.soldebex.pdf.PDFViewCtrl#onScrollChanged(int, int, int, int)} for details.
         *
         */
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    /**
     * Shared log tag; AnnotSelectionTool and AnnotationXSelectionTool also log under it.
     */
    static final String logTag = Tool.TAG + "." + CustomToolManager.class.getSimpleName();

    /**
     * Set in the constructor and replaced only through activateTool, so after construction it
     * always holds one of the three tools.
     */
    private Tool activeTool;

    private CustomToolManagerListener listener;
    private final TextSearchPDFViewCtrl viewCtrl;

    private final TextSelectionTool textSelectionTool;
    private final AnnotationXSelectionTool annotationXSelectionTool;
    private final TextAnnotationXRepositioningTool repositioningTool;

    /**
     * Every tool gets this object as its listener before annotation selection is activated, so
     * callbacks are routed from the first event on.
     */
    public CustomToolManager(TextSearchPDFViewCtrl viewCtrl, AnnotationManager annotationManager) {
        this.viewCtrl = viewCtrl;
        textSelectionTool = new TextSelectionTool(viewCtrl);
        textSelectionTool.setListener(this);
        annotationXSelectionTool = new AnnotationXSelectionTool(viewCtrl, annotationManager);
        annotationXSelectionTool.setListener(this);
        repositioningTool = new TextAnnotationXRepositioningTool(viewCtrl, annotationManager);
        repositioningTool.setListener(this);

        activateTool(annotationXSelectionTool);
    }

    public void setListener(CustomToolManagerListener listener) {
        this.listener = listener;
    }

    /**
     * @return the selected AnnotationX or null if no AnnotationX is selected
     */
    public AnnotationX getSelectedAnnotationX() {
        return annotationXSelectionTool.getSelectedAnnotationX();
    }

    @Override
    public void onCustomEvent(Object o) {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onControlReady() {

    }

    @Override
    public void onSetDoc() {

    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onDoubleTapEnd(MotionEvent motionEvent) {

    }

    @Override
    public boolean onDown(MotionEvent event) {
        // With no active tool, false lets the view handle the event itself.
        return activeTool != null ? activeTool.onDown(event) : false;
    }

    @Override
    public void onDocumentDownloadEvent(int i, int i1, int i2, int i3, String s) {

    }

    @Override
    public boolean onShowPress(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // The order of the short-circuit matters. While a search query such as "abc" is set, the
        // tap is consumed before any tool sees it, so no annotation gets selected. Otherwise the
        // active tool goes first, and the outer listener's onSingleTap is asked only when the tool
        // declines.
        return !TextUtils.isEmpty(viewCtrl.getSearchQuery()) || (activeTool != null && activeTool.onSingleTapConfirmed(e)) || (listener != null && listener.onSingleTap());
    }

    @Override
    public void onPostSingleTapConfirmed() {

    }

    @Override
    public boolean onUp(MotionEvent e, int priorInteraction) {
        return activeTool != null ? activeTool.onUp(e, priorInteraction) : false;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public boolean onDrawEdgeEffects(Canvas canvas, int i, int i2) {
        return false;
    }

    @Override
    public void onReleaseEdgeEffects() {

    }

    @Override
    public void onPullEdgeEffects(int i, float v) {

    }

    @Override
    public void onDoubleTapZoomAnimationBegin() {

    }

    @Override
    public void onDoubleTapZoomAnimationEnd() {

    }

    @Override
    public void onRenderingFinished() {

    }

    @Override
    public boolean isCreatingAnnotation() {
        return false;
    }

    @Override
    public boolean onFlingStop() {
        return activeTool != null ? activeTool.onFlingStop() : false;
    }

    @Override
    public boolean onMove(MotionEvent e1, MotionEvent e2, float x_dis, float y_dis) {
        return activeTool != null ? activeTool.onMove(e1, e2, x_dis, y_dis) : false;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Scroll changes bypass the tools and go straight to the outer listener.
        listener.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public void onPageTurning(int oldPage, int newPage) {

    }

    @Override
    public boolean onScaleEnd(float v, float v1) {
        return activeTool != null ? activeTool.onScaleEnd(v, v1) : false;
    }

    @Override
    public boolean onScale(float v, float v1) {
        return false;
    }

    @Override
    public boolean onScaleBegin(float v, float v1) {
        return false;
    }

    @Override
    public void onLayout(boolean b, int i, int i1, int i2, int i3) {
        if (activeTool != null) {
            activeTool.onLayout(b, i, i1, i2, i3);
        }
    }

    @Override
    public boolean onLongPress(MotionEvent e) {
        // disallow text selection in search mode
        if (!TextUtils.isEmpty(viewCtrl.getSearchQuery())) {
            return false;
        }

        // The repositioning tool gets the first chance, and text selection is tried only when it
        // declines. A tool handles the press while still inactive and is activated only after it
        // returns true. Activating it deactivates the annotation selection tool, which clears the
        // current annotation selection.
        if (repositioningTool.onLongPress(e)) {
            activateTool(repositioningTool);
            return true;
        } else if (textSelectionTool.onLongPress(e)) {
            activateTool(textSelectionTool);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDraw(Canvas canvas, Matrix matrix) {
        if (activeTool != null) {
            activeTool.onDraw(canvas, matrix);
        }
    }

    /**
     * The outgoing tool is deactivated before the new one is activated. Passing the tool that is
     * already active deactivates it and activates it again, which for annotation selection drops
     * the current selection.
     */
    private void activateTool(Tool tool) {
        if (activeTool != null) {
            activeTool.onDeactivated();
        }

        activeTool = tool;
        activeTool.onActivated();

        Log.i(logTag, "Active tool established: " + activeTool);
    }

    public void stopSelectingText() {
        // Nothing changes unless text selection is the active tool and a listener is set; without
        // a listener, the text tool stays active.
        final boolean wasSelectingText = activeTool == textSelectionTool;
        if (wasSelectingText && listener != null) {
            activateTool(annotationXSelectionTool);
            listener.onTextSelectingStopped();
        }
    }

    /**
     * Unselect the current AnnotX selection
     *
     */
    public void deselectAnnotation() {
        annotationXSelectionTool.unselectAnnotationX();
    }

    @Override
    public void onTextSelected(float left, float top, float right, float bottom) {
        if (listener != null) {
            listener.onTextSelectionAvailable();
        }
    }

    @Override
    public void onTextSelectionEnded() {
        // Ending a selection goes through the same path as an explicit stop, so the switch back to
        // annotation selection also depends on a listener being set.
        stopSelectingText();
    }

    @Override
    public void onAnnotationXSelected(AnnotationX annotationX) {
        if (listener != null) {
            listener.onAnnotationXSelected(annotationX);
        }
    }

    @Override
    public void onAnnotationXUnselected(AnnotationX annotationX) {
        if (listener != null) {
            listener.onAnnotationXUnselected(annotationX);
        }
    }

    @Override
    public void onUriLinkClicked(String url) {
        if (listener != null) {
            listener.onUriLinkClicked(url);
        }
    }

    @Override
    public void onInternalLinkClicked(Destination destination) {
        if (listener != null) {
            listener.onInternalLinkClicked(destination);
        }
    }

    @Override
    public void onLinkError() {
        listener.onLinkError();
    }

    @Override
    public void onStartRepositioningAnnotationX(AnnotationX annotationX) {
        // Annotation selection becomes the active tool again as soon as repositioning starts, and
        // again when it ends, before the listener is told.
        activateTool(annotationXSelectionTool);

        if (listener != null) {
            listener.onStartRepositioningAnnotationX(annotationX);
        }
    }

    @Override
    public void onEndRepositioningAnnotationX(AnnotationX annotationX, Point newCenter, boolean wasDeleted) {
        // Returning to annotation selection first means the listener's handling of the new
        // position or deletion runs with the default tool already active.
        activateTool(annotationXSelectionTool);

        if (listener != null) {
            listener.onEndRepositioningAnnotationX(annotationX, newCenter, wasDeleted);
        }
    }
}

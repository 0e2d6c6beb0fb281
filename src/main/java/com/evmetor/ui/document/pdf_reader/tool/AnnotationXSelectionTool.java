/*
 * Turns taps on PDF annotations into selections of the app's AnnotationX objects and highlights
 * the selected one on screen. Hit-testing is handed to an inner AnnotSelectionTool, which calls
 * back into onAnnotSelected and onAnnotUnselected. Those callbacks map the Annot to an AnnotationX
 * through the AnnotationManager, rebuild the translucent highlight paths and tell the
 * AnnotationXSelectListener; link annotations are turned into URI or internal-destination
 * callbacks instead. The gesture and lifecycle methods pass through to the inner tool. Layout and
 * scale-end events rebuild the paths, because their screen positions depend on the current zoom
 * and scroll.
 */
package com.evmetor.ui.document.pdf_reader.tool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import com.evmetor.model.AnnotationX;
import com.evmetor.sdk.model.Annotation;
import com.evmetor.ui.document.pdf_reader.AnnotationManager;
import com.evmetor.ui.document.pdf_reader.GeometryUtils;
import com.evmetor.util.UIUtils;
import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Action;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.Destination;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.annots.Link;

import java.util.ArrayList;
import java.util.List;

/**
 * A tool for selecting and unselecting AnnotationXs on a pdf document
 */
public class AnnotationXSelectionTool implements AnnotSelectionTool.AnnotSelectionListener, Tool {
    /**
     * Receives AnnotationX selection changes and the results of tapping link annotations.
     */
    public interface AnnotationXSelectListener {
        void onAnnotationXSelected(AnnotationX annotationX);
        void onAnnotationXUnselected(AnnotationX annotationX);

        void onLinkError();
        void onUriLinkClicked(String url);
        void onInternalLinkClicked(Destination destination);
    }

    /**
     * Owns the hit-testing and the current Annot selection; this class adds only the AnnotationX
     * mapping, link handling and drawing.
     */
    private final AnnotSelectionTool selectionTool;
    private final AnnotationManager annotationManager;

    /**
     * One closed path per position of the selected AnnotationX, in the view's scrolled
     * coordinates; empty when nothing is highlighted.
     */
    private final List<Path> paths;
    private final Paint paint;

    private AnnotationXSelectListener listener;

    /**
     * The inner tool gets this object as its listener, so any selection change it makes comes back
     * here before the outer listener hears of it.
     */
    AnnotationXSelectionTool(PDFViewCtrl ctrl, AnnotationManager annotationManager) {
        this.annotationManager = annotationManager;

        selectionTool = new AnnotSelectionTool(ctrl);
        selectionTool.setListener(this);

        paths = new ArrayList<>();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // Color.rgb gives an opaque color, so setAlpha must come after setColor; in the other
        // order, setColor would reset the alpha to fully opaque.
        paint.setColor(Color.rgb(57, 134, 226));
        // 40 out of 255 keeps the fill translucent, so the page text under the highlight stays
        // readable.
        paint.setAlpha(40);
    }

    /**
     * @param listener the listener
     */
    public void setListener(AnnotationXSelectListener listener) {
        this.listener = listener;
    }

    /**
     * The paths are rebuilt before the type switch, so selecting any annot with no matching
     * AnnotationX (a link, for example) clears the previous highlight.
     */
    @Override
    public void onAnnotSelected(Annot annot) {
        try {
            AnnotationX annotationX = toAnnotationX(annot);

            updateSelectionPaths(annotationX);

            // Types other than text, highlight and link get no callback; the only visible effect
            // for them is the cleared highlight.
            switch (annot.getType()) {
            case Annot.e_Text:
            case Annot.e_Highlight:
                // A text or highlight annot with no AnnotationX in the manager is selected in the
                // inner tool but is never reported to the listener.
                if (annotationX != null) {
                    listener.onAnnotationXSelected(annotationX);
                }
                break;
            case Annot.e_Link:
                handleLinkAnnot(annot);
                break;
            }
        } catch (PDFNetException e) {
            Log.e(CustomToolManager.logTag, "Problem when annotation was selected", e);
        }
    }

    @Override
    public void onAnnotUnselected(Annot annot) {
        try {
            // The highlight is cleared before the mapping is tried, so it disappears even if
            // findAnnotationX throws.
            updateSelectionPaths((AnnotationX) null);

            AnnotationX annotationX = toAnnotationX(annot);

            if (listener != null && annotationX != null) {
                listener.onAnnotationXUnselected(annotationX);
            }
        } catch (PDFNetException e) {
            Log.e(CustomToolManager.logTag, "Problem when annotation was unselected", e);
        }
    }

    /**
     * Returns true only for URI and GoTo actions that were reported; a missing action gives
     * onLinkError and false, and any other action type is ignored. Nothing happens when no
     * listener is set.
     */
    private boolean handleLinkAnnot(Annot annot) throws PDFNetException {
        boolean handled = false;
        if (listener != null) {
            Link linkAnnot = new Link(annot);

            Action action = linkAnnot.getAction();
            if (action == null) {
                listener.onLinkError();
            } else {
                switch (action.getType()) {
                case Action.e_URI:
                    handled = true;
                    // Reads the text of the "URI" entry straight from the action's underlying PDF
                    // dictionary.
                    listener.onUriLinkClicked(action.getSDFObj().get("URI").value().getAsPDFText());
                    break;
                case Action.e_GoTo:
                    handled = true;
                    listener.onInternalLinkClicked(action.getDest());
                    break;
                }
            }
        }
        return handled;
    }

    @Override
    public void onActivated() {
        selectionTool.onActivated();
    }

    @Override
    public void onDeactivated() {
        selectionTool.onDeactivated();
    }

    /**
     * The gesture methods below return whatever the inner tool returns; in the inner tool shown,
     * only a confirmed single tap can return true.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return selectionTool.onDown(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return selectionTool.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onUp(MotionEvent e, int priorInteraction) {
        return selectionTool.onUp(e, priorInteraction);
    }

    @Override
    public void onLayout(boolean b, int i, int i1, int i2, int i3) {
        selectionTool.onLayout(b, i, i1, i2, i3);
        // Layout changes move pages on screen, so the highlight is rebuilt from the current
        // selection after delegating.
        refreshSelectionPaths();
    }

    @Override
    public void onDraw(Canvas canvas, Matrix matrix) {
        selectionTool.onDraw(canvas, matrix);

        // The paths already hold scrolled coordinates, so they are drawn as they are, with no
        // transform from the matrix.
        for (Path path : paths) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public boolean onLongPress(MotionEvent e) {
        return selectionTool.onLongPress(e);
    }

    @Override
    public boolean onScaleEnd(float v, float v1) {
        // Zooming changes every page-to-screen mapping, so the paths are rebuilt before the event
        // is passed on.
        refreshSelectionPaths();
        return selectionTool.onScaleEnd(v, v1);
    }

    @Override
    public boolean onFlingStop() {
        return selectionTool.onFlingStop();
    }

    @Override
    public boolean onMove(MotionEvent e1, MotionEvent e2, float x_dis, float y_dis) {
        return selectionTool.onMove(e1, e2, x_dis, y_dis);
    }

    /**
     * @return the selected AnnotationX or null if no AnnotationX is selected
     */
    public AnnotationX getSelectedAnnotationX() {
        // The AnnotationX is looked up again on each call rather than cached, so it follows the
        // manager's current state; a PDFNetException is logged and gives null.
        AnnotationX annotationX = null;

        try {
            Annot annot = selectionTool.getSelectedAnnotation();
            if (annot != null) {
                annotationX = toAnnotationX(annot);
            }
        } catch (PDFNetException e) {
            Log.e(CustomToolManager.logTag, "Could not get selected annotation", e);
        }

        return annotationX;
    }

    private AnnotationX toAnnotationX(Annot annotation) throws PDFNetException {
        // A null annotation short-circuits to null without asking the manager.
        return annotation == null ? null : annotationManager.findAnnotationX(annotation);
    }

    /**
     * Unselect the current AnnotX selection
     *
     */
    public void unselectAnnotationX() {
        // When an annotation is selected and the inner tool has its listener, this leads to
        // onAnnotUnselected, which clears the highlight and notifies. When nothing is selected, it
        // has no effect.
        selectionTool.selectAnnotation(null);
    }

    private void refreshSelectionPaths() {
        updateSelectionPaths(getSelectedAnnotationX());
    }

    /**
     * Always ends by invalidating the view, so the next onDraw shows the new set of paths or an
     * empty one.
     */
    private void updateSelectionPaths(AnnotationX annotX) {
        paths.clear();

        if (annotX != null) {
            // Each position is converted into a flat array of quad coordinates for its own page,
            // so one AnnotationX spanning two pages gives two paths.
            for (Annotation.Position position : annotX.getPositions()) {
                double[] quads = GeometryUtils.getQuadsFromPosition(position);
                paths.add(buildPath(quads, position.page));
            }
        }

        selectionTool.getPdfViewCtrl().invalidate();
    }

    /**
     * Each quad is 8 doubles, four page-space x,y pairs, converted to screen points, shifted by
     * the current scroll offset and joined into one closed subpath.
     */
    private Path buildPath(double[] quadArray, int page) {
        PDFViewCtrl view = selectionTool.getPdfViewCtrl();
        float EXTRA_WIDTH = UIUtils.dpToPx(2);
        float CAP_WIDTH = UIUtils.dpToPx(7.5f);
        RectF[] caps = new RectF[]{new RectF(), new RectF()};

        float scrollX = view.getScrollX();
        float scrollY = view.getScrollY();

        int selBeginPage = view.getSelectionBeginPage();
        int selEndPage = view.getSelectionEndPage();

        float left = 1E10f;
        float right = 0;
        float top = 1E10f;
        float bot = 0;

        Path path = new Path();
        // Integer division drops a trailing partial quad: a 20-element array gives 2 quads and
        // ignores the last 4 values, and an empty array gives an empty path.
        int quadsCount = quadArray.length / 8;

        if (quadsCount != 0) {
            // convert to screen coordinates
            for (int i = 0, index = 0; i < quadsCount; ++i, index += 8) {
                // Each corner is converted separately against the given page, because
                // convPagePtToScreenPt works one point at a time.
                double[] screenPt = view.convPagePtToScreenPt(
                        quadArray[index], quadArray[index + 1], page);
                float x0 = (float) screenPt[0] + scrollX;
                float y0 = (float) screenPt[1] + scrollY;
                // The first corner starts a new subpath, so separate quads, such as the lines of a
                // multi-line highlight, are not joined to each other.
                path.moveTo(x0, y0);

                if (left > x0) left = x0;
                if (right < x0) right = x0;
                if (top > y0) top = y0;
                if (bot < y0) bot = y0;

                if ((page == selBeginPage) && (i == 0)) {
                    caps[0].left = x0 - EXTRA_WIDTH / 2;
                    caps[0].top = y0;
                    float x = x0 - EXTRA_WIDTH - CAP_WIDTH;
                    if (left > x) left = x;
                    if (right < x) right = x;
                }

                screenPt = view.convPagePtToScreenPt(
                        quadArray[index + 2], quadArray[index + 3], page);
                float x1 = (float) screenPt[0] + scrollX;
                float y1 = (float) screenPt[1] + scrollY;
                path.lineTo(x1, y1);

                if (left > x1) left = x1;
                if (right < x1) right = x1;
                if (top > y1) top = y1;
                if (bot < y1) bot = y1;

                if ((page == selEndPage) && (i == quadsCount - 1)) {
                    caps[1].right = x1 + EXTRA_WIDTH / 2;
                    caps[1].bottom = y1;
                    float x = x1 + EXTRA_WIDTH + CAP_WIDTH;
                    float b = y1 + 2 * CAP_WIDTH;
                    if (left > x) left = x;
                    if (right < x) right = x;
                    if (top > b) top = b;
                    if (bot < b) bot = b;
                }

                screenPt = view.convPagePtToScreenPt(
                        quadArray[index + 4], quadArray[index + 5], page);
                float x2 = (float) screenPt[0] + scrollX;
                float y2 = (float) screenPt[1] + scrollY;
                path.lineTo(x2, y2);

                if (left > x2) left = x2;
                if (right < x2) right = x2;
                if (top > y2) top = y2;
                if (bot < y2) bot = y2;

                if ((page == selEndPage) && (i == quadsCount - 1)) {
                    caps[1].left = x2 + EXTRA_WIDTH / 2;
                    caps[1].bottom = y2;
                    float x = x2 + EXTRA_WIDTH + CAP_WIDTH;
                    if (left > x) left = x;
                    if (right < x) right = x;
                }

                screenPt = view.convPagePtToScreenPt(
                        quadArray[index + 6], quadArray[index + 7], page);
                float x3 = (float) screenPt[0] + scrollX;
                float y3 = (float) screenPt[1] + scrollY;
                path.lineTo(x3, y3);

                if (left > x3) left = x3;
                if (right < x3) right = x3;
                if (top > y3) top = y3;
                if (bot < y3) bot = y3;

                if ((page == selBeginPage) && (i == 0)) {
                    caps[0].right = x3 - EXTRA_WIDTH;
                    caps[0].bottom = y3;
                    float x = x3 - EXTRA_WIDTH - CAP_WIDTH;
                    float t = y3 - 2 * CAP_WIDTH;
                    if (left > x) left = x;
                    if (right < x) right = x;
                    if (top > t) top = t;
                    if (bot < t) bot = t;
                }

                // Closing after the fourth corner draws the edge back to the first corner, so FILL
                // paints the whole quadrilateral.
                path.close();
            }
        }

        // Built from the scroll and zoom at call time, so it must be rebuilt whenever either
        // changes, as onLayout and onScaleEnd do.
        return path;
    }
}

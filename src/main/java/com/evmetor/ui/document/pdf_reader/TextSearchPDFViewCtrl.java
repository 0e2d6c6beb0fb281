/*
 * Extends the PDF view control to draw the current text-search match as a filled, outlined path
 * over the page. findText records the query, setSearchSelection builds the path from the control's
 * selection quads and scrolls to it, and cancelFindText clears both. highlightVisible hides the
 * drawing during pinch zoom and flings, when the path's coordinates no longer match the page. When
 * those gestures end, a layout is requested so onLayout rebuilds the path for the new scale and
 * scroll.
 */
package com.evmetor.ui.document.pdf_reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.evmetor.R;
import com.soldebex.pdf.PDFViewCtrl;

public class TextSearchPDFViewCtrl extends PDFViewCtrl {

    /**
     * Held in content coordinates, meaning screen points plus the scroll offset, so the drawing in
     * onDraw moves with scrolling.
     */
    private Path highlightPath;
    private Paint fillPaint;
    private Paint strokePaint;
    private boolean highlightVisible;
    private String searchQuery;

    public TextSearchPDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public TextSearchPDFViewCtrl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        highlightPath = new Path();

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getContext().getResources().getColor(R.color.search_result));

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(getContext().getResources().getColor(R.color.search_result_frame));
        strokePaint.setStrokeWidth(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawn only with an active query, no gesture in progress and a non-empty path.
        if (!TextUtils.isEmpty(searchQuery) && highlightVisible && !highlightPath.isEmpty()) {
            canvas.drawPath(highlightPath, fillPaint);
            canvas.drawPath(highlightPath, strokePaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (!TextUtils.isEmpty(searchQuery) && highlightVisible) {
            // Layout can follow a zoom or a rotation, so the path is rebuilt here without
            // scrolling; scrolling would make the view jump on every layout.
            updateSearchHighlight(1, false);
        }
        else {
            invalidate();
        }
    }

    @Override
    protected boolean onScaleBegin(ScaleGestureDetector detector) {
        // Hidden while scaling because the path was built for the previous zoom.
        highlightVisible = false;
        return super.onScaleBegin(detector);
    }

    @Override
    protected void onScaleEnd(ScaleGestureDetector detector) {
        super.onScaleEnd(detector);

        // Shown again only if there was a match. requestLayout then reaches onLayout, which
        // rebuilds the path at the new scale.
        if (!highlightPath.isEmpty()) {
            highlightVisible = true;
        }

        requestLayout();
    }

    @Override
    protected boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        highlightVisible = false;
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    protected void onFlingStop() {
        super.onFlingStop();

        if (!highlightPath.isEmpty()) {
            highlightVisible = true;
        }
        requestLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!highlightPath.isEmpty()) {
            highlightVisible = true;
        }
        requestLayout();
    }

    public void findText(CharSequence query, boolean searchUp) {
        // Searches without matching case or whole words.
        findText(query.toString(), false, false, searchUp, false);
    }

    @Override
    public void findText(String pattern, boolean match_case, boolean match_whole_word, boolean searchUp, boolean ambientString) {
        super.findText(pattern, match_case, match_whole_word, searchUp, ambientString);
        // Stored after the search starts; onDraw and onLayout treat a non-empty query as a sign
        // that a search is active.
        searchQuery = pattern;
    }

    @Override
    public void cancelFindText() {
        super.cancelFindText();
        highlightVisible = false;
        // The path is reset so later gestures and layouts do not show it again.
        highlightPath.reset();
        invalidate();
        searchQuery = null;
    }

    public void setSearchSelection(int selectionPage) {
        if (!highlightPath.isEmpty()) {
            highlightVisible = true;
        }

        updateSearchHighlight(selectionPage, true);
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    private void updateSearchHighlight(int selectionPage, boolean scrollToHighlight) {
        highlightPath.reset();

        // only selection mode 1 builds the highlight path
        if (selectionPage == 1) {
            float lastHighlightX = 0;
            float lastHighlightY = 0;
            // Adding the scroll offset turns screen points into the content coordinates used by
            // onDraw's canvas.
            float offsetX = getScrollX();
            float offsetY = getScrollY();

            int endPage = getSelectionEndPage();
            for (int page = getSelectionBeginPage(); page <= endPage; page++) {
                Selection selection = getSelection(page);
                double[] quads = selection.getQuads();

                // Each quad is eight numbers: four corners as x, y pairs.
                int quadCount = quads.length / 8;

                if (quadCount == 0) {
                    continue;
                }

                for (int q = 0, k = 0; q < quadCount; q++, k += 8) {
                    double[] point = convPagePtToScreenPt(quads[k], quads[k + 1], page);
                    float x1 = (float) point[0] + offsetX;
                    float y1 = (float) point[1] + offsetY;
                    highlightPath.moveTo(x1, y1);

                    point = convPagePtToScreenPt(quads[k + 2], quads[k + 3], page);
                    float x2 = (float) point[0] + offsetX;
                    float y2 = (float) point[1] + offsetY;
                    highlightPath.lineTo(x2, y2);

                    point = convPagePtToScreenPt(quads[k + 4], quads[k + 5], page);
                    float x3 = (float) point[0] + offsetX;
                    float y3 = (float) point[1] + offsetY;
                    highlightPath.lineTo(x3, y3);

                    point = convPagePtToScreenPt(quads[k + 6], quads[k + 7], page);
                    float x4 = (float) point[0] + offsetX;
                    float y4 = (float) point[1] + offsetY;
                    highlightPath.lineTo(x4, y4);
                    highlightPath.close();

                    lastHighlightX = x4;
                    lastHighlightY = y4;
                }
            }

            if (scrollToHighlight) {
                // Centres the view on the last corner of the last quad. Example: a corner at (900,
                // 1400) in an 800×1200 view scrolls to (500, 800).
                scrollTo((int) lastHighlightX - getMeasuredWidth() / 2, (int) lastHighlightY - getMeasuredHeight() / 2);
            }

            // Set even when no quads were found; onDraw still skips an empty path.
            highlightVisible = true;
        }

        // Asks for both a page re-render and a redraw of the overlay.
        requestRendering();
        invalidate();
    }

}

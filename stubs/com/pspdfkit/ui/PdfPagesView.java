/*
 * Stand-in for PSPDFKit (not served by any registry): only the members the app calls. Facts of the
 * document (pages, page sizes, text, search hits, the files own annotations) come from Apache PDFBox;
 * the page view is a plain view, no renderer.
 */
package com.pspdfkit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.datastructures.TextSelection;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.ui.drawable.PdfDrawableProvider;
import com.pspdfkit.utils.Size;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** The pages fitted to the width, one under the other, scrolled vertically. No page content is rendered. */
final class PdfPagesView extends View {
    private final PdfFragment fragment;
    private final GestureDetector gestures;
    private final Paint pagePaint = new Paint();
    private final Paint markPaint = new Paint();
    private float[] pageTops = new float[0];
    private float[] scales = new float[0];
    private float contentHeight;
    private int pendingPage = -1;
    private RectF pendingRect;

    PdfPagesView(Context context, PdfFragment fragment) {
        super(context);
        this.fragment = fragment;
        setBackgroundColor(Color.GRAY);
        pagePaint.setColor(Color.WHITE);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollBy(0, Math.round(dy));
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                int page = pageAt(e.getY() + getScrollY());
                if (page >= 0) {
                    PointF p = toPdf(page, e.getX(), e.getY() + getScrollY());
                    fragment.onPageClick(page, e, p, annotationAt(page, p));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int page = pageAt(e.getY() + getScrollY());
                if (page >= 0 && fragment.getConfiguration().textSelectionEnabled) {
                    TextSelection word = wordAt(page, toPdf(page, e.getX(), e.getY() + getScrollY()));
                    if (word != null) {
                        fragment.setTextSelection(word);
                    }
                }
            }
        });
    }

    void onDocumentChanged() {
        layoutPages();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutPages();
    }

    private void layoutPages() {
        PdfDocument document = fragment.getDocument();
        if (document == null || getWidth() == 0) {
            return;
        }
        PdfConfiguration configuration = fragment.getConfiguration();
        float gap = configuration.showGapBetweenPages ? 8 * getResources().getDisplayMetrics().density : 0;
        int count = document.getPageCount();
        pageTops = new float[count];
        scales = new float[count];
        float y = configuration.pagePadding;
        for (int i = 0; i < count; i++) {
            Size size = document.getPageSize(i);
            scales[i] = (getWidth() - 2f * configuration.pagePadding) / size.width;
            pageTops[i] = y;
            y += size.height * scales[i] + gap + configuration.pagePadding;
        }
        contentHeight = y;
        if (pendingPage >= 0) {
            int page = pendingPage;
            pendingPage = -1;
            if (pendingRect != null) {
                scrollToRect(page, pendingRect);
            } else {
                scrollToPage(page);
            }
        }
    }

    private boolean laidOut(int page) {
        return page < pageTops.length;
    }

    void scrollToPage(int page) {
        if (!laidOut(page)) {
            pendingPage = page;
            pendingRect = null;
            return;
        }
        scrollTo(0, Math.round(pageTops[page]));
    }

    void scrollToRect(int page, RectF pdfRect) {
        if (!laidOut(page)) {
            pendingPage = page;
            pendingRect = pdfRect;
            return;
        }
        RectF v = new RectF();
        matrix(page).mapRect(v, pdfRect);
        scrollTo(0, Math.round(v.top - getHeight() / 3f));
    }

    @Override
    public void scrollTo(int x, int y) {
        int max = Math.max(0, Math.round(contentHeight) - getHeight());
        super.scrollTo(0, Math.max(0, Math.min(y, max)));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int page = pageAt(t + getHeight() / 2f);
        fragment.onViewScrolled(l, t, Math.max(0, Math.round(contentHeight) - getHeight()), getHeight(),
                page >= 0 ? page : fragment.getPageIndex());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private int pageAt(float contentY) {
        PdfDocument document = fragment.getDocument();
        for (int i = pageTops.length - 1; i >= 0 && document != null; i--) {
            if (contentY >= pageTops[i]) {
                return contentY <= pageTops[i] + document.getPageSize(i).height * scales[i] ? i : -1;
            }
        }
        return -1;
    }

    /** PDF points to content pixels: x scaled, y flipped from the page's top. */
    private Matrix matrix(int page) {
        Size size = fragment.getDocument().getPageSize(page);
        Matrix m = new Matrix();
        m.setScale(scales[page], -scales[page]);
        m.postTranslate(fragment.getConfiguration().pagePadding, pageTops[page] + size.height * scales[page]);
        return m;
    }

    private PointF toPdf(int page, float x, float contentY) {
        Matrix inverse = new Matrix();
        matrix(page).invert(inverse);
        float[] p = {x, contentY};
        inverse.mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    private static boolean contains(RectF pdfRect, PointF p) {
        return p.x >= pdfRect.left && p.x <= pdfRect.right && p.y <= pdfRect.top && p.y >= pdfRect.bottom;
    }

    private Annotation annotationAt(int page, PointF p) {
        List<Annotation> annotations = fragment.getDocument().getAnnotationProvider().getAnnotations(page);
        Collections.reverse(annotations);
        for (Annotation a : annotations) {
            if (contains(a.getBoundingBox(), p)) {
                return a;
            }
        }
        return null;
    }

    private TextSelection wordAt(int page, PointF p) {
        try {
            PdfDocument.PageText text = fragment.getDocument().getPageText(page);
            for (int i = 0; i < text.boxes.size(); i++) {
                RectF box = text.boxes.get(i);
                if (box != null && contains(box, p) && !Character.isWhitespace(text.text.charAt(i))) {
                    int start = i;
                    int end = i + 1;
                    while (start > 0 && text.boxes.get(start - 1) != null && !Character.isWhitespace(text.text.charAt(start - 1))) {
                        start--;
                    }
                    while (end < text.boxes.size() && text.boxes.get(end) != null && !Character.isWhitespace(text.text.charAt(end))) {
                        end++;
                    }
                    return new TextSelection(text.text.substring(start, end), text.rectsOf(start, end), page);
                }
            }
        } catch (IOException e) {
            Log.e("PdfPagesView", "text of page " + page, e);
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PdfDocument document = fragment.getDocument();
        if (document == null) {
            return;
        }
        for (int page = 0; page < pageTops.length; page++) {
            Size size = document.getPageSize(page);
            float top = pageTops[page];
            float bottom = top + size.height * scales[page];
            if (bottom < getScrollY() || top > getScrollY() + getHeight()) {
                continue;
            }
            Matrix m = matrix(page);
            RectF v = new RectF();
            m.mapRect(v, new RectF(0, size.height, size.width, 0));
            canvas.drawRect(v, pagePaint);
            // Each annotation is painted only as filled rectangles in its colour: highlights as
            // their rects at alpha 0x60, every other kind as an opaque box over its bounding box.
            // PSPDFKit instead draws annotations with their real appearance.
            for (Annotation a : document.getAnnotationProvider().getAnnotations(page)) {
                markPaint.setColor(a.getColor());
                markPaint.setAlpha(a instanceof HighlightAnnotation ? 0x60 : 0xff);
                List<RectF> rects = a instanceof HighlightAnnotation
                        ? ((HighlightAnnotation) a).getRects() : Collections.singletonList(a.getBoundingBox());
                for (RectF r : rects) {
                    m.mapRect(v, r);
                    canvas.drawRect(v, markPaint);
                }
            }
            TextSelection selection = fragment.getTextSelection();
            if (selection != null && selection.pageIndex == page) {
                markPaint.setColor(Color.BLUE);
                markPaint.setAlpha(0x40);
                for (RectF r : selection.textBlocks) {
                    m.mapRect(v, r);
                    canvas.drawRect(v, markPaint);
                }
            }
            for (PdfDrawableProvider provider : fragment.drawableProviders) {
                provider.draw(canvas, page, m);
            }
        }
    }
}

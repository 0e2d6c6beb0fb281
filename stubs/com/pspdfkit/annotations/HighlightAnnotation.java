/*
 * Stand-in for PSPDFKit (not served by any registry): only the members the app calls. Facts of the
 * document (pages, page sizes, text, search hits, the files own annotations) come from Apache PDFBox;
 * the page view is a plain view, no renderer.
 */
package com.pspdfkit.annotations;

import android.graphics.RectF;

import com.pspdfkit.utils.PdfUtils;

import java.util.ArrayList;
import java.util.List;

public class HighlightAnnotation extends Annotation {
    private final List<RectF> rects;

    public HighlightAnnotation(int pageIndex, List<RectF> rects) {
        super(AnnotationType.HIGHLIGHT, pageIndex, PdfUtils.createPdfRectUnion(rects), null);
        this.rects = new ArrayList<>(rects);
    }

    /** The highlighted rectangles, in PDF points. */
    public List<RectF> getRects() {
        return new ArrayList<>(rects);
    }
}

/*
 * Stand-in for PSPDFKit (not served by any registry): only the members the app calls. Facts of the
 * document (pages, page sizes, text, search hits, the files own annotations) come from Apache PDFBox;
 * the page view is a plain view, no renderer.
 */
package com.pspdfkit.utils;

import android.graphics.RectF;

import java.util.List;

public final class PdfUtils {
    private PdfUtils() {
    }

    /** The smallest PDF rectangle holding all given ones (PDF rects have top above bottom). */
    public static RectF createPdfRectUnion(List<RectF> rects) {
        RectF union = null;
        for (RectF r : rects) {
            if (union == null) {
                union = new RectF(r);
            } else {
                union.left = Math.min(union.left, r.left);
                union.right = Math.max(union.right, r.right);
                union.top = Math.max(union.top, r.top);
                union.bottom = Math.min(union.bottom, r.bottom);
            }
        }
        return union == null ? new RectF() : union;
    }
}

/*
 * Stand-in for PSPDFKit (not served by any registry): only the members the app calls. Facts of the
 * document (pages, page sizes, text, search hits, the files own annotations) come from Apache PDFBox;
 * the page view is a plain view, no renderer.
 */
package com.pspdfkit.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;

/** Draws over the pages; the page view calls it for each visible page. */
public abstract class PdfDrawableProvider {

    /** pdfToView maps the page's PDF points to the view's pixels. */
    public abstract void draw(Canvas canvas, int pageIndex, Matrix pdfToView);
}

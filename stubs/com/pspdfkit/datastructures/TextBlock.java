/*
 * Stand-in for PSPDFKit (not served by any registry): only the members the app calls. Facts of the
 * document (pages, page sizes, text, search hits, the files own annotations) come from Apache PDFBox;
 * the page view is a plain view, no renderer.
 */
package com.pspdfkit.datastructures;

import android.graphics.RectF;

import java.util.List;

/** Text found on a page: one rectangle (PDF points) per line it covers. */
public final class TextBlock {
    public final int pageIndex;
    public final String text;
    public final List<RectF> pageRects;

    public TextBlock(int pageIndex, String text, List<RectF> pageRects) {
        this.pageIndex = pageIndex;
        this.text = text;
        this.pageRects = pageRects;
    }
}

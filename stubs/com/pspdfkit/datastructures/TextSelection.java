/*
 * Stand-in for PSPDFKit (not served by any registry): only the members the app calls. Facts of the
 * document (pages, page sizes, text, search hits, the files own annotations) come from Apache PDFBox;
 * the page view is a plain view, no renderer.
 */
package com.pspdfkit.datastructures;

import android.graphics.RectF;

import java.util.List;

/** Selected text on one page with one rectangle (PDF points) per run of text. */
public final class TextSelection {
    public final String text;
    public final List<RectF> textBlocks;
    public final int pageIndex;

    public TextSelection(String text, List<RectF> textBlocks, int pageIndex) {
        this.text = text;
        this.textBlocks = textBlocks;
        this.pageIndex = pageIndex;
    }
}

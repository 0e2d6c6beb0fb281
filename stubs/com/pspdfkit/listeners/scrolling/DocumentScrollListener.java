/*
 * Stand-in for PSPDFKit (not served by any registry): only the members the app calls. Facts of the
 * document (pages, page sizes, text, search hits, the files own annotations) come from Apache PDFBox;
 * the page view is a plain view, no renderer.
 */
package com.pspdfkit.listeners.scrolling;

import com.pspdfkit.ui.PdfFragment;

public interface DocumentScrollListener {
    void onScrollStateChanged(PdfFragment fragment, ScrollState state);

    void onDocumentScrolled(PdfFragment fragment, int currX, int currY, int maxX, int maxY, int extendX, int extendY);
}

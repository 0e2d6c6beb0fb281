/*
 * Stand-in for PSPDFKit (not served by any registry): only the members the app calls. Facts of the
 * document (pages, page sizes, text, search hits, the files own annotations) come from Apache PDFBox;
 * the page view is a plain view, no renderer.
 */
package com.pspdfkit.document.search;

import com.pspdfkit.datastructures.TextBlock;

public final class SearchResult {
    public final int pageIndex;
    public final TextBlock textBlock;

    public SearchResult(TextBlock textBlock) {
        this.pageIndex = textBlock.pageIndex;
        this.textBlock = textBlock;
    }
}

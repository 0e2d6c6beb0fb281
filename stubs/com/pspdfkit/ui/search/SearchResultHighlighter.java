/*
 * Stand-in for PSPDFKit (not served by any registry): only the members the app calls. Facts of the
 * document (pages, page sizes, text, search hits, the files own annotations) come from Apache PDFBox;
 * the page view is a plain view, no renderer.
 */
package com.pspdfkit.ui.search;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.pspdfkit.document.search.SearchResult;
import com.pspdfkit.ui.drawable.PdfDrawableProvider;

import java.util.ArrayList;
import java.util.List;

/** Marks search hits on the pages, the selected hit with an outline. */
public class SearchResultHighlighter extends PdfDrawableProvider {
    private final List<SearchResult> results = new ArrayList<>();
    private final Paint fill = new Paint();
    private final Paint outline = new Paint();
    private SearchResult selected;

    public SearchResultHighlighter(Context context) {
        fill.setColor(Color.YELLOW);
        fill.setAlpha(0x80);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(3f);
        outline.setColor(Color.RED);
    }

    public void setSearchResultBackgroundColor(int color) {
        fill.setColor(color);
    }

    public synchronized void setSearchResults(List<SearchResult> searchResults) {
        results.clear();
        results.addAll(searchResults);
    }

    public synchronized void setSelectedSearchResult(SearchResult result) {
        selected = result;
    }

    public synchronized void clearSearchResults() {
        results.clear();
        selected = null;
    }

    @Override
    public synchronized void draw(Canvas canvas, int pageIndex, Matrix pdfToView) {
        for (SearchResult result : results) {
            if (result.pageIndex != pageIndex) {
                continue;
            }
            for (RectF r : result.textBlock.pageRects) {
                RectF v = new RectF();
                pdfToView.mapRect(v, r);
                canvas.drawRect(v, fill);
                if (result == selected) {
                    canvas.drawRect(v, outline);
                }
            }
        }
    }
}

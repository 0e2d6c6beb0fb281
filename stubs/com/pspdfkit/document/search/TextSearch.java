/*
 * Stand-in for PSPDFKit (not served by any registry): only the members the app calls. Facts of the
 * document (pages, page sizes, text, search hits, the files own annotations) come from Apache PDFBox;
 * the page view is a plain view, no renderer.
 */
package com.pspdfkit.document.search;

import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.datastructures.TextBlock;
import com.pspdfkit.document.PdfDocument;

import java.util.Locale;

import io.reactivex.Observable;

/** Finds a text in every page (case-insensitive, line breaks count as spaces). */
public final class TextSearch {
    private final PdfDocument document;

    public TextSearch(PdfDocument document, PdfConfiguration configuration) {
        this.document = document;
    }

    public Observable<SearchResult> performSearchAsync(final String query) {
        return Observable.create(emitter -> {
            String needle = query.trim().toLowerCase(Locale.ROOT);
            for (int page = 0; page < document.getPageCount() && !needle.isEmpty() && !emitter.isDisposed(); page++) {
                PdfDocument.PageText pageText = document.getPageText(page);
                String haystack = pageText.text.replace('\n', ' ').toLowerCase(Locale.ROOT);
                for (int at = haystack.indexOf(needle); at >= 0; at = haystack.indexOf(needle, at + needle.length())) {
                    emitter.onNext(new SearchResult(new TextBlock(page,
                            pageText.text.substring(at, at + needle.length()),
                            pageText.rectsOf(at, at + needle.length()))));
                }
            }
            emitter.onComplete();
        });
    }
}

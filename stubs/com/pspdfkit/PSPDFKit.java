/*
 * Stand-in for PSPDFKit (not served by any registry): only the members the app calls. Facts of the
 * document (pages, page sizes, text, search hits, the files own annotations) come from Apache PDFBox;
 * the page view is a plain view, no renderer.
 */
package com.pspdfkit;

import android.content.Context;

import com.pspdfkit.configuration.policy.ApplicationPolicy;
import com.pspdfkit.document.PdfDocument;

public final class PSPDFKit {
    /** Kept for the viewer; this viewer offers no copy of its own, the app copies through its own action. */
    private static volatile ApplicationPolicy applicationPolicy;

    private PSPDFKit() {
    }

    /** Drops the text read from documents (kept per document while it is open). */
    public static void clearCaches(Context context, boolean clearDiskCache) {
        // Both arguments are ignored in this stub, which drops only the cached page text; PSPDFKit
        // also clears its render caches, and its disk cache when clearDiskCache is true.
        PdfDocument.clearTextCaches();
    }

    public static void setApplicationPolicy(ApplicationPolicy policy) {
        applicationPolicy = policy;
    }

}

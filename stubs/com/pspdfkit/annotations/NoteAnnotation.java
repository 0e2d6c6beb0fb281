/*
 * Stand-in for PSPDFKit (not served by any registry): only the members the app calls. Facts of the
 * document (pages, page sizes, text, search hits, the files own annotations) come from Apache PDFBox;
 * the page view is a plain view, no renderer.
 */
package com.pspdfkit.annotations;

import android.graphics.RectF;

public class NoteAnnotation extends Annotation {
    private final String iconName;

    public NoteAnnotation(int pageIndex, RectF rect, String contents, String iconName) {
        super(AnnotationType.NOTE, pageIndex, rect, contents);
        this.iconName = iconName;
    }

    public String getIconName() {
        return iconName;
    }
}

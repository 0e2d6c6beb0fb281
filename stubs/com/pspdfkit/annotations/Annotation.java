/*
 * Stand-in for PSPDFKit (not served by any registry): only the members the app calls. Facts of the
 * document (pages, page sizes, text, search hits, the files own annotations) come from Apache PDFBox;
 * the page view is a plain view, no renderer.
 */
package com.pspdfkit.annotations;

import android.graphics.RectF;

import java.util.Date;

/** An annotation on one page; its box is in PDF points (origin bottom left, top above bottom). */
public abstract class Annotation {
    private final AnnotationType type;
    private final int pageIndex;
    private final RectF boundingBox;
    /**
     * Set to the moment the object is made, even for annotations read from the file; PSPDFKit
     * reports the creation date stored in the file.
     */
    private final Date createdDate = new Date();
    private String name;
    private String creator;
    private String contents;
    private int color;

    Annotation(AnnotationType type, int pageIndex, RectF boundingBox, String contents) {
        this.type = type;
        this.pageIndex = pageIndex;
        this.boundingBox = new RectF(boundingBox);
        this.contents = contents;
    }

    public AnnotationType getType() { return type; }
    public int getPageIndex() { return pageIndex; }
    public RectF getBoundingBox() { return new RectF(boundingBox); }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCreator() { return creator; }
    public void setCreator(String creator) { this.creator = creator; }
    public String getContents() { return contents; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public Date getCreatedDate() { return createdDate; }
    /** Null: nothing in this viewer edits an annotation after it is made. */
    public Date getModifiedDate() { return null; }
}

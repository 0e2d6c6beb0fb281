/*
 * Stand-in for PSPDFKit (not served by any registry): only the members the app calls. Facts of the
 * document (pages, page sizes, text, search hits, the files own annotations) come from Apache PDFBox;
 * the page view is a plain view, no renderer.
 */
package com.pspdfkit.configuration;

import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.configuration.theming.ThemeMode;

import java.io.Serializable;

/** Settings of a PdfFragment; serializable so it travels in the fragment's arguments. */
public final class PdfConfiguration implements Serializable {
    public ThemeMode themeMode;
    public boolean invertColors;
    public boolean showGapBetweenPages = true;
    public int pagePadding;
    public boolean restoreLastViewedPage = true;
    public boolean textSelectionEnabled = true;
    public boolean textSelectionPopupToolbarEnabled = true;
    public boolean autosaveEnabled = true;
    public boolean annotationEditingEnabled;
    public boolean copyPasteEnabled = true;
    public PageFitMode fitMode;
    public PageScrollDirection scrollDirection;
    public PageScrollMode scrollMode;

    public static class Builder {
        private final PdfConfiguration c = new PdfConfiguration();

        public Builder themeMode(ThemeMode v) { c.themeMode = v; return this; }
        public Builder invertColors(boolean v) { c.invertColors = v; return this; }
        public Builder showGapBetweenPages(boolean v) { c.showGapBetweenPages = v; return this; }
        public Builder pagePadding(int v) { c.pagePadding = v; return this; }
        public Builder restoreLastViewedPage(boolean v) { c.restoreLastViewedPage = v; return this; }
        public Builder textSelectionEnabled(boolean v) { c.textSelectionEnabled = v; return this; }
        public Builder textSelectionPopupToolbarEnabled(boolean v) { c.textSelectionPopupToolbarEnabled = v; return this; }
        public Builder autosaveEnabled(boolean v) { c.autosaveEnabled = v; return this; }
        public Builder enableAnnotationEditing() { c.annotationEditingEnabled = true; return this; }
        public Builder disableCopyPaste() { c.copyPasteEnabled = false; return this; }
        public Builder fitMode(PageFitMode v) { c.fitMode = v; return this; }
        public Builder scrollDirection(PageScrollDirection v) { c.scrollDirection = v; return this; }
        public Builder scrollMode(PageScrollMode v) { c.scrollMode = v; return this; }

        public PdfConfiguration build() {
            // Each call hands back the builder's single mutable object, so builder calls made
            // after build still change it; PSPDFKit's build returns a new configuration that later
            // builder calls leave untouched.
            return c;
        }
    }
}

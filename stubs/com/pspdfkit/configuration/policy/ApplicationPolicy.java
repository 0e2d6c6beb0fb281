/*
 * Stand-in for PSPDFKit (not served by any registry): only the members the app calls. Facts of the
 * document (pages, page sizes, text, search hits, the files own annotations) come from Apache PDFBox;
 * the page view is a plain view, no renderer.
 */
package com.pspdfkit.configuration.policy;

public abstract class ApplicationPolicy {

    public enum PolicyEvent {
        TEXT_COPY_PASTE
    }

    public abstract boolean hasPermissionForEvent(PolicyEvent event);
}

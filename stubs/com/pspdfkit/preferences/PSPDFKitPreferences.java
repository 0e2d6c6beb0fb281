/*
 * Stand-in for PSPDFKit (not served by any registry): only the members the app calls. Facts of the
 * document (pages, page sizes, text, search hits, the files own annotations) come from Apache PDFBox;
 * the page view is a plain view, no renderer.
 */
package com.pspdfkit.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/** The viewer's own settings, kept in shared preferences. */
public final class PSPDFKitPreferences {
    private final SharedPreferences preferences;

    private PSPDFKitPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static PSPDFKitPreferences get(Context context) {
        return new PSPDFKitPreferences(context.getSharedPreferences("PSPDFKit", Context.MODE_PRIVATE));
    }

    /** The creator given to annotations made in the viewer. */
    public void setAnnotationCreator(String creator) {
        preferences.edit().putString("annotation_creator", creator).apply();
    }

}

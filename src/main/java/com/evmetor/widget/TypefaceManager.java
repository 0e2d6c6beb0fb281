/*
 * Loads typefaces from app assets and caches them by asset path in one process-wide instance.
 * Repeated requests for the same path share one Typeface for as long as something else still
 * references it.
 */
package com.evmetor.widget;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class TypefaceManager {
    public static final String TAG = "TypefaceManager";

    /**
     * Weak references let typefaces no longer in use be collected. A cleared entry is recreated on
     * the next request.
     */
    public Map<String, WeakReference<Typeface>> fontCache = new HashMap<>();
    public static TypefaceManager instance;

    public static TypefaceManager getInstance() {
        // Created lazily on the first call.
        if (instance == null) {
            instance = new TypefaceManager();
        }
        return instance;
    }

    /**
     * Returns the cached typeface when its reference still holds. For a new path, or one whose
     * typeface was collected, it creates the typeface from assets and replaces the entry. The
     * AssetManager is used only when creating.
     */
    public Typeface getFont(AssetManager assetManager, String fontPath) {
        if (fontCache.containsKey(fontPath)) {
            // containsKey guards this get, so a path with no entry never dereferences a null
            // reference.
            Typeface cachedFont = fontCache.get(fontPath).get();
            if (cachedFont != null) {
                return cachedFont;
            }
        }

        try {
            Log.i(TAG, "Creating font from asset" + fontPath);
            Typeface newFont = Typeface.createFromAsset(assetManager, fontPath);
            fontCache.put(fontPath, new WeakReference<>(newFont));
            return newFont;
        } catch (Exception e) {
            // Any failure to create the font is reported as an IllegalArgumentException naming the
            // path.
            throw new IllegalArgumentException("Could not create font " + fontPath);
        }
    }
}

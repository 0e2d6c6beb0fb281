/*
 * Maps a possibly null color to one fit for annotations: null or pure black gives
 * DEFAULT_ANNOTATION_COLOR, darker colors keep hue and saturation but get lightness 0.75, and
 * lighter ones pass through.
 */
package com.evmetor.util;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

public class AnnotationColorUtils {

    public static final int DEFAULT_ANNOTATION_COLOR = 0xFFFFF5AD;

    public static int getValidAnnotationColor(Integer color) {
        if (color == null) {
            return DEFAULT_ANNOTATION_COLOR;
        } else {
            float[] hsl = new float[3];
            ColorUtils.RGBToHSL(Color.red(color), Color.green(color), Color.blue(color), hsl);
            if (hsl[2] == 0) { // black falls back to the default color
                return DEFAULT_ANNOTATION_COLOR;
            } else if (hsl[2] < 0.75f) { // raise the lightness to at least 0.75
                hsl[2] = 0.75f;
                // HSLToColor builds an opaque color, so any alpha in the input is kept only on the
                // pass-through branch.
                return ColorUtils.HSLToColor(hsl);
            } else {
                return color;
            }
        }
    }
}

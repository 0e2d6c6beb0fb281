/*
 * Applies a font named in XML to the text as the view is built. The one- and two-argument
 * constructors both pass through to the three-argument one.
 */
package com.evmetor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evmetor.R;

/**
 * TextView whose XML attribute can name a font loaded from assets through TypefaceManager.
 */
public class CustomFontTextView extends TextView {

    public CustomFontTextView(Context context) {
        this(context, null);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        if (ta != null) {
            final String customTypefaceName = ta.getString(0);
            if (!TextUtils.isEmpty(customTypefaceName)) {
                try {
                    // The current typeface's style is kept, or NORMAL when none is set, so bold or
                    // italic from XML survives the font change.
                    setTypeface(TypefaceManager.getInstance().getFont(getContext().getAssets(), customTypefaceName), getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle());
                } catch (Exception e) {
                    // Any failure to load the font is rethrown with the font's name, so inflating
                    // the view fails instead of falling back to the default font.
                    throw new IllegalArgumentException("Could not set typeface " + customTypefaceName + " to TextView ", e);
                }
            }
            ta.recycle();
        }
    }
}

/*
 * Scroll view whose height can be capped by a styled attribute, with -1 meaning no cap.
 */
package com.evmetor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.evmetor.R;

public class ScrollViewWithMaxHeight extends ScrollView {

    public int maxHeight = -1;

    /**
     * Without attributes the cap stays -1, so this view measures like a plain ScrollView.
     */
    public ScrollViewWithMaxHeight(Context context) {
        super(context);
    }

    public ScrollViewWithMaxHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyledAttributes(context, attrs);
    }

    public ScrollViewWithMaxHeight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readStyledAttributes(context, attrs);
    }

    public final void readStyledAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollViewWithMaxHeight);

        try {
            // Index 0 is the first attribute of the ScrollViewWithMaxHeight styleable; recycle in
            // finally frees the array even if reading fails.
            maxHeight = a.getDimensionPixelSize(0, -1);
        } finally {
            a.recycle();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newHeightMeasureSpec = heightMeasureSpec;
        if (maxHeight != -1) {
            // The parent's height spec is replaced, not narrowed: with a 300px cap, 500px of
            // content measures 300px and 200px measures 200px.
            newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }
}

/*
 * Shows text that can collapse to a fixed 90dp height, with a fade over its bottom edge, and
 * expand back to its full height. The full height is taken once per text in onMeasure and kept in
 * measuredHeight, where Integer.MIN_VALUE means not yet measured; setText resets it. Until that
 * measure, setFolded only records the wish, and onMeasure then applies it; after it, setFolded
 * animates between the two heights.
 */
package com.evmetor.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evmetor.R;
import com.evmetor.util.UIUtils;

public class FoldableTextView extends TextView {
    public int measuredHeight = Integer.MIN_VALUE;
    public boolean folded = false;
    public int fadeHeight;
    public Drawable fadeDrawable;
    public int foldedHeight;

    public FoldableTextView(Context context) {
        super(context);
        initFoldDimensions();
    }

    public FoldableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFoldDimensions();
    }

    public FoldableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFoldDimensions();
    }

    /**
     * False until measured, so nothing is folded or faded before the full height is known; e.g.
     * with foldedHeight 180px, text measured at 400px is foldable and text at 150px is not.
     */
    public final boolean isFoldable() {
        if (measuredHeight == Integer.MIN_VALUE) {
            return false;
        } else {
            return measuredHeight > foldedHeight;
        }
    }

    public final void initFoldDimensions() {
        foldedHeight = (int) UIUtils.dpToPx(90);
        setDrawable(R.drawable.bg_showmore);
        fadeHeight = (int) UIUtils.dpToPx(30);
    }

    public boolean isFolded() {
        return folded;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The fade covers the bottom fadeHeight (30dp) of the canvas, across its full width.
        if (folded && isFoldable()) {
            fadeDrawable.setBounds(0, canvas.getHeight() - fadeHeight, canvas.getWidth(), canvas.getHeight());
            fadeDrawable.draw(canvas);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (measuredHeight == Integer.MIN_VALUE) {
            measuredHeight = getMeasuredHeight();
            // setHeight fixes both minimum and maximum height, so the second measure yields
            // foldedHeight instead of the full height just recorded.
            if (folded && isFoldable()) {
                setHeight(foldedHeight);
                measure(widthMeasureSpec, heightMeasureSpec);
                folded = true;
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    public void setDrawable(int resId) {
        fadeDrawable = ContextCompat.getDrawable(getContext(), resId);
    }

    public void setFolded(boolean folded) {
        if (this.folded == folded) {
            return;
        }

        this.folded = folded;

        // Before the first measure only the flag is kept and onMeasure applies it; text no taller
        // than foldedHeight never changes height.
        if (measuredHeight == Integer.MIN_VALUE || !isFoldable()) {
            return;
        }

        int targetHeight = folded ? foldedHeight : measuredHeight;
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "height", targetHeight);
        animator.setDuration(300);
        animator.start();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Equal text returns early, so the measured height and current fold are kept.
        if (getText().equals(text)) {
            return;
        }

        super.setText(text, type);
        measuredHeight = Integer.MIN_VALUE;
        // Drops a height fixed by an earlier fold, so the next measure finds the new full height.
        setMinHeight(0);
        setMaxHeight(Integer.MAX_VALUE);
        requestLayout();
    }

    public void toggleFolded() {
        setFolded(!folded);
    }
}

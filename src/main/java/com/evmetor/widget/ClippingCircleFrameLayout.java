/*
 * Clips its children to the largest circle centered in the view. The circle path is rebuilt
 * whenever the size changes and is applied while the children draw.
 */
package com.evmetor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ClippingCircleFrameLayout extends FrameLayout {

    public Path clipPath = new Path();

    public ClippingCircleFrameLayout(Context context) {
        super(context);
        setClipChildren(true);
    }

    public ClippingCircleFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(true);
    }

    public ClippingCircleFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClipChildren(true);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        int checkpoint = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        // Restoring to the saved count keeps the circular clip from affecting drawing done after
        // the children.
        canvas.restoreToCount(checkpoint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float cX = w / 2f;
        float cY = h / 2f;
        // Using the smaller half-dimension keeps the circle inside the view: a 200x100 view gets
        // center (100, 50) and radius 50.
        float radius = Math.min(cX, cY);
        clipPath.reset();
        clipPath.addCircle(cX, cY, radius, Path.Direction.CW);
        clipPath.close();
    }
}

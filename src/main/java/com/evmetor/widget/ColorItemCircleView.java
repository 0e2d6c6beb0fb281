/*
 * Draws a color swatch as a filled circle inside a white ring; setColor stores the fill color and
 * triggers a redraw.
 */
package com.evmetor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evmetor.R;

public class ColorItemCircleView extends View {

    public Paint paint;

    public int color;

    public ColorItemCircleView(Context context) {
        super(context);
        initPaint(context);
    }

    public ColorItemCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public ColorItemCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint(context);
    }

    public final void initPaint(Context context) {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void layout(int l, int t, int r, int b){
        super.layout(l,t,r,b);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The outer radius comes from the width and the top padding, e.g. width 48 with padding 4
        // gives 20.
        int radius = getWidth()/2 - getPaddingTop();
        // strokeWith serves as the inner radius: the outer radius minus the color_item_frame
        // dimension. That dimension becomes the width of the white ring left visible.
        int strokeWith = (int) (radius - getContext().getResources().getDimension(R.dimen.color_item_frame));
        paint.setColor(Color.WHITE);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        // The same paint draws both circles, so its color is set again before the second one.
        paint.setColor(color);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, strokeWith, paint);

    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }
}

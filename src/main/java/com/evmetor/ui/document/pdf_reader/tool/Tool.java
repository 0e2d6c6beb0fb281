/*
 * Declares the callbacks a pdf reader tool receives from its host: touch gestures, activation and
 * deactivation, drawing with a page transform, layout changes, and the end of a scale or a fling.
 */
package com.evmetor.ui.document.pdf_reader.tool;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;

public interface Tool {
    String TAG = Tool.class.getSimpleName();

    boolean onDown(MotionEvent e);

    boolean onMove(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

    boolean onUp(MotionEvent e, int viewState);

    boolean onLongPress(MotionEvent e);

    boolean onSingleTapConfirmed(MotionEvent e);

    void onActivated();

    void onDeactivated();

    void onDraw(Canvas canvas, Matrix pageTransform);

    void onLayout(boolean changed, int left, int top, int right, int bottom);

    boolean onScaleEnd(float currentFactor, float initialFactor);

    boolean onFlingStop();
}

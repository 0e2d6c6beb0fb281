/*
 * Draws a full-size translucent overlay into an off-screen bitmap and paints that bitmap as the
 * view's content, optionally cutting a transparent hole around a target view. A Builder collects
 * the target, shape, padding, corner radius, color and cutout flag, and the constructor copies
 * them into fields. The bitmap is rebuilt lazily: onLayout marks it dirty, and dispatchDraw
 * rebuilds it when it is dirty or missing, while refresh forces a rebuild and a redraw. Rebuilding
 * needs a measured size, so nothing is drawn before the first layout.
 */
package sdk.pendo.io.spotlight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

@SuppressLint("ViewConstructor")
public class SpotlightView extends FrameLayout {
    public enum Shape {
        OVAL,
        RECTANGULAR
    }

    public static class Builder {
        public Context context;
        public View target;
        /**
         * The Builder has no setter for shape, so callers assign this field directly to choose
         * OVAL.
         */
        public Shape shape = Shape.RECTANGULAR;
        public float paddingLeft;
        public float paddingTop;
        public float paddingRight;
        public float paddingBottom;
        public float cornerRadius;
        /**
         * Defaults to 0, which has zero alpha, so the overlay stays invisible unless a color is
         * set.
         */
        public int backgroundColor;
        /**
         * Defaults to false, so no hole is cut unless it is enabled.
         */
        public boolean cutoutEnabled;

        public Builder(@NonNull Context context, @NonNull View target) {
            this.context = context;
            this.target = target;
        }

        public Builder setCornerRadius(float cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        public Builder setPadding(float left, float top, float right, float bottom) {
            this.paddingLeft = left;
            this.paddingTop = top;
            this.paddingRight = right;
            this.paddingBottom = bottom;
            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setCutoutEnabled(boolean isCutoutEnabled) {
            cutoutEnabled = isCutoutEnabled;
            return this;
        }
    }

    public View target;
    public final float paddingLeft;
    public final float paddingTop;
    public final float paddingRight;
    public final float paddingBottom;
    public final float cornerRadius;
    public final Shape shape;
    public final int backgroundColor;
    public Bitmap overlayBitmap;

    public final boolean cutoutEnabled;

    /**
     * Starts true so the first dispatchDraw builds the bitmap.
     */
    public boolean dirty = true;

    public SpotlightView(Builder builder) {
        super(builder.context);
        target = builder.target;
        paddingLeft = builder.paddingLeft;
        paddingTop = builder.paddingTop;
        paddingRight = builder.paddingRight;
        paddingBottom = builder.paddingBottom;
        shape = builder.shape;
        backgroundColor = builder.backgroundColor;
        cutoutEnabled = builder.cutoutEnabled;
        cornerRadius = builder.cornerRadius;
    }

    /**
     * Returns window coordinates with the measured size, e.g. a view at (10,20) measured 100x50
     * gives (10,20,110,70).
     */
    public static RectF getViewRect(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new RectF(
                location[0],
                location[1],
                location[0] + view.getMeasuredWidth(),
                location[1] + view.getMeasuredHeight()
        );
    }

    /**
     * Rebuilds at once rather than waiting for a layout pass, for use when the target moved
     * without this view being laid out again.
     */
    public void refresh() {
        rebuildBitmap();
        invalidate();
    }

    public final void rebuildBitmap() {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Returning here leaves dirty unchanged, so the next draw tries the rebuild again.
        if (w <= 0 || h <= 0) return; // Layout not ready

        // Frees the old pixel memory before a new bitmap replaces the reference.
        if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
            overlayBitmap.recycle();
        }

        overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(overlayBitmap);

        RectF overlay = new RectF(0, 0, w, h);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(backgroundColor);
        paint.setAntiAlias(true);
        paint.setAlpha(Color.alpha(backgroundColor));
        bitmapCanvas.drawRect(overlay, paint);

        paint.setColor(Color.TRANSPARENT);
        // With SRC_OUT and a transparent source, every pixel the shape covers becomes fully
        // transparent, clearing that area of the overlay.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        RectF targetRect = getViewRect(target);
        RectF parentRect = getViewRect(this);

        // Converts the target's window position into this view's local coordinates, e.g. target x
        // 150 minus this view's x 50 gives 100.
        float left = targetRect.left - parentRect.left;
        float top = targetRect.top - parentRect.top;

        // Padding grows the hole outward on each side; negative padding would shrink it.
        RectF highlight = new RectF(
                left - paddingLeft,
                top - paddingTop,
                left + target.getMeasuredWidth() + paddingRight,
                top + target.getMeasuredHeight() + paddingBottom
        );

        if (cutoutEnabled) {
            switch (shape) {
                case RECTANGULAR:
                    bitmapCanvas.drawRoundRect(highlight, cornerRadius, cornerRadius, paint);
                    break;
                case OVAL:
                    bitmapCanvas.drawOval(highlight, paint);
                    break;
                default:
                    break;
            }
        }

        // Cleared only after a complete rebuild, so a skipped rebuild is retried.
        dirty = false;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // A bitmap recycled elsewhere is also rebuilt, not only a dirty one.
        if (dirty || overlayBitmap == null || overlayBitmap.isRecycled()) {
            rebuildBitmap();
        }

        // The rebuild can bail out on a zero size, so the bitmap is checked again before drawing.
        if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
            canvas.drawBitmap(overlayBitmap, 0, 0, null);
        }
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A new layout can move the target or resize this view, so the next draw must rebuild the
        // overlay.
        dirty = true;
    }
}

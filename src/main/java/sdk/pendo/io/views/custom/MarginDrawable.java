/*
 * Wraps another drawable with non-negative margins, so its size is the inner size plus the
 * margins. Margins come from the constructor, often via the Builder. Drawing moves the inner
 * drawable inside this one's bounds by the left and top margins.
 */
package sdk.pendo.io.views.custom;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public class MarginDrawable extends Drawable {

    public static final Paint transparentPaint;

    static {
        transparentPaint = new Paint();
        transparentPaint.setColor(0x00000000);
    }

    /**
     * Each margin is final and never negative, because the constructor turns any negative input
     * into zero.
     */
    public final int bottomMargin;
    public final Drawable drawable;
    public final int leftMargin;
    public final int rightMargin;
    public final int topMargin;

    public MarginDrawable(Drawable drawable, int leftMargin, int topMargin,
                          int rightMargin, int bottomMargin) {

        this.drawable = drawable;

        if (leftMargin < 0) {
            this.leftMargin = 0;
        } else {
            this.leftMargin = leftMargin;
        }

        if (topMargin < 0) {
            this.topMargin = 0;
        } else {
            this.topMargin = topMargin;
        }

        if (rightMargin < 0) {
            this.rightMargin = 0;
        } else {
            this.rightMargin = rightMargin;
        }

        if (bottomMargin < 0) {
            this.bottomMargin = 0;
        } else {
            this.bottomMargin = bottomMargin;
        }

        // Runs after the drawable and margins are assigned, because getIntrinsicWidth and
        // getIntrinsicHeight read them. With an inner drawable of 10x8 and margins 4, 2, 3, 1, the
        // intrinsic size is 17x11. Starting from bounds at 0,0, the new bounds are (4,2,17,11).
        Rect rect = getBounds();
        int left = rect.left + this.leftMargin;
        int top = rect.top + this.topMargin;
        int right = left + getIntrinsicWidth() - this.leftMargin;
        int bottom = top + getIntrinsicHeight() - this.topMargin;
        setBounds(left, top, right, bottom);
    }

    @Override
    public void draw(Canvas canvas) {

        // Keeps the inner drawable's width and height. Its top-left is moved to this drawable's
        // left plus leftMargin and top plus topMargin before it draws.
        Rect drawableRect = drawable.getBounds();
        Rect thisRect = getBounds();

        drawableRect.offsetTo(thisRect.left + leftMargin, thisRect.top + topMargin);
        drawable.setBounds(drawableRect);
        canvas.drawRect(thisRect, transparentPaint);
        drawable.draw(canvas);
    }

    public Drawable getDrawable() {

        return drawable;
    }

    @Override
    public int getIntrinsicHeight() {

        return topMargin + drawable.getIntrinsicHeight() + bottomMargin;
    }

    @Override
    public int getIntrinsicWidth() {

        return leftMargin + drawable.getIntrinsicWidth() + rightMargin;
    }

    @Override
    public int getOpacity() {

        return 0;
    }

    /**
     * Returns true when any margin is nonzero; paddingRect is left unchanged.
     */
    @Override
    public boolean getPadding(Rect paddingRect) {

        return leftMargin != 0 || bottomMargin != 0 || topMargin != 0 || rightMargin != 0;
    }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter colorFilter) {}

    /**
     * Margins start at zero. Negative values are stored as given and only become zero in the
     * MarginDrawable constructor.
     */
    public static final class Builder {

        public final Drawable drawable;

        public int bottomMargin = 0;
        public int leftMargin = 0;
        public int rightMargin = 0;
        public int topMargin = 0;

        public Builder(@NonNull Drawable drawable) {

            this.drawable = drawable;
        }

        public MarginDrawable build() {

            return new MarginDrawable(drawable, leftMargin, topMargin, rightMargin, bottomMargin);
        }

        /**
         * Returns this Builder so setter calls can be chained before build.
         */
        public Builder setBottomMargin(int bottomMargin) {

            this.bottomMargin = bottomMargin;

            return this;
        }

        public Builder setLeftMargin(int leftMargin) {

            this.leftMargin = leftMargin;

            return this;
        }

        public Builder setRightMargin(int rightMargin) {

            this.rightMargin = rightMargin;

            return this;
        }

        public Builder setTopMargin(int topMargin) {

            this.topMargin = topMargin;

            return this;
        }
    }
}

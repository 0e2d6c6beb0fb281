/*
 * Shakes the view sideways in shrinking swings while tilting it, with both played together.
 */
package sdk.pendo.io.animation;

import android.animation.ObjectAnimator;
import android.view.View;

import sdk.pendo.io.animator.BaseViewAnimator;

public class ShakeAnimation extends BaseViewAnimator {
    @Override
    public void prepare(View view) {
        // Swings scale with width: a 200 pixel view gives a factor of 2, so the first swing
        // reaches -50 pixels.
        float shakeFactor = (float) (view.getWidth() / 100.0);
        getAnimatorSet().playTogether(
                ObjectAnimator.ofFloat(view, "translationX", 0 * shakeFactor, -25 * shakeFactor,
                        20 * shakeFactor, -15 * shakeFactor, 10 * shakeFactor, -5 * shakeFactor, 0 * shakeFactor, 0),

                ObjectAnimator.ofFloat(view, "rotation", 0, -5f, 3f, -3f, 2f, -1f, 0f)
        );
    }
}

/*
 * Pulses the view by scaling it from full size to 110 percent and back on both axes at once, in
 * the base class's animator set.
 */
package sdk.pendo.io.animation;

import android.animation.ObjectAnimator;
import android.view.View;

import sdk.pendo.io.animator.BaseViewAnimator;

public class PulseAnimation extends BaseViewAnimator {
    @Override
    public void prepare(View view) {
        getAnimatorSet().playTogether(
                ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.1f, 1f),
                ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.1f, 1f)
        );
    }
}

/*
 * Fades the view in while sliding it left from a quarter of its width to the right; a view not yet
 * laid out has width 0 and only fades.
 */
package sdk.pendo.io.animation2;

import android.animation.ObjectAnimator;
import android.view.View;

import sdk.pendo.io.animation.BaseAnimator;

public class FadeInFromRight extends BaseAnimator {

    @Override
    public void animateIn(View target) {
        getAnimatorSet().playTogether(ObjectAnimator.ofFloat(target, "alpha", 0, 1),
                ObjectAnimator.ofFloat(target, "translationX", target.getWidth() / 4, 0));
    }
}

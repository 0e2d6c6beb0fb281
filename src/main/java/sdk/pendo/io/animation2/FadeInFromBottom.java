/*
 * Fades the view in while sliding it up from a quarter of its height below, e.g. 50 px for a 200
 * px view; both animators run together.
 */
package sdk.pendo.io.animation2;

import android.animation.ObjectAnimator;
import android.view.View;

import sdk.pendo.io.animation.BaseAnimator;

public class FadeInFromBottom extends BaseAnimator {

    @Override
    public void animateIn(View target) {
        getAnimatorSet().playTogether(ObjectAnimator.ofFloat(target, "alpha", 0, 1),
                ObjectAnimator.ofFloat(target, "translationY", target.getHeight() / 4, 0));
    }
}

/*
 * Fades the view in while sliding it down from a quarter of its height above, e.g. -50 px for a
 * 200 px view.
 */
package sdk.pendo.io.animation2;

import android.animation.ObjectAnimator;
import android.view.View;

import sdk.pendo.io.animation.BaseAnimator;

public class FadeInFromTop extends BaseAnimator {

    @Override
    public void animateIn(View target) {
        b().playTogether(ObjectAnimator.ofFloat(target, "alpha", 0, 1),
                ObjectAnimator.ofFloat(target, "translationY", -target.getHeight() / 4, 0));
    }

    /**
     * Only delegates to getAnimatorSet, so the animators join the same set.
     */
    private android.animation.AnimatorSet b() {
        return getAnimatorSet();
    }
}

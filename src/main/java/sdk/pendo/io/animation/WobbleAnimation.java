/*
 * Rocks the view through rotation angles that shrink from 10 to 3 degrees either way before
 * returning to zero.
 */
package sdk.pendo.io.animation;

import android.animation.ObjectAnimator;
import android.view.View;

import sdk.pendo.io.animator.BaseViewAnimator;

public class WobbleAnimation extends BaseViewAnimator {
    @Override
    public void prepare(View view) {
        getAnimatorSet().playTogether(
                ObjectAnimator.ofFloat(view, "rotation", 0, 10, -10, 6, -6, 3, -3, 0)
        );
    }
}

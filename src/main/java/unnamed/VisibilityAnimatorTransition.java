/*
 * Builds the animator for a Visibility transition: onAppear and onDisappear both call
 * createAnimator with a direction flag, which asks the primary provider and, when one is set, the
 * secondary provider for a matching animator and wraps the non-null results in one AnimatorSet.
 * The primary provider is fixed at construction, while the secondary can be replaced or cleared at
 * any time. The constructor gives the transition a fast-out-slow-in interpolator.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.os.Build;
import android.transition.TransitionValues;
import android.transition.Visibility;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.android.material.animation.AnimationUtils;
import com.google.android.material.animation.AnimatorSetCompat;
import com.google.android.material.transition.platform.VisibilityAnimatorProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A transition which runs an animation based on the changing visibility of a single view.
 *
 * <p>The animators of a primary and an optional secondary provider are played together.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class VisibilityAnimatorTransition<P extends VisibilityAnimatorProvider> extends Visibility {

  /**
   * Final, and typed as P so subclasses get provider-specific methods from
   * getPrimaryAnimatorProvider without a cast.
   */
  @NonNull public final P primaryAnimatorProvider;
  /**
   * Null means createAnimator uses the primary provider alone.
   */
  @Nullable public VisibilityAnimatorProvider secondaryAnimatorProvider;

  public VisibilityAnimatorTransition(
      P primaryAnimatorProvider, @Nullable VisibilityAnimatorProvider secondaryAnimatorProvider) {
    this.primaryAnimatorProvider = primaryAnimatorProvider;
    this.secondaryAnimatorProvider = secondaryAnimatorProvider;
    // Default easing for the whole transition; a later setInterpolator call replaces it.
    setInterpolator(AnimationUtils.FAST_OUT_SLOW_IN_INTERPOLATOR);
  }

  /**
   * Returns the primary animator provider.
   *
   * @see #setSecondaryAnimatorProvider(VisibilityAnimatorProvider)
   */
  @NonNull
  public P getPrimaryAnimatorProvider() {
    return primaryAnimatorProvider;
  }

  /** Returns the secondary provider which supplements the primary provider's animators. */
  @Nullable
  public VisibilityAnimatorProvider getSecondaryAnimatorProvider() {
    return secondaryAnimatorProvider;
  }

  /**
   * Sets the secondary provider which supplements the primary provider's animators.
   *
   * @see #getPrimaryAnimatorProvider()
   */
  public void setSecondaryAnimatorProvider(
      @Nullable VisibilityAnimatorProvider secondaryAnimatorProvider) {
    // Affects only animators built afterwards, because createAnimator reads this field on each
    // call.
    this.secondaryAnimatorProvider = secondaryAnimatorProvider;
  }

  @Override
  public Animator onAppear(
      ViewGroup sceneRoot,
      View view,
      TransitionValues startValues,
      TransitionValues endValues) {
    // Start and end values are not used; appearing and disappearing differ only in the flag passed
    // on.
    return createAnimator(sceneRoot, view, /* appear= */ true);
  }

  @Override
  public Animator onDisappear(
      ViewGroup sceneRoot,
      View view,
      TransitionValues startValues,
      TransitionValues endValues) {
    return createAnimator(sceneRoot, view, /* appear= */ false);
  }

  public final Animator createAnimator(ViewGroup sceneRoot, View view, boolean appearing) {
    AnimatorSet animatorSet = new AnimatorSet();

    List<Animator> animators = new ArrayList<>();
    // Example: appearing, with the primary returning a fade and the secondary returning null,
    // yields a set holding only the fade; if both return null, an empty list reaches playTogether
    // and a non-null set is still returned.
    Animator primaryAnimator =
        appearing
            ? primaryAnimatorProvider.createAppear(sceneRoot, view)
            : primaryAnimatorProvider.createDisappear(sceneRoot, view);
    if (primaryAnimator != null) {
      animators.add(primaryAnimator);
    }
    if (secondaryAnimatorProvider != null) {
      Animator secondaryAnimator =
          appearing
              ? secondaryAnimatorProvider.createAppear(sceneRoot, view)
              : secondaryAnimatorProvider.createDisappear(sceneRoot, view);
      if (secondaryAnimator != null) {
        animators.add(secondaryAnimator);
      }
    }
    AnimatorSetCompat.playTogether(animatorSet, animators);
    return animatorSet;
  }
}

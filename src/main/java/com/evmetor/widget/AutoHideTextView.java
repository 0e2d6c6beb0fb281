/*
 * Shows text briefly: each text change makes the view visible and, after four seconds without
 * another change, fades it out and leaves it invisible.
 */
package com.evmetor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.evmetor.R;

public class AutoHideTextView extends TextView {
    public AutoHideTextView(Context context) {
        super(context);
    }

    public AutoHideTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoHideTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void scheduleHide() {
        // Removing any pending hide first restarts the 4000 ms countdown, so an older timer cannot
        // hide a new text early.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, 4000);
    }

    public Runnable hideRunnable = new Runnable() {
        public final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is set to INVISIBLE rather than GONE, so it keeps its layout space once
                // the fade ends.
                setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        @Override
        public void run() {
            Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.abc_fade_out);
            fadeOut.setAnimationListener(animationListener);
            startAnimation(fadeOut);
        }
    };

    @Override
    public void setText(CharSequence text, BufferType type) {
        // TextView's shorter setText overloads delegate to this one, so each of them restarts the
        // show-then-hide cycle.
        super.setText(text, type);

        showAndHideDelayed();
    }

    public void showAndHideDelayed() {
        setVisibility(VISIBLE);
        scheduleHide();
    }
}

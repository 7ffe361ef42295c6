package com.quaviro.sled.animate;

import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;

/**
 * A pulse: the view grows by 10% and shrinks back.
 */
public class PulseAnimator extends BaseViewAnimator {

    @Override
    public void prepare(View target) {
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "scaleY", 1, 1.1f, 1),
                ObjectAnimator.ofFloat(target, "scaleX", 1, 1.1f, 1));
    }
}

package com.quaviro.sled.empty.listener;

import com.nineoldandroids.animation.Animator;

/**
 * Animator.AnimatorListener that does nothing, so callers override only the callbacks they need.
 */
public class EmptyAnimatorListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {

    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}

/*
 * Runs a view animation built anew for each target. setTarget swaps in a new AnimatorSet, resets
 * the view, and lets prepare fill the set. start then applies the stored duration and plays. The
 * duration lives in a field and survives setTarget. Start delay, interpolator and listeners are
 * written to the current set, so they are lost when setTarget runs again.
 */
package com.quaviro.sled.animate;

import android.view.View;
import android.view.animation.Interpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;

/**
 * A reusable view animation: subclasses fill the animator set for a target in
 * {@link #prepare(View)}; {@link #animate(View)} resets the target and plays it.
 */
public abstract class BaseViewAnimator {

    public static final long DURATION = 1000;

    /**
     * Replaced on every setTarget, so prepare always fills an empty set.
     */
    private AnimatorSet animatorSet = new AnimatorSet();
    private long duration = DURATION;

    public abstract void prepare(View target);

    public AnimatorSet getAnimatorAgent() {
        return animatorSet;
    }

    public BaseViewAnimator setTarget(View target) {
        animatorSet = new AnimatorSet();
        // The reset runs before prepare so the animation starts from the view's plain state, not
        // from where an earlier animation left it.
        reset(target);
        prepare(target);
        return this;
    }

    public void animate(View target) {
        // Goes through a new set, so any delay, interpolator or listener set earlier is not used
        // here.
        setTarget(target);
        start();
    }

    /** Puts the view back to plain: opaque, unscaled, unrotated, untranslated. */
    public void reset(View target) {
        target.setAlpha(1);
        target.setScaleX(1);
        target.setScaleY(1);
        target.setTranslationX(0);
        target.setTranslationY(0);
        target.setRotation(0);
        target.setRotationX(0);
        target.setRotationY(0);
    }

    public void start() {
        // The duration is applied at start, not in setDuration, so it also covers a set created
        // after setDuration was called.
        animatorSet.setDuration(duration);
        animatorSet.start();
    }

    public BaseViewAnimator setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public long getDuration() {
        return duration;
    }

    public BaseViewAnimator setStartDelay(long delay) {
        animatorSet.setStartDelay(delay);
        return this;
    }

    public BaseViewAnimator setInterpolator(Interpolator interpolator) {
        animatorSet.setInterpolator(interpolator);
        return this;
    }

    public BaseViewAnimator addAnimatorListener(Animator.AnimatorListener listener) {
        animatorSet.addListener(listener);
        return this;
    }

    public void cancel() {
        animatorSet.cancel();
    }

    public boolean isRunning() {
        return animatorSet.isRunning();
    }
}

/*
 * Collects duration, delay, interpolator and listeners, and applies them only in playOn. playOn
 * first calls setTarget, which gives the animator a new AnimatorSet, and then applies the
 * settings. Settings that go straight to the set would be lost if applied before that replacement.
 */
package com.quaviro.sled.animate;

import android.view.View;
import android.view.animation.Interpolator;

import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;
import java.util.List;

/**
 * Fluent start of a {@link BaseViewAnimator}:
 * {@code AnimHelper.with(new PulseAnimator()).withListener(l).duration(1000).playOn(view)}.
 */
public class AnimHelper {

    public static AnimationComposer with(BaseViewAnimator animator) {
        return new AnimationComposer(animator);
    }

    public static class AnimationComposer {
        protected final BaseViewAnimator animator;
        protected final List<Animator.AnimatorListener> listeners = new ArrayList<Animator.AnimatorListener>();
        /**
         * Defaults to BaseViewAnimator.DURATION (1000 ms). The delay defaults to 0 and the
         * interpolator to none.
         */
        protected long duration = BaseViewAnimator.DURATION;
        protected long delay;
        protected Interpolator interpolator;

        protected AnimationComposer(BaseViewAnimator animator) {
            this.animator = animator;
        }

        public AnimationComposer duration(long duration) {
            this.duration = duration;
            return this;
        }

        public AnimationComposer delay(long delay) {
            this.delay = delay;
            return this;
        }

        public AnimationComposer interpolate(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        /**
         * Listeners accumulate; each is added once to the new set on every playOn.
         */
        public AnimationComposer withListener(Animator.AnimatorListener listener) {
            listeners.add(listener);
            return this;
        }

        public BaseViewAnimator playOn(View target) {
            // This must come first: setTarget replaces the animator set, and the delay,
            // interpolator and listeners below are applied to that new set.
            animator.setTarget(target);
            animator.setDuration(duration).setStartDelay(delay);
            // With no interpolator given, the set keeps its own default.
            if(interpolator != null)
                animator.setInterpolator(interpolator);
            for(Animator.AnimatorListener l : listeners)
                animator.addAnimatorListener(l);
            animator.start();
            return animator;
        }
    }
}

package com.quaviro.sled.empty.listener;

import android.view.animation.Animation;

/**
 * Animation.AnimationListener that does nothing, so callers override only the callbacks they need.
 */
public class EmptyAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}

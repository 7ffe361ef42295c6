/*
 * Wraps one animation loaded from a resource so callers can chain the interpolator and listener
 * setters and start it on a view. fillAfter keeps the view in the animation's end state.
 */
package com.quaviro.sled.uitl;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

/** Runs one view animation resource on a view. */
public class AnimUtil {
	protected final Animation animation;

	public AnimUtil(Context context, int animResId) {
		animation = AnimationUtils.loadAnimation(context, animResId);
		animation.setFillAfter(true);
	}

	/**
	 * Returns this so setters chain, e.g. new AnimUtil(c,
	 * id).setLinearInterpolator().startAnimation(v).
	 */
	public AnimUtil setLinearInterpolator() {
		animation.setInterpolator(new LinearInterpolator());
		return this;
	}

	public AnimUtil setAnimationListener(Animation.AnimationListener listener) {
		animation.setAnimationListener(listener);
		return this;
	}

	public void startAnimation(View view) {
		if (view != null)
			view.startAnimation(animation);
	}

	public Animation getAnimation() {
		return animation;
	}
}

package bingo.touch.newcore;

import android.view.animation.Animation;

/**
 * The animation of the page coming in and the one of the page going out.
 */
public class PairAnimation {
	private Animation inAnimation;
	private Animation outAnimation;

	public PairAnimation(Animation inAnimation, Animation outAnimation) {
		this.inAnimation = inAnimation;
		this.outAnimation = outAnimation;
	}

	public Animation getInAnimation() {
		return inAnimation;
	}

	public Animation getOutAnimation() {
		return outAnimation;
	}
}

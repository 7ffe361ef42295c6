/*
 * Builds a pop-in effect that scales both axes together from 0 to 1, overshoots to 1.1, then
 * settles at 1.
 */
package com.quaviro.sled.animate;

import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;

public class ScaleShowAnimator extends BaseViewAnimator{

	@Override
	public void prepare(View target) {
		getAnimatorAgent().playTogether(
				ObjectAnimator.ofFloat(target, "scaleY", 0,1f,1.1f,1.0f) , 
				ObjectAnimator.ofFloat(target, "scaleX", 0,1f,1.1f,1.0f)
				);
	}

}

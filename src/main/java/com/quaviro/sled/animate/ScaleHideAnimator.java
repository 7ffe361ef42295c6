/*
 * Builds a pop-out effect that scales both axes together from 1 up to 1.1, back to 1, then down to
 * 0.
 */
package com.quaviro.sled.animate;

import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;

public class ScaleHideAnimator extends BaseViewAnimator{

	@Override
	public void prepare(View target) {
		getAnimatorAgent().playTogether(
				ObjectAnimator.ofFloat(target, "scaleY", 1,1.1f,1.0f,0.0f) , 
				ObjectAnimator.ofFloat(target, "scaleX", 1,1.1f,1.0f,0.0f)
				);
	}

}

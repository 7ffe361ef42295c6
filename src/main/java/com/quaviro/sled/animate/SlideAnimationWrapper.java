/*
 * Expands and collapses a view by animating its layout height between 0 and the full height
 * captured after its first layout. setViewBeforeLayout must run before show or hide, because it
 * sets targetView and records height. Each animation lasts 300 ms and cancels any animation still
 * running.
 */
package com.quaviro.sled.animate;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.nineoldandroids.animation.ValueAnimator;

public class SlideAnimationWrapper {

	protected View targetView;
	protected int height;
	private ValueAnimator animator;
	
	public void setViewBeforeLayout(View targetView, boolean isShow){
		this.targetView = targetView;
		targetView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first so the height is captured only once, and a
				// view that starts hidden is then collapsed to 0.
				targetView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				height = targetView.getHeight();
				if(!isShow){
					ViewGroup.LayoutParams lp = targetView.getLayoutParams();
					lp.height = 0;
					targetView.setLayoutParams(lp);
				}
			}
		});
	}
	
	public void show(){
		if(animator != null)
			animator.cancel();
		final ViewGroup.LayoutParams lp = targetView.getLayoutParams();
		// Negative heights are the MATCH_PARENT and WRAP_CONTENT constants, which are left as they
		// are. Expansion always starts from 0, so calling show during a hide restarts from
		// collapsed.
		if(lp.height == height || lp.height < 0)
			return;
		animator = ValueAnimator.ofInt(0, height).setDuration(300);
		animator.start();
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				lp.height = (int) valueAnimator.getAnimatedValue();
				targetView.setLayoutParams(lp);
			}
		});
	}
	
	public void hide(){
		if(animator != null)
			animator.cancel();
		final ViewGroup.LayoutParams lp = targetView.getLayoutParams();
		if(lp.height == 0)
			return;
		animator = ValueAnimator.ofInt(height, 0).setDuration(300);
		animator.start();
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				lp.height = (int) valueAnimator.getAnimatedValue();
				targetView.setLayoutParams(lp);
			}
		});
	}
	
}

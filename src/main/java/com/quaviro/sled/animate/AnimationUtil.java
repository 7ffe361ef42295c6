/*
 * Fades views in and out with alpha animations: show makes the view visible and fades it from
 * transparent to opaque, while hide fades it out and leaves a HideAnimationListener to set
 * INVISIBLE once the fade ends.
 */
package com.quaviro.sled.animate;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.quaviro.sled.empty.listener.EmptyAnimationListener;

public class AnimationUtil {

	public static void show(View view, long duration, Animation.AnimationListener listener){
		view.clearAnimation();
		view.setVisibility(View.VISIBLE);
		AlphaAnimation an = new AlphaAnimation(0, 1);
		an.setDuration(duration);
		if(listener != null)
			an.setAnimationListener(listener);
		view.startAnimation(an);
	}
	
	public static void hide(final View view, long duration, HideAnimationListener listener){
		// Views that are already hidden are left alone, so no listener is attached and a listener
		// passed in never fires.
		if(view.getVisibility() == View.INVISIBLE || view.getVisibility() == View.GONE)
			return;
		view.clearAnimation();
		AlphaAnimation an = new AlphaAnimation(1, 0);
		an.setDuration(duration);
		if(listener == null){
			listener = new HideAnimationListener();
		}
		listener.setView(view);
		an.setAnimationListener(listener);
		view.startAnimation(an);
	}
	
	public static class HideAnimationListener extends EmptyAnimationListener{
		
		protected View view;

		@Override
		public void onAnimationEnd(Animation animation) {
			super.onAnimationEnd(animation);
			// Skips hiding when another animation has since replaced this one on the view, so a
			// stale end callback cannot hide a view that was shown again.
			if(view.getAnimation() == animation){
				view.clearAnimation();
				view.setVisibility(View.INVISIBLE);
			}
		}

		public void setView(View view) {
			this.view = view;
		}
	}
}

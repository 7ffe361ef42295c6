/*
 * Fallback helper whose color, drawable and destroy hooks all do nothing, so calls on it leave the
 * activity's status bar unchanged.
 */
package me.landatro.library.statusbar;

import android.app.Activity;
import android.graphics.drawable.Drawable;

class StatusBarHelperImplBase extends StatusBarHelperImpl {

	public StatusBarHelperImplBase(Activity activity) {
		super(activity);
	}

	@Override
	protected void setColor(int color) {

	}

	@Override
	protected void setDrawable(Drawable drawable) {

	}

	@Override
	protected void destroy() {

	}
}

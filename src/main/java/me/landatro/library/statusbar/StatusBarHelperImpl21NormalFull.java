/*
 * On API 21 and up, sets the color like its parent. It first lays the content out behind the
 * status bar with stable layout flags, then makes the activity root fit system windows so the
 * content stays uncovered.
 */
package me.landatro.library.statusbar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.View;

@TargetApi(21)
class StatusBarHelperImpl21NormalFull extends StatusBarHelperImpl21Normal {

	public StatusBarHelperImpl21NormalFull(Activity activity) {
		super(activity);
	}

	@Override
	protected void setColor(int color) {
		int visibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		mActivity.getWindow().getDecorView().setSystemUiVisibility(visibility);
		setActivityRootLayoutFitSystemWindowsInternal();
		super.setColor(color);
	}
}

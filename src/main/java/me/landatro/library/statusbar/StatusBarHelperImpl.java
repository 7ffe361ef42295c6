package me.landatro.library.statusbar;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

/** One way of colouring the status bar of an activity. */
abstract class StatusBarHelperImpl {
	protected final Activity mActivity;

	public StatusBarHelperImpl(Activity activity) {
		this.mActivity = activity;
	}

	protected abstract void setColor(int color);

	protected abstract void setDrawable(Drawable drawable);

	protected abstract void destroy();

	/** Makes the activity's content root fit the system windows, so it stays below the status bar. */
	protected void setActivityRootLayoutFitSystemWindowsInternal() {
		ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
		if (content == null)
			return;
		View root = content.getChildCount() > 0 ? content.getChildAt(0) : null;
		if (root != null) {
			root.setFitsSystemWindows(true);
			if (root instanceof ViewGroup)
				((ViewGroup) root).setClipToPadding(true);
		}
	}
}

package me.landatro.library.statusbar;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Colours an activity's status bar. The mode for Android 5+ is LEVEL_21_NORMAL (system bar colour),
 * LEVEL_21_NORMAL_FULL (content drawn under the bar, then coloured) or LEVEL_NONE; older versions
 * are left alone (the kitkat mode is kept for callers but there is no KitKat drawing here).
 */
public class StatusBarHelper {
	public static final int LEVEL_NONE = 0;
	public static final int LEVEL_21_NORMAL = 1;
	public static final int LEVEL_21_NORMAL_FULL = 2;
	public static final int LEVEL_19_TRANSLUCENT = 3;

	protected final Activity activity;
	protected final StatusBarHelperImpl impl;

	public StatusBarHelper(Activity activity, int lollipopMode, int kitkatMode) {
		this.activity = activity;
		if (Build.VERSION.SDK_INT >= 21 && lollipopMode == LEVEL_21_NORMAL)
			impl = new StatusBarHelperImpl21Normal(activity);
		else if (Build.VERSION.SDK_INT >= 21 && lollipopMode == LEVEL_21_NORMAL_FULL)
			impl = new StatusBarHelperImpl21NormalFull(activity);
		else
			impl = new StatusBarHelperImplBase(activity);
	}

	public void setColor(int color) {
		impl.setColor(color);
	}

	public void setDrawable(Drawable drawable) {
		impl.setDrawable(drawable);
	}

	public void destroy() {
		impl.destroy();
	}

	/** Height of the status bar in pixels (0 when the system does not say). */
	public int getStatusHeight() {
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}
}

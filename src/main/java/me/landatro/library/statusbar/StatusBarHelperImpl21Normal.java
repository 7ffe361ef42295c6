package me.landatro.library.statusbar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Window;
import android.view.WindowManager;

/** Android 5+: the window draws the status bar background in the colour asked for. */
@TargetApi(21)
class StatusBarHelperImpl21Normal extends StatusBarHelperImpl {

	public StatusBarHelperImpl21Normal(Activity activity) {
		super(activity);
	}

	@Override
	protected void setColor(int color) {
		Window window = mActivity.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(color);
	}

	/** Only a plain colour can be shown by the system bar; other drawables leave it as it is. */
	@Override
	protected void setDrawable(Drawable drawable) {
		if (drawable instanceof ColorDrawable)
			setColor(((ColorDrawable) drawable).getColor());
	}

	@Override
	protected void destroy() {
	}
}

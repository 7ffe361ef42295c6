/*
 * Gives an activity a white status bar with dark icons on Android 6 and later; earlier versions
 * are left unchanged.
 */
package com.quaviro.sled.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {

	/** A light status bar with dark icons and text (Android 6+; earlier versions keep theirs). */
	public static void setStatusBarDar(Activity activity) {
		// SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23 (M).
		if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;
		Window window = activity.getWindow();
		// A translucent status bar would not show the color set below, so that flag is cleared and
		// bar-background drawing turned on.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.WHITE);
		View decor = window.getDecorView();
		// OR keeps the decor view's other visibility flags.
		decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}
}

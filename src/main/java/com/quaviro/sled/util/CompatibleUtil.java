/*
 * Detaches a global-layout listener, doing nothing when the observer is null or no longer alive.
 */
package com.quaviro.sled.util;

import android.view.ViewTreeObserver;

public class CompatibleUtil {

	public static void removeOnGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
		if (observer == null || !observer.isAlive())
			return;
		observer.removeOnGlobalLayoutListener(listener);
	}
}

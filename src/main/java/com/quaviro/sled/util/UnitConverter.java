/*
 * Converts between dp, pixels and other TypedValue units, and reads the screen size. Every method
 * gets its DisplayMetrics from getDisplayMetrics, so a null context uses the system metrics
 * instead of the app's.
 */
package com.quaviro.sled.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class UnitConverter {

	/**
	 * A null context falls back to Resources.getSystem(), which makes the context-free overloads
	 * possible.
	 */
	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context == null ? Resources.getSystem().getDisplayMetrics() : context.getResources().getDisplayMetrics();
	}

	/** TypedValue.applyDimension with the context's display metrics (unit: TypedValue.COMPLEX_UNIT_*). */
	public static float applyDimension(Context context, int unit, float value) {
		return TypedValue.applyDimension(unit, value, getDisplayMetrics(context));
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 10dp at density 2.75 is 27.5,
		// plus 0.5 truncates to 28.
		return (int) (dp * getDisplayMetrics(context).density + 0.5f);
	}

	public static int dip2px(float dp) {
		return dip2px(null, dp);
	}

	/** The value (in the TypedValue unit given, 1 = dip) as whole pixels, e.g. for a layout margin. */
	public static int px2dip(Context context, float value, int unit) {
		return (int) (TypedValue.applyDimension(unit, value, getDisplayMetrics(context)) + 0.5f);
	}

	public static int px2dip(Context context, float px) {
		// This is the reverse of dip2px with the same rounding: 30px at density 2.75 is 10.9, plus
		// 0.5 truncates to 11.
		return (int) (px / getDisplayMetrics(context).density + 0.5f);
	}

	public static int getDisplayWidth(Context context) {
		return getDisplayMetrics(context).widthPixels;
	}

	public static int getDisplayHeight(Context context) {
		return getDisplayMetrics(context).heightPixels;
	}
}

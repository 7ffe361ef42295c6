/*
 * Turns colour text into an ARGB int; a bare 6- or 8-digit hex string is accepted without its '#',
 * and the two-argument form returns a fallback on failure.
 */
package com.quaviro.sled.util;

import android.graphics.Color;
import android.text.TextUtils;

public class ColorUtil {

	/** "#RRGGBB", "#AARRGGBB", "RRGGBB" or a colour name; throws IllegalArgumentException when unknown. */
	public static int parseColor(String color) {
		if (TextUtils.isEmpty(color))
			throw new IllegalArgumentException("empty color");
		color = color.trim();
		// E.g. "ff8800" becomes "#ff8800", while "red" is left as it is and read as a colour name.
		if (!color.startsWith("#") && color.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}"))
			color = "#" + color;
		return Color.parseColor(color);
	}

	/**
	 * Any exception, including one for empty or unknown text, yields def.
	 */
	public static int parseColor(String color, int def) {
		try {
			return parseColor(color);
		} catch (Exception e) {
			return def;
		}
	}
}

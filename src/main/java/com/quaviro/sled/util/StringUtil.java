package com.quaviro.sled.util;

import android.text.TextUtils;

import java.util.Locale;

public class StringUtil {

	public static boolean isNullOrWhiteSpace(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Also counts a text of only line breaks, tabs and spaces (incl. full-width) as empty. */
	public static boolean isNullOrWhiteSpaceOrNewLine(String s) {
		if (s == null)
			return true;
		return s.replaceAll("[\\s\\u3000]", "").length() == 0;
	}

	/** Equal ignoring case; two empty/null values also count as equal. */
	public static boolean isEqualsNoCaseEmptyOrNull(String a, String b) {
		if (TextUtils.isEmpty(a) && TextUtils.isEmpty(b))
			return true;
		if (a == null || b == null)
			return false;
		return a.equalsIgnoreCase(b);
	}

	/** At most maxLength characters; longer text is cut and ends with "...". */
	public static String getMaxLength(String s, int maxLength) {
		if (s == null || s.length() <= maxLength)
			return s;
		return s.substring(0, maxLength) + "...";
	}

	/**
	 * Fills a pattern: "{0}", "{1}"... placeholders are replaced by the arguments in order; a pattern
	 * without them is passed to String.format ("%s", "%d"...).
	 */
	public static String format(String pattern, Object... args) {
		if (pattern == null)
			return null;
		if (args == null || args.length == 0)
			return pattern;
		if (pattern.contains("{0}")) {
			String result = pattern;
			for (int i = 0; i < args.length; i++)
				result = result.replace("{" + i + "}", String.valueOf(args[i]));
			return result;
		}
		try {
			return String.format(Locale.getDefault(), pattern, args);
		} catch (Exception e) {
			return pattern;
		}
	}
}

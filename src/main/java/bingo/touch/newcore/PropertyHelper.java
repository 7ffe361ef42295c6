/*
 * Reads typed values from a Bundle with fallbacks: a null bundle or a missing key gives the
 * default, and a value stored as text is converted.
 */
package bingo.touch.newcore;

import android.os.Bundle;

/**
 * Reads the start properties passed as intent extras. A value may be stored typed or as text.
 */
public class PropertyHelper {
	private Bundle bundle;

	public PropertyHelper(Bundle bundle) {
		this.bundle = bundle;
	}

	public boolean getBooleanProperty(String name, boolean defaultValue) {
		Object value = bundle == null ? null : bundle.get(name);
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Any value that is not a Boolean is true only when its text is "true" in any case, so
		// "yes" or "1" give false.
		return "true".equalsIgnoreCase(value.toString());
	}

	public int getIntegerProperty(String name, int defaultValue) {
		Object value = bundle == null ? null : bundle.get(name);
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Number) {
			// Numbers are truncated by intValue, so 3.9 gives 3.
			return ((Number) value).intValue();
		}
		try {
			// The text is trimmed first, so " 42 " gives 42; text that does not parse, such as
			// "4.2", gives the default.
			return Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public String getStringProperty(String name, String defaultValue) {
		Object value = bundle == null ? null : bundle.get(name);
		return value == null ? defaultValue : value.toString();
	}
}

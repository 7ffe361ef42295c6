/*
 * Helpers that accept null: the emptiness checks treat null like an empty collection, map or
 * array, join builds text from items while skipping nulls, and indexOf searches an array with
 * equals.
 */
package com.quaviro.sled.util;

import java.util.Collection;
import java.util.Map;

public class ArrayUtil {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	/** The items' text joined by separator; null items are skipped, null collection gives "". */
	public static String join(Iterable<?> items, String separator) {
		StringBuilder sb = new StringBuilder();
		if (items == null)
			return "";
		for (Object item : items) {
			if (item == null)
				continue;
			// The separator goes only between appended items, so skipped nulls leave no doubled
			// separators: [a, null, b] with "," gives "a,b".
			if (sb.length() > 0 && separator != null)
				sb.append(separator);
			sb.append(item);
		}
		return sb.toString();
	}

	public static String join(Object[] items, String separator) {
		if (items == null)
			return "";
		return join(java.util.Arrays.asList(items), separator);
	}

	/** Position of value in array (equals), -1 when absent. */
	public static int indexOf(Object[] array, Object value) {
		if (array == null)
			return -1;
		for (int i = 0; i < array.length; i++) {
			// A null value matches the first null element.
			if (array[i] == null ? value == null : array[i].equals(value))
				return i;
		}
		return -1;
	}
}

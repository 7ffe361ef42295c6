package com.quaviro.sled.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lenient reads from org.json objects: a missing key, a JSON null or a value of another type gives
 * the default (null for objects/arrays/strings, 0/false for numbers/booleans unless one is passed).
 */
public class JsonUtil {

	public static Object get(JSONObject json, String key) {
		return get(json, key, null);
	}

	public static Object get(JSONObject json, String key, Object def) {
		if (json == null || key == null || !json.has(key) || json.isNull(key))
			return def;
		return json.opt(key);
	}

	public static String getString(JSONObject json, String key) {
		return getString(json, key, null);
	}

	public static String getString(JSONObject json, String key, String def) {
		Object o = get(json, key);
		return o == null ? def : o.toString();
	}

	public static String getString(JSONArray array, int index) {
		Object o = get(array, index);
		return o == null ? null : o.toString();
	}

	public static Integer getInteger(JSONObject json, String key) {
		return getInteger(json, key, 0);
	}

	public static Integer getInteger(JSONObject json, String key, Integer def) {
		Object o = get(json, key);
		if (o instanceof Number)
			return ((Number) o).intValue();
		if (o instanceof String) {
			try {
				return (int) Double.parseDouble(((String) o).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	public static Long getLong(JSONObject json, String key) {
		return getLong(json, key, 0L);
	}

	public static Long getLong(JSONObject json, String key, Long def) {
		Object o = get(json, key);
		if (o instanceof Number)
			return ((Number) o).longValue();
		if (o instanceof String) {
			try {
				return Long.parseLong(((String) o).trim());
			} catch (NumberFormatException e) {
				try {
					return (long) Double.parseDouble(((String) o).trim());
				} catch (NumberFormatException e2) {
					return def;
				}
			}
		}
		return def;
	}

	public static Double getDouble(JSONObject json, String key) {
		return getDouble(json, key, 0d);
	}

	public static Double getDouble(JSONObject json, String key, Double def) {
		Object o = get(json, key);
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		if (o instanceof String) {
			try {
				return Double.parseDouble(((String) o).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	public static Boolean getBoolean(JSONObject json, String key) {
		return getBoolean(json, key, false);
	}

	public static Boolean getBoolean(JSONObject json, String key, Boolean def) {
		Object o = get(json, key);
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o instanceof Number)
			return ((Number) o).intValue() != 0;
		if (o instanceof String) {
			String s = ((String) o).trim();
			if ("true".equalsIgnoreCase(s) || "1".equals(s))
				return true;
			if ("false".equalsIgnoreCase(s) || "0".equals(s))
				return false;
		}
		return def;
	}

	public static JSONObject getJSONObject(JSONObject json, String key) {
		Object o = get(json, key);
		if (o instanceof JSONObject)
			return (JSONObject) o;
		if (o instanceof String) {
			try {
				return new JSONObject((String) o);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	public static JSONArray getJSONArray(JSONObject json, String key) {
		Object o = get(json, key);
		if (o instanceof JSONArray)
			return (JSONArray) o;
		if (o instanceof String) {
			try {
				return new JSONArray((String) o);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	public static Object get(JSONArray array, int index) {
		if (array == null || index < 0 || index >= array.length() || array.isNull(index))
			return null;
		return array.opt(index);
	}

	public static JSONObject getJSONObject(JSONArray array, int index) {
		Object o = get(array, index);
		return o instanceof JSONObject ? (JSONObject) o : null;
	}

	public static JSONArray getJSONArray(JSONArray array, int index) {
		Object o = get(array, index);
		return o instanceof JSONArray ? (JSONArray) o : null;
	}
}

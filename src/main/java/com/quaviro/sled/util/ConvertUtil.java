/*
 * Converts org.json trees into plain Java maps and lists; toJava and the two public methods call
 * each other, so objects and arrays are converted at every depth of nesting.
 */
package com.quaviro.sled.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConvertUtil {

	/** A JSON object as nested maps and lists (JSON null becomes null). */
	public static Map<String, Object> jsonObjectToMap(JSONObject json) {
		Map<String, Object> map = new HashMap<>();
		// Null input gives an empty mutable map rather than null, and jsonArrayToList does the
		// same with a list.
		if (json == null)
			return map;
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toJava(json.opt(key)));
		}
		return map;
	}

	public static List<Object> jsonArrayToList(JSONArray array) {
		List<Object> list = new ArrayList<>();
		if (array == null)
			return list;
		for (int i = 0; i < array.length(); i++)
			list.add(toJava(array.opt(i)));
		return list;
	}

	protected static Object toJava(Object value) {
		// The JSONObject.NULL sentinel becomes Java null; strings, numbers and booleans are
		// returned as they are.
		if (value == null || value == JSONObject.NULL)
			return null;
		if (value instanceof JSONObject)
			return jsonObjectToMap((JSONObject) value);
		if (value instanceof JSONArray)
			return jsonArrayToList((JSONArray) value);
		return value;
	}
}

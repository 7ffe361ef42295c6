package com.quaviro.sled.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Auto-answer tables of service accounts: each chat can have a table of typed keys and the
 * parameters to send instead (from the account's menu message, whose action params name "key" and
 * "params"). Tables are kept in memory and in preferences.
 */
public class AutoAnswerManager {
	protected static final String SP_NAME = "AutoAnswerManager";
	private static AutoAnswerManager instance;
	protected final Map<String, HashMap<String, String>> tables = new HashMap<>();

	public static synchronized AutoAnswerManager getInstance() {
		if (instance == null)
			instance = new AutoAnswerManager();
		return instance;
	}

	protected SharedPreferences sp() {
		return BaseApplication.Instance.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	/** Replaces the chat's table with the keys/params read from the action parameter texts. */
	public synchronized void add(String talkWithId, List<String> actionParamList) {
		if (talkWithId == null || actionParamList == null)
			return;
		HashMap<String, String> table = new HashMap<>();
		for (String actionParam : actionParamList) {
			IniReader reader = new IniReader(actionParam);
			for (Properties p : reader.getSections().values()) {
				String key = p.getProperty("key");
				if (!TextUtils.isEmpty(key))
					table.put(key, p.getProperty("params", ""));
			}
		}
		tables.put(talkWithId, table);
		sp().edit().putString(talkWithId, new JSONObject(table).toString()).apply();
	}

	/** The chat's table (typed key to params), null when the chat has none. */
	public synchronized HashMap<String, String> get(String talkWithId) {
		if (talkWithId == null)
			return null;
		HashMap<String, String> table = tables.get(talkWithId);
		if (table != null)
			return table;
		String json = sp().getString(talkWithId, null);
		if (json == null)
			return null;
		table = new HashMap<>();
		try {
			JSONObject o = new JSONObject(json);
			for (Iterator<String> it = o.keys(); it.hasNext(); ) {
				String k = it.next();
				table.put(k, o.optString(k));
			}
		} catch (Exception e) {
			return null;
		}
		tables.put(talkWithId, table);
		return table;
	}

	public synchronized void remove(String talkWithId) {
		tables.remove(talkWithId);
		sp().edit().remove(talkWithId).apply();
	}
}

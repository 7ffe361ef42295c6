package me.zalnelix.core.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** One shared Gson (dates as "yyyy-MM-dd HH:mm:ss", nulls left out). */
public class GsonFactory {
	private static volatile Gson gson;

	public static Gson getGson() {
		if (gson == null) {
			synchronized (GsonFactory.class) {
				if (gson == null)
					gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
			}
		}
		return gson;
	}
}

/*
 * Stores string values as files named by MD5Util.strToMd5 of the key, each file holding an expiry
 * time in milliseconds, a "#" and the value. One instance exists per absolute directory path,
 * handed out from a static map, and every read, write and removal is synchronized on that
 * instance. Reads check the stored expiry and delete a file whose time has passed.
 */
package com.quaviro.sled.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A small file-backed key/value cache (one file per key under &lt;cache dir&gt;/ACache). A value may
 * be given a life in seconds; an expired value reads as null and is removed.
 */
public class ACache {
	public static final int TIME_HOUR = 60 * 60;
	public static final int TIME_DAY = TIME_HOUR * 24;
	/**
	 * Keyed by absolute path, so two File objects naming the same directory share one instance and
	 * its lock.
	 */
	private static final Map<String, ACache> instances = new HashMap<>();
	private static final String EXPIRE_SEPARATOR = "#";

	protected final File dir;

	protected ACache(File dir) {
		this.dir = dir;
		dir.mkdirs();
	}

	public static ACache get(Context context) {
		return get(new File(context.getCacheDir(), "ACache"));
	}

	public static synchronized ACache get(File dir) {
		String key = dir.getAbsolutePath();
		ACache cache = instances.get(key);
		if (cache == null) {
			cache = new ACache(dir);
			instances.put(key, cache);
		}
		return cache;
	}

	protected File fileFor(String key) {
		return new File(dir, MD5Util.strToMd5(key));
	}

	public void put(String key, String value) {
		put(key, value, -1);
	}

	/** Keeps value for saveTimeSeconds (forever when negative). A null value removes the key. */
	public synchronized void put(String key, String value, int saveTimeSeconds) {
		if (value == null) {
			remove(key);
			return;
		}
		// An expiry of 0 means no limit; otherwise 3600 seconds stored at time T gives T +
		// 3600000. The 1000L keeps the multiplication in long.
		long expire = saveTimeSeconds < 0 ? 0 : System.currentTimeMillis() + saveTimeSeconds * 1000L;
		// Creates the directory again in case it was deleted after construction.
		dir.mkdirs();
		try {
			FileOutputStream os = new FileOutputStream(fileFor(key));
			try {
				os.write((expire + EXPIRE_SEPARATOR + value).getBytes("UTF-8"));
			} finally {
				os.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized String getAsString(String key) {
		File file = fileFor(key);
		if (!file.isFile())
			return null;
		try {
			FileInputStream is = new FileInputStream(file);
			byte[] data;
			try {
				// The whole file is read into one array sized by its length; the loop stops early
				// if the stream ends.
				data = new byte[(int) file.length()];
				int off = 0, n;
				while (off < data.length && (n = is.read(data, off, data.length - off)) > 0)
					off += n;
			} finally {
				is.close();
			}
			String text = new String(data, "UTF-8");
			// Only the first "#" splits expiry from value, so the value may itself contain "#".
			// Text with no "#" is returned whole.
			int sep = text.indexOf(EXPIRE_SEPARATOR);
			if (sep < 0)
				return text;
			long expire = Long.parseLong(text.substring(0, sep));
			// An expiry of 0 never passes.
			if (expire > 0 && expire < System.currentTimeMillis()) {
				file.delete();
				return null;
			}
			return text.substring(sep + 1);
		} catch (Exception e) {
			return null;
		}
	}

	public synchronized boolean remove(String key) {
		return fileFor(key).delete();
	}

	public synchronized void clear() {
		// Deletes every file in the directory, including files not written by put.
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}
}

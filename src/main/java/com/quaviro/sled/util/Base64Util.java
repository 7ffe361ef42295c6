package com.quaviro.sled.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 for message content: "es" encodes, "de" decodes; the "...ts" forms go string to string
 * (UTF-8 text).
 */
public class Base64Util {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String es(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] de(String base64) {
		return Base64.decode(base64, Base64.DEFAULT);
	}

	/** Encodes text (UTF-8) to Base64. */
	public static String ests(String text) {
		if (text == null)
			return null;
		return es(text.getBytes(UTF8));
	}

	/** Decodes Base64 to text (UTF-8). */
	public static String dests(String base64) {
		if (base64 == null)
			return null;
		return new String(de(base64), UTF8);
	}
}

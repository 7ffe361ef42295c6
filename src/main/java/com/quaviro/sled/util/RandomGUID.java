package com.quaviro.sled.util;

import java.util.UUID;

/** A random id; valueAfterMD5 is the 32-character hex form, toString the dashed form. */
public class RandomGUID {
	public String valueBeforeMD5;
	public String valueAfterMD5;

	public RandomGUID() {
		UUID uuid = UUID.randomUUID();
		valueBeforeMD5 = uuid.toString() + ":" + System.nanoTime();
		valueAfterMD5 = MD5Util.strToMd5(valueBeforeMD5);
	}

	@Override
	public String toString() {
		String raw = valueAfterMD5.toUpperCase();
		return raw.substring(0, 8) + "-" + raw.substring(8, 12) + "-" + raw.substring(12, 16) + "-"
				+ raw.substring(16, 20) + "-" + raw.substring(20);
	}
}

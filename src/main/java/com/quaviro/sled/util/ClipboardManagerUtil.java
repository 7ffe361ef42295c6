package com.quaviro.sled.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardManagerUtil {

	/** Puts plain text on the clipboard; false when there is no clipboard service. */
	public static boolean saveToClipboardCore(Context context, String text) {
		if (context == null)
			return false;
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm == null)
			return false;
		cm.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
		return true;
	}
}

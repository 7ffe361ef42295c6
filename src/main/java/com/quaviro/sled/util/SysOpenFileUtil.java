/*
 * Builds VIEW intents that open a local file in another app. The uri comes from UriUtil.fromFile,
 * and the intent grants the receiver read access to it. It starts in a new task, so it can be
 * fired from a non-Activity context.
 */
package com.quaviro.sled.util;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/** Intents that open a local file in another app. */
public class SysOpenFileUtil {

	public static Intent getFileIntent(File file, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Uri uri = UriUtil.fromFile(file);
		intent.setDataAndType(uri, mimeType);
		return intent;
	}

	/**
	 * The wildcard type lets any image viewer take the file.
	 */
	public static Intent getImageFileIntent(File file) {
		return getFileIntent(file, "image/*");
	}
}

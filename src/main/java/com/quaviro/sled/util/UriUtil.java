package com.quaviro.sled.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.quaviro.sled.BaseApplication;

import java.io.File;

/** Uris for local files handed to other apps: a FileProvider uri (authority "&lt;package&gt;.fileprovider") from Android 7 on. */
public class UriUtil {

	public static Uri fromFile(File file) {
		return fromFile(BaseApplication.Instance, file);
	}

	public static Uri fromFile(Context context, File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context != null) {
			try {
				return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
			} catch (Exception ignored) {
				// not under a shared path: fall back to a plain file uri
			}
		}
		return Uri.fromFile(file);
	}
}

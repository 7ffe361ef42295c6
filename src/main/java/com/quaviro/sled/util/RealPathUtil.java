/*
 * Returns a uri's scheme-less or file path directly, and otherwise reads the DATA column through
 * the application's content resolver.
 */
package com.quaviro.sled.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.quaviro.sled.BaseApplication;

/** The file path behind a content or file uri, null when the provider gives none. */
public class RealPathUtil {

	public static String getRealPath(Uri uri) {
		if (uri == null)
			return null;
		// A uri with no scheme is treated as a plain file path.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null)
			return uri.getPath();
		Cursor cursor = null;
		try {
			cursor = BaseApplication.Instance.getContentResolver().query(uri,
					new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index >= 0)
					return cursor.getString(index);
			}
		} catch (Exception ignored) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
}

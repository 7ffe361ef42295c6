package bingo.touch.link;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Folders of the light-app engine: under the app's external files folder when storage is mounted,
 * otherwise under its internal files folder. The folder is created.
 */
public class ExternalStorage {
	public static File getSDCacheDir(Context context, String dirName) {
		File root = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			root = context.getExternalFilesDir(null);
		}
		if (root == null) {
			root = context.getFilesDir();
		}
		File dir = new File(root, dirName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}

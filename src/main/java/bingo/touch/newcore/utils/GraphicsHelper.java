package bingo.touch.newcore.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers for the file plugin.
 */
public class GraphicsHelper {

	/**
	 * The largest power of two that keeps the decoded image at least reqWidth x reqHeight (options must
	 * hold the image's size, e.g. from a bounds-only decode).
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0)
			return inSampleSize;
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/** Saves as PNG when the path ends with ".png", JPEG otherwise; false when it cannot be written. */
	/** Writes the bitmap as PNG or JPEG by the path's extension; the caller handles a write failure. */
	public static boolean saveBitmap(Bitmap bitmap, String path) throws IOException {
		if (bitmap == null || path == null)
			return false;
		File file = new File(path);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(file);
		try {
			Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
			return bitmap.compress(format, 90, fos);
		} finally {
			fos.close();
		}
	}
}

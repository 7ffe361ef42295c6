/*
 * Converts between bitmaps, drawables, views and files. Drawables and views are rendered onto new
 * ARGB_8888 canvases. Bitmaps are encoded as PNG bytes or saved to a path, and paths not ending in
 * .png go to BitmapUtils.compressionBitmapAndSave.
 */
package com.quaviro.sled.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class GraphicsHelper {

	/** PNG bytes of the bitmap. */
	public static byte[] bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect here.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		return bos.toByteArray();
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null)
			return null;
		// The drawable's own bitmap is returned, not a copy, so recycling the result also recycles
		// the drawable's bitmap.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();
		// Drawables with no intrinsic size report -1, so the size is clamped to at least 1x1.
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Without bounds the drawable would paint into its current bounds, which may be empty.
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/** Saves as JPEG (PNG when the path ends with .png); false on failure. */
	public static boolean saveBitmap(Bitmap bitmap, String filePath) {
		if (filePath != null && filePath.toLowerCase().endsWith(".png")) {
			try {
				java.io.File f = new java.io.File(filePath);
				if (f.getParentFile() != null)
					f.getParentFile().mkdirs();
				java.io.FileOutputStream os = new java.io.FileOutputStream(f);
				// The finally block closes the stream whether compress returns or throws.
				try {
					return bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				} finally {
					os.close();
				}
			} catch (java.io.IOException e) {
				return false;
			}
		}
		return BitmapUtils.compressionBitmapAndSave(bitmap, filePath);
	}

	/** What the activity's window shows now, or null. */
	public static Bitmap takeScreenShot(Activity activity) {
		if (activity == null)
			return null;
		View decor = activity.getWindow().getDecorView();
		// Before the window is laid out the decor view is 0x0, and view2Bitmap then makes a 1x1
		// bitmap.
		return view2Bitmap(decor, decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
	}

	/** Draws the view into a bitmap of width x height (at least 1x1). */
	public static Bitmap view2Bitmap(View view, int width, int height, Bitmap.Config config) {
		if (view == null)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), config);
		Canvas canvas = new Canvas(bitmap);
		// The view is drawn at its current layout, and anything beyond width x height is clipped.
		view.draw(canvas);
		return bitmap;
	}
}

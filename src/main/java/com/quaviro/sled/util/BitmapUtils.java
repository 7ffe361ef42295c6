package com.quaviro.sled.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.view.Display;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Decoding, rotating and compressing pictures for sending and showing. */
public class BitmapUtils {
	/** Standard definition: about 1280x1280 pixels and 200 KB. */
	public static final int STANDARD_MAX_PIXELS = 1280 * 1280;
	public static final long STANDARD_MAX_SIZE = 200 * 1024;
	/** High definition: about 2560x2560 pixels and 1 MB. */
	public static final int HIGH_MAX_PIXELS = 2560 * 2560;
	public static final long HIGH_MAX_SIZE = 1024 * 1024;

	public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0)
			return 1;
		while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight)
			inSampleSize *= 2;
		return inSampleSize;
	}

	/** The picture at path scaled down to about width x height (not smaller), or null. */
	public static Bitmap getBitmap(String path, int width, int height) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, width, height);
		return BitmapFactory.decodeFile(path, opts);
	}

	/** The picture at path scaled for the display. */
	public static Bitmap getBitmap(String path, Display display) {
		Point size = new Point();
		display.getSize(size);
		return getBitmap(path, size.x, size.y);
	}

	/** Rotation in degrees recorded in the picture's EXIF data (0, 90, 180, 270). */
	public static int getRotation(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees % 360 == 0)
			return bitmap;
		Matrix m = new Matrix();
		m.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		if (rotated != bitmap)
			bitmap.recycle();
		return rotated;
	}

	/** Decodes the file and turns it upright according to its EXIF rotation. */
	public static Bitmap decodeFileWithRotation(String path, BitmapFactory.Options options) {
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		return rotate(bm, getRotation(path));
	}

	public static boolean isGif(String path) {
		InputStream is = null;
		try {
			is = new FileInputStream(path);
			byte[] head = new byte[6];
			int n = is.read(head);
			return n == 6 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8';
		} catch (IOException e) {
			return false;
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException ignored) {
				}
		}
	}

	/** Saves the bitmap as JPEG (quality 90) at filePath; false on failure. */
	public static boolean compressionBitmapAndSave(Bitmap bitmap, String filePath) {
		if (bitmap == null || filePath == null)
			return false;
		File file = new File(filePath);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
		} catch (IOException e) {
			return false;
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException ignored) {
				}
		}
	}

	public static File compressStandardDefinition(File file) {
		return compressDefinition(file, STANDARD_MAX_PIXELS, STANDARD_MAX_SIZE);
	}

	public static File compressHighDefinition(File file) {
		return compressDefinition(file, HIGH_MAX_PIXELS, HIGH_MAX_SIZE);
	}

	/**
	 * A JPEG copy of the picture (next to it, ".compress" in the name) with at most maxPixels pixels,
	 * upright, and with lowered quality until it is under maxSize bytes. GIFs, small files and files
	 * that cannot be decoded are returned as they are.
	 */
	public static File compressDefinition(File file, int maxPixels, long maxSize) {
		if (file == null || !file.isFile() || isGif(file.getAbsolutePath()))
			return file;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		int w = bounds.outWidth, h = bounds.outHeight;
		int rotation = getRotation(file.getAbsolutePath());
		if (w <= 0 || h <= 0)
			return file;
		if ((long) w * h <= maxPixels && file.length() <= maxSize && rotation == 0)
			return file;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		while ((long) (w / (opts.inSampleSize * 2)) * (h / (opts.inSampleSize * 2)) >= maxPixels)
			opts.inSampleSize *= 2;
		Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		if (bm == null)
			return file;
		long pixels = (long) bm.getWidth() * bm.getHeight();
		if (pixels > maxPixels) {
			double scale = Math.sqrt((double) maxPixels / pixels);
			Bitmap scaled = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * scale), (int) (bm.getHeight() * scale), true);
			if (scaled != bm)
				bm.recycle();
			bm = scaled;
		}
		bm = rotate(bm, rotation);
		String path = file.getAbsolutePath();
		int dot = path.lastIndexOf('.');
		File out = new File((dot > path.lastIndexOf('/') ? path.substring(0, dot) : path) + ".compress.jpg");
		try {
			int quality = 90;
			do {
				FileOutputStream os = new FileOutputStream(out);
				try {
					bm.compress(Bitmap.CompressFormat.JPEG, quality, os);
				} finally {
					os.close();
				}
				quality -= 10;
			} while (out.length() > maxSize && quality >= 30);
			return out;
		} catch (IOException e) {
			return file;
		} finally {
			bm.recycle();
		}
	}
}

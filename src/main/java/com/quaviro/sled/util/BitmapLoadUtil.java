package com.quaviro.sled.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.quaviro.sled.io.InputStreamUtil;

import java.io.IOException;
import java.io.InputStream;

public class BitmapLoadUtil {

	/**
	 * Decodes an image stream scaled down (by powers of two) to about the size of the view, or of
	 * the screen when the view is not laid out yet, to save memory. The stream is read and closed.
	 */
	public static Bitmap decode(InputStream is, View target) throws IOException {
		byte[] data = InputStreamUtil.readBytes(is);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		int reqW = target != null && target.getWidth() > 0 ? target.getWidth() : UnitConverter.getDisplayWidth(target == null ? null : target.getContext());
		int reqH = target != null && target.getHeight() > 0 ? target.getHeight() : UnitConverter.getDisplayHeight(target == null ? null : target.getContext());
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = BitmapUtils.calculateInSampleSize(bounds.outWidth, bounds.outHeight, reqW, reqH);
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}
}

/*
 * The ImageView overload picks a pixel size, then passes it to the drawing overload. That overload
 * checks a shared LRU cache keyed by character, size and colour before it draws anything.
 */
package com.quaviro.sled.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.quaviro.sled.atcompile.ATCompileUtil;

/**
 * Letter avatars: a character drawn white on a round badge in the theme colour, sized to the
 * image view (96 px when it is not laid out yet). Results are cached by character and size.
 */
public class FontBitmap {
	public static final int DEFAULT_SIZE = 96;
	private static final FontBitmap instance = new FontBitmap();
	/**
	 * LruCache counts entries by default, so this holds up to 64 bitmaps whatever their pixel
	 * size.
	 */
	protected final LruCache<String, Bitmap> cache = new LruCache<>(64);

	public static FontBitmap getInstance() {
		return instance;
	}

	public Bitmap getFontBitmap(ImageView imageView, String font) {
		// Width and height are 0 before layout. Layout params may then be MATCH_PARENT (-1) or
		// WRAP_CONTENT (-2), hence the <= 0 checks.
		int size = imageView == null ? 0 : Math.min(imageView.getWidth(), imageView.getHeight());
		if (size <= 0 && imageView != null && imageView.getLayoutParams() != null)
			size = Math.min(imageView.getLayoutParams().width, imageView.getLayoutParams().height);
		if (size <= 0)
			size = DEFAULT_SIZE;
		return getFontBitmap(font, size, ATCompileUtil.ATColor.COMMON_BG);
	}

	public Bitmap getFontBitmap(String font, int size, int backgroundColor) {
		String key = font + "_" + size + "_" + backgroundColor;
		Bitmap cached = cache.get(key);
		// A cached bitmap that has been recycled is drawn again, and the new one replaces it under
		// the same key.
		if (cached != null && !cached.isRecycled())
			return cached;
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
		bg.setColor(backgroundColor);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, bg);
		Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		text.setColor(Color.WHITE);
		// The glyph is 45% of the badge, e.g. 43.2 px on the 96 px default.
		text.setTextSize(size * 0.45f);
		text.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = text.getFontMetrics();
		// Ascent is negative, so this centres the glyph vertically; e.g. size 96 with ascent -40
		// and descent 10 gives 48 + 15 = 63.
		float baseline = size / 2f - (fm.ascent + fm.descent) / 2f;
		canvas.drawText(font == null ? "" : font, size / 2f, baseline, text);
		cache.put(key, bitmap);
		return bitmap;
	}
}

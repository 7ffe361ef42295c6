package com.quaviro.sled.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.quaviro.sled.atcompile.ATCompileUtil;

/**
 * The theme colours applied to a screen. The screen overrides init() to colour its views; init
 * runs when the theme is made and again on change() when the colour version (ATColor.VERSION)
 * moved on.
 */
public class BGTheme {
	protected final Context context;
	protected int version;

	public BGTheme(Context context) {
		this.context = context;
		this.version = ATCompileUtil.ATColor.VERSION;
		init();
	}

	/** Colours the screen's views; the screen overrides it. */
	protected void init() {
	}

	public int getVersion() {
		return version;
	}

	public Context getContext() {
		return context;
	}

	/** Applies the theme again for a new colour version. */
	public void change(int version) {
		this.version = version;
		init();
	}

	/** Gives the view the colour, keeping the shape of a drawable background (tinted). */
	public void setBackgroundColor(View view, int color) {
		if (view == null)
			return;
		Drawable bg = view.getBackground();
		if (bg == null || bg instanceof ColorDrawable) {
			view.setBackgroundColor(color);
		} else {
			bg = bg.mutate();
			bg.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
			view.setBackground(bg);
		}
	}

	/** A copy of the bitmap with every visible pixel painted in color (alpha kept), e.g. to tint an icon. */
	public static Bitmap drawColorForBitmap(Bitmap source, int color) {
		if (source == null)
			return null;
		Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, 0, 0, paint);
		return result;
	}
}

package com.quaviro.sled.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.regex.Matcher;

/**
 * A mention ("@name") shown as one chip: the text is drawn into an image so it is selected and
 * deleted as a whole. In stored text a mention is "@" + {"id":..,"name":..} (PatternUtil.LINK_AT_PATTERN).
 */
public class AtSpan extends VerticalSpan {
	/** Default mention colour. */
	public static final int AT_COLOR = -11103811;
	protected String name;

	public AtSpan(Context context, String name, float textSize) {
		super(createAtDrawable(context, name, textSize));
		this.name = name;
	}

	public AtSpan(Drawable drawable) {
		super(drawable);
	}

	public String getName() {
		return name;
	}

	public static Drawable createAtDrawable(Context context, String name, float textSize) {
		return createAtDrawable(context, name, AT_COLOR, textSize);
	}

	/** "@name " drawn in color at the text size. */
	public static Drawable createAtDrawable(Context context, String name, int color, float textSize) {
		return createTextDrawable(context, "@" + name + " ", color, textSize);
	}

	/** The text drawn in color at the text size, as a drawable sized to it. */
	public static Drawable createTextDrawable(Context context, String text, int color, float textSize) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		paint.setColor(color);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int width = Math.max(1, (int) Math.ceil(paint.measureText(text == null ? "" : text)));
		int height = Math.max(1, fm.descent - fm.ascent);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawText(text == null ? "" : text, 0, -fm.ascent, paint);
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		drawable.setBounds(0, 0, width, height);
		return drawable;
	}

	/** Shows every stored mention of the text as a chip (the stored form stays in the text). */
	public static SpannableStringBuilder fillSpannableStringBuilder(Context context, SpannableStringBuilder ssb, float textSize) {
		if (ssb == null)
			return null;
		Matcher matcher = PatternUtil.LINK_AT_PATTERN.matcher(ssb.toString());
		while (matcher.find()) {
			try {
				String name = new JSONObject(matcher.group(1)).getString("name");
				ssb.setSpan(new AtSpan(context, name, textSize), matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception ignored) {
				// not a mention: stays plain text
			}
		}
		return ssb;
	}

	/** The text with stored mentions turned into "@name" (for plain display, e.g. a draft line). */
	public static String replaceDisplay(String text) {
		if (TextUtils.isEmpty(text))
			return text;
		Matcher matcher = PatternUtil.LINK_AT_PATTERN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String replacement = matcher.group();
			try {
				replacement = "@" + new JSONObject(matcher.group(1)).getString("name");
			} catch (Exception ignored) {
			}
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}

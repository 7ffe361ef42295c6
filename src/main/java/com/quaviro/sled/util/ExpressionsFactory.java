package com.quaviro.sled.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expressions (faces) in message text. Faces are Unicode emoji (what ExpressionsLayout inserts);
 * bracket codes of older clients such as "[微笑]" or "[smile]" are turned into the same emoji.
 */
public class ExpressionsFactory {
	private static final ExpressionsFactory instance = new ExpressionsFactory();
	protected static final Pattern CODE_PATTERN = Pattern.compile("\\[([^\\[\\]\\s]{1,10})\\]");
	protected static final Map<String, String> CODES = new LinkedHashMap<>();

	static {
		String[][] codes = {
				{"微笑", "smile", "\uD83D\uDE0A"}, {"大笑", "laugh", "\uD83D\uDE04"}, {"呲牙", "grin", "\uD83D\uDE01"},
				{"笑哭", "joy", "\uD83D\uDE02"}, {"偷笑", "titter", "\uD83D\uDE0F"}, {"可爱", "cute", "\uD83D\uDE0B"},
				{"色", "love", "\uD83D\uDE0D"}, {"酷", "cool", "\uD83D\uDE0E"}, {"亲亲", "kiss", "\uD83D\uDE18"},
				{"调皮", "tongue", "\uD83D\uDE1C"}, {"眨眼", "wink", "\uD83D\uDE09"}, {"难过", "sad", "\uD83D\uDE14"},
				{"流泪", "cry", "\uD83D\uDE22"}, {"大哭", "sob", "\uD83D\uDE2D"}, {"发怒", "angry", "\uD83D\uDE21"},
				{"惊恐", "scream", "\uD83D\uDE31"}, {"害羞", "shy", "\uD83D\uDE33"}, {"睡", "sleep", "\uD83D\uDE34"},
				{"无语", "speechless", "\uD83D\uDE12"}, {"汗", "sweat", "\uD83D\uDE05"}, {"强", "thumbsup", "\uD83D\uDC4D"},
				{"OK", "ok", "\uD83D\uDC4C"}, {"鼓掌", "clap", "\uD83D\uDC4F"}, {"谢谢", "thanks", "\uD83D\uDE4F"},
				{"玫瑰", "rose", "\uD83C\uDF39"}, {"爱心", "heart", "\u2764\uFE0F"}};
		for (String[] c : codes) {
			CODES.put(c[0], c[2]);
			CODES.put(c[1], c[2]);
		}
	}

	public static ExpressionsFactory getInstance() {
		return instance;
	}

	/** The text with bracket codes turned into emoji; null stays null. */
	public String expressionsMultiLanguage(String content) {
		if (content == null || content.indexOf('[') < 0)
			return content;
		Matcher m = CODE_PATTERN.matcher(content);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String emoji = CODES.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(emoji != null ? emoji : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public SpannableStringBuilder parseExpressionsOfContent(CharSequence content) {
		return parseExpressionsOfContent(content, 1f);
	}

	/**
	 * The content ready for a TextView: codes turned into emoji, and emoji drawn at scale times the
	 * text size (scale 1 leaves them as they are).
	 */
	public SpannableStringBuilder parseExpressionsOfContent(CharSequence content, float scale) {
		if (content == null)
			return new SpannableStringBuilder();
		SpannableStringBuilder ssb = new SpannableStringBuilder(content);
		String text = ssb.toString();
		if (text.indexOf('[') >= 0) {
			Matcher m = CODE_PATTERN.matcher(text);
			int shift = 0;
			while (m.find()) {
				String emoji = CODES.get(m.group(1));
				if (emoji == null)
					continue;
				ssb.replace(m.start() + shift, m.end() + shift, emoji);
				shift += emoji.length() - (m.end() - m.start());
			}
		}
		if (scale != 1f) {
			String s = ssb.toString();
			for (int i = 0; i < s.length(); ) {
				int cp = s.codePointAt(i);
				int next = i + Character.charCount(cp);
				if (isEmoji(cp))
					ssb.setSpan(new RelativeSizeSpan(scale), i, next, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				i = next;
			}
		}
		return ssb;
	}

	protected static boolean isEmoji(int cp) {
		return (cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF) || (cp >= 0x2B00 && cp <= 0x2BFF)
				|| (cp >= 0x2190 && cp <= 0x21FF) || cp == 0x3030 || cp == 0x303D || cp == 0x00A9 || cp == 0x00AE;
	}

	protected static boolean isEmojiJoiner(int cp) {
		return cp == 0x200D || cp == 0xFE0F || cp == 0xFE0E || cp == 0x20E3;
	}

	/** True when the text is only faces (emoji or known codes) and spaces, with at least one face. */
	public static boolean isPureExpression(String text) {
		if (text == null)
			return false;
		String s = instance.expressionsMultiLanguage(text);
		boolean any = false;
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i);
			if (isEmoji(cp))
				any = true;
			else if (!isEmojiJoiner(cp) && !Character.isWhitespace(cp))
				return false;
			i += Character.charCount(cp);
		}
		return any;
	}
}

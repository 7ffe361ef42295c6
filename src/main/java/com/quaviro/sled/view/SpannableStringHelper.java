/*
 * Builds display text in two stages. First the face parser replaces expressions with images; if it
 * throws or returns null, the raw text is used. Then the plain string is scanned twice, for web
 * addresses and then for phone numbers. Each match that does not overlap an existing link or image
 * span gets a LinkSpan. Listeners are captured when parse runs, so they must be set before it; the
 * link colour is read at draw time.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.Method;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns message text into display text: faces become images, web addresses and phone numbers
 * become tappable and are handed to the href / tel listeners.
 */
public class SpannableStringHelper {

    public static final Pattern URL_PATTERN = Pattern.compile(
            "((https?|ftp)://|www\\.)[\\w\\-]+(\\.[\\w\\-]+)+([\\w\\-.,@?^=%&:/~+#!;*()$']*[\\w\\-@?^=%&/~+#])?",
            Pattern.CASE_INSENSITIVE);
    /**
     * The lookarounds keep a match from starting or ending inside a longer digit run. An optional
     * country prefix (optional plus sign, 1 to 4 digits, optional dash or space) is followed by
     * one of three forms: 11 digits starting with 1, a 0-led area code with 7 or 8 digits, or a
     * bare run of 7 or 8 digits.
     */
    public static final Pattern TEL_PATTERN = Pattern.compile("(?<![\\d])(\\+?\\d{1,4}[- ]?)?(1\\d{10}|0\\d{2,3}-?\\d{7,8}|\\d{7,8})(?![\\d])");

    protected Context context;
    protected Method.Action1<String> onHrefClickListener;
    protected Method.Action1<String> onTelClickListener;
    protected int linkColor = 0xFF3B8BEF;

    public SpannableStringHelper(Context context) {
        this.context = context;
    }

    public void setOnHrefClickListener(Method.Action1<String> listener) {
        this.onHrefClickListener = listener;
    }

    public void setOnTelClickListener(Method.Action1<String> listener) {
        this.onTelClickListener = listener;
    }

    public void setLinkColor(int color) {
        this.linkColor = color;
    }

    public SpannableString parse(CharSequence text) {
        if(text == null)
            text = "";
        CharSequence faced = null;
        try {
            // Any failure in the face parser is swallowed and leaves faced null, so the text still
            // gets links, just without face images.
            faced = ExpressionsFactory.getInstance().parseExpressionsOfContent(text.toString());
        } catch (Exception ignored) {
        }
        SpannableString ss = new SpannableString(faced != null ? faced : text);
        // plain is taken from ss itself, not from the input, so match offsets line up with ss even
        // when face parsing changed the text.
        String plain = ss.toString();
        Matcher m = URL_PATTERN.matcher(plain);
        while(m.find()) {
            // Skips a match that overlaps a face image or an earlier link, so links never nest.
            if(covered(ss, m.start(), m.end()))
                continue;
            String url = m.group();
            final String href = url.toLowerCase().startsWith("www.") ? "http://" + url : url;
            ss.setSpan(new LinkSpan(href, onHrefClickListener), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Phone numbers are scanned after addresses, so digits inside an address that is already
        // linked are caught by covered and are not linked again.
        m = TEL_PATTERN.matcher(plain);
        while(m.find()) {
            if(covered(ss, m.start(), m.end()))
                continue;
            ss.setSpan(new LinkSpan(m.group(), onTelClickListener), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    /** True when the range already holds a link or face image. */
    protected static boolean covered(SpannableString ss, int start, int end) {
        return ss.getSpans(start, end, ClickableSpan.class).length > 0 || ss.getSpans(start, end, ImageSpan.class).length > 0;
    }

    /**
     * An inner class, so updateDrawState reads the helper's current linkColor on each redraw,
     * while the listener stays the one that was set when the span was made.
     */
    protected class LinkSpan extends ClickableSpan {
        protected final String value;
        protected final Method.Action1<String> listener;

        LinkSpan(String value, Method.Action1<String> listener) {
            this.value = value;
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            // With no listener set, a tap on the link does nothing.
            if(listener != null)
                listener.invoke(value);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(linkColor);
            ds.setUnderlineText(false);
        }
    }
}

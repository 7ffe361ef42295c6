/*
 * Keeps a one-line TextView's text within its width by trying smaller text sizes until the text
 * fits. Each size is tried on a copy of the view's paint, starting at the maximum and stepping
 * down by half an sp toward the minimum. A new fit is worked out when either limit is set, when
 * the width changes, and when the text changes. The size is only applied when it differs from the
 * current one.
 */
package com.quaviro.sled.form.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A single-line text that shrinks its text size (down to a minimum) until the text fits the
 * width; it never grows beyond the maximum size (sp).
 */
public class SizeAdjustingTextView extends TextView {

    /**
     * The limits are in sp and are turned into pixels only while measuring, so they follow the
     * user's font scale.
     */
    protected float maxTextSizeSp = 16;
    protected float minTextSizeSp = 8;

    public SizeAdjustingTextView(Context context) {
        super(context);
        setSingleLine(true);
    }

    public SizeAdjustingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
    }

    /**
     * The new limit takes effect at once for the current width; before the first layout the width
     * is 0 and adjust does nothing.
     */
    public void setMaxTextSize(int sp) {
        maxTextSizeSp = sp;
        adjust(getWidth());
    }

    public void setMinTextSize(int sp) {
        minTextSizeSp = sp;
        adjust(getWidth());
    }

    /**
     * The width passed in is the whole view width; padding is taken off so only the text area
     * counts.
     */
    protected void adjust(int width) {
        int avail = width - getPaddingLeft() - getPaddingRight();
        if(avail <= 0)
            return;
        CharSequence text = getText();
        // The sizes are tried on a copy, so the view's own paint keeps its size until setTextSize
        // is called.
        TextPaint paint = new TextPaint(getPaint());
        // Converts sp to pixels; for example 16 sp at a scaledDensity of 2.0 is measured at 32 px.
        float scaled = getResources().getDisplayMetrics().scaledDensity;
        float size = maxTextSizeSp;
        // The loop stops at the first size that fits; once it steps down to the minimum it stops
        // without measuring, so the minimum is used even if the text still overflows. If the
        // minimum is not below the maximum, the maximum is used.
        while(size > minTextSizeSp) {
            paint.setTextSize(size * scaled);
            if(paint.measureText(text, 0, text.length()) <= avail)
                break;
            size -= 0.5f;
        }
        // Both sides are in pixels, and sizes within half a pixel of the current one are left
        // alone, so setTextSize does not request a layout that changes nothing.
        if(Math.abs(getTextSize() - size * scaled) > 0.5f)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the width affects the fit, so a change in height alone does not refit.
        if(w != oldw)
            adjust(w);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The TextView constructor can set text before the view has a width; getWidth is 0 then,
        // so adjust returns early.
        adjust(getWidth());
    }
}

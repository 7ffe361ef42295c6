/*
 * Measures and draws a row of dots, each 4 dp in radius and one diameter apart, with the dot at
 * currIndex drawn in the selected colour. setLength clamps the count and requests layout, because
 * the width depends on it. setCurrIndex only redraws.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page dots under the guide pager; the current one is drawn solid.
 */
public class GuideDotView extends View {
    protected int length;
    protected int currIndex;
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int normalColor = 0x66FFFFFF;
    protected int selectedColor = Color.WHITE;

    public GuideDotView(Context context) {
        super(context);
    }

    public GuideDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideDotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLength(int length) {
        // A negative count becomes 0. The current index is pulled back to the last dot; for
        // example, length 5→3 with index 4 gives index 2.
        this.length = Math.max(0, length);
        if(currIndex >= this.length)
            currIndex = Math.max(0, this.length - 1);
        requestLayout();
        invalidate();
    }

    public int getLength() {
        return length;
    }

    public void setCurrIndex(int index) {
        // An out-of-range index is ignored, so a page past the last dot leaves the highlight where
        // it was.
        if(index < 0 || index >= length)
            return;
        currIndex = index;
        invalidate();
    }

    public int getCurrIndex() {
        return currIndex;
    }

    protected float radius() {
        // Returns 4 dp in pixels, for example 8 px at density 2.
        return 4 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float r = radius();
        // The width is length diameters plus length−1 gaps of one diameter each. For example, 3
        // dots at r = 8 give 48 + 32 = 80 px, plus padding. The height is one diameter plus
        // padding.
        int w = (int) (length * r * 2 + Math.max(0, length - 1) * r * 2) + getPaddingLeft() + getPaddingRight();
        int h = (int) (r * 2) + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the wanted size within what the parent allows.
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(length <= 0)
            return;
        float r = radius();
        float total = length * r * 2 + (length - 1) * r * 2;
        // The dot row is centred in the view's full width, and the first centre is one radius in
        // from the row's start. For example, width 100 and total 80 give a first x of 18.
        float x = (getWidth() - total) / 2 + r;
        float y = getHeight() / 2f;
        for(int i = 0; i < length; i++) {
            paint.setColor(i == currIndex ? selectedColor : normalColor);
            canvas.drawCircle(x, y, r, paint);
            // The step of 4r is one diameter of dot plus one diameter of gap.
            x += r * 4;
        }
    }
}

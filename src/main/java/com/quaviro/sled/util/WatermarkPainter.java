/*
 * Draws a repeating watermark of texts across a canvas in a grid. setTexts measures each string
 * with the shared paint, and the margins set the spacing between grid cells. scroll_XY shifts the
 * grid's starting offset before each draw. Each cell is drawn rotated by -30 degrees around its
 * point, and the grid steps through the texts in order, wrapping back to the first.
 */
package com.quaviro.sled.util;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class WatermarkPainter {

    /**
     * A text paired with the width the paint measured for it when setTexts ran.
     */
    protected class TextData
    {
        protected float width;
        protected String text;
    }

    protected int marginVertical;
    protected int marginHorizontal;
    protected int scrollX;
    protected int scrollY;
    protected Paint textPaint;
    /**
     * Refreshed whenever the text size changes, because drawText uses it for vertical centring.
     */
    protected Paint.FontMetricsInt fontMetrics;
    protected List<TextData> textDataList = new ArrayList<>();

    public WatermarkPainter() {
        this.textPaint = new Paint();
        fontMetrics = textPaint.getFontMetricsInt();
    }

    public void setTextSize(float textSize)
    {
        textPaint.setTextSize(textSize);
        fontMetrics = textPaint.getFontMetricsInt();
    }
    public void setTextColor(int color)
    {
        textPaint.setColor(color);
    }

    public void setTexts(String... texts)
    {
        textDataList.clear();
        TextData td;
        for(String text : texts)
        {
            td = new TextData();
            td.text = text;
            // The width is measured with the current paint, so a later setTextSize leaves stored
            // widths at the old size until setTexts runs again.
            td.width = textPaint.measureText(text);
            textDataList.add(td);
        }
    }

    /**
     * Euclid's method: for a=12, b=8 the remainders are 4 then 0, so it returns 4.
     */
    protected static int getMaxMult(int a, int b)
    {//计算最大公约数
        int m = a % b;
        while(m != 0)
        {
            a = b;
            b = m;
            m = a % b;
        }
        return b;
    }
    protected static int getLeastCommonMultiple(int a, int b)
    {
        int c = getMaxMult(a, b);
        // For 4 and 6 the common divisor is 2, so 24 / 2 gives 12.
        return a * b / c;
    }

    public void scroll_XY(int scrollX, int scrollY)
    {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    public void draw(Canvas canvas)
    {
        if(textDataList.isEmpty()) return;
        int mostLeft = 0;
        int mostTop = 0;
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        if(scrollX != 0)
            mostLeft = - scrollX % (textDataList.size() * marginHorizontal);
        if(scrollY != 0)
        {
            int patternHeight = textDataList.size() * marginVertical;
            mostTop = -scrollY % patternHeight;
            // A positive remainder is moved up one pattern height so rows start at or above the
            // top edge. With 2 texts, margin 100 and scrollY -50, the remainder is 50, which
            // becomes -150.
            if(mostTop > 0) mostTop -= patternHeight;
        }

        int x = mostLeft, y = mostTop, item = 0;
        while(true)
        {
            TextData td = textDataList.get(item % textDataList.size());
            drawText(canvas, td, x, y, textPaint, -30);

            x += marginHorizontal;
            // item keeps counting across rows, so each row continues the text cycle from where the
            // previous row stopped.
            item++;
            if(x >= w){
                x = mostLeft;
                y += marginVertical;
                if(y >= h) break;
            }
        }
    }

    public void setMarginHorizontal(int val)
    {
        this.marginHorizontal = val;
    }
    public void setMarginVertical(int val)
    {
        this.marginVertical = val;
    }

    void drawText(Canvas canvas, TextData td, float x, float y, Paint textPaint, float rotate)
    {
        if(rotate != 0)
            canvas.rotate(rotate, x, y);
        // The text is centred horizontally on x and shifted down by half the line height from the
        // font metrics.
        canvas.drawText(td.text, x - td.width / 2, y + (fontMetrics.bottom - fontMetrics.top)/2, textPaint);
        // Rotating back by the same angle around the same point restores the canvas transform for
        // the next cell.
        if(rotate != 0)
            canvas.rotate(-rotate, x, y);
    }
}

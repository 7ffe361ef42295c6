package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Download progress over an app icon: a ring with the percentage in the middle.
 */
public class CircleProcessView extends CircleProgressBar {

    // made in initialize(), which the super constructor calls before this class's fields are set
    protected Paint textPaint;

    public CircleProcessView(Context context) {
        super(context);
    }

    public CircleProcessView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialize() {
        super.initialize();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(progressColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** @param process percent 0-100; null counts as 0. */
    public void setProcess(Integer process) {
        setProgress(process == null ? 0 : process);
    }

    public void setProcess(int process) {
        setProgress(process);
    }

    public int getProcess() {
        return getProgress();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        canvas.drawText(progress * 100 / max + "%", getWidth() / 2f, getHeight() / 2f - (fm.ascent + fm.descent) / 2, textPaint);
    }
}

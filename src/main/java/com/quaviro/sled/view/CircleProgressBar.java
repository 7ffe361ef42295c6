/*
 * Draws everything in onDraw from the fields, and each setter stores or clamps its value and then
 * calls invalidate to redraw. Both constructors call initialize after the superclass is built, so
 * subclasses override it to set up their own paints. progress is kept between 0 and max when it is
 * set, and max is never below 1.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A ring progress: a faint full circle with an arc for progress out of max (100 by default).
 */
public class CircleProgressBar extends View {

    protected int progress;
    protected int max = 100;
    /**
     * Set to 3dp in pixels by initialize; the stroke is drawn centred on the circle line.
     */
    protected float strokeWidth;
    protected int backgroundColor = 0x33FFFFFF;
    protected int progressColor = 0xFF3B8BEF;
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected RectF rect = new RectF();

    public CircleProgressBar(Context context) {
        super(context);
        initialize();
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Clamped to 0..max using the current max; e.g. with max 100, 150 becomes 100 and -5
        // becomes 0.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        // At least 1, so the divisions by max in onDraw never divide by zero.
        this.max = Math.max(1, max);
        invalidate();
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public void setProgressBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Side of the largest square fitting the padded content area; nothing is drawn when there
        // is no room.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if(size <= 0)
            return;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The radius is pulled in by half the stroke so the stroke stays inside the square; e.g.
        // size 100 px and stroke 6 px give r = 47, so the outer edge lands at 50.
        float r = size / 2f - strokeWidth / 2f;
        rect.set(cx - r, cy - r, cx + r, cy + r);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(backgroundColor);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(progressColor);
        // Starts at -90 degrees (12 o'clock) and sweeps clockwise; e.g. progress 25 of max 100
        // sweeps 90 degrees to 3 o'clock.
        canvas.drawArc(rect, -90, 360f * progress / max, false, paint);
    }
}

/* Stand-in for dinuscxj's CircleProgressBar (not served): a ring progress out of max (100). */
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {

    protected int progress;
    protected int max = 100;
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected RectF rect = new RectF();

    public CircleProgressBar(Context context) {
        super(context);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = Math.max(1, max);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if(size <= 0)
            return;
        // Stroke width and both colours are fixed here. dinuscxj's CircleProgressBar reads them
        // from its XML attributes, but this stub only passes attrs on to View.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        float r = size / 2f - stroke / 2f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(0x55FFFFFF);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(0xFFFFFFFF);
        rect.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(rect, -90, 360f * progress / max, false, paint);
    }
}

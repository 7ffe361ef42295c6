/*
 * Draws a translucent fill over the view with a rectangular hole, then strokes a frame line along
 * the hole's edge. The hole is a copy of a set rectangle or, without one, the middle half of the
 * view.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * A mask over the camera preview with a rectangular hole (the capture frame) and a frame line.
 */
public class HollowRectMaskView extends View {

    protected int maskColor = 0x99000000;
    protected int frameColor = 0xFFFFFFFF;
    protected Rect hollowRect;
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Path path = new Path();

    public HollowRectMaskView(Context context) {
        super(context);
    }

    public HollowRectMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
        invalidate();
    }

    public void setHollowRect(Rect rect) {
        // Copied so that later changes to the caller's Rect do not move the hole; null goes back
        // to the default middle area.
        this.hollowRect = rect == null ? null : new Rect(rect);
        invalidate();
    }

    /** The hole in view coordinates; without one set, the middle half of the view. */
    public Rect getHollowRect() {
        if(hollowRect != null)
            return new Rect(hollowRect);
        int w = getWidth(), h = getHeight();
        // Example: an 800 by 1200 view gives the hole (200, 300, 600, 900).
        return new Rect(w / 4, h / 4, w * 3 / 4, h * 3 / 4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect r = getHollowRect();
        path.reset();
        // Even-odd filling leaves the inner rectangle unpainted because it lies inside both
        // subpaths.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addRect(r.left, r.top, r.right, r.bottom, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(maskColor);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dp wide and centred on the hole's edge, so half of it falls inside the
        // hole.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(frameColor);
        canvas.drawRect(r, paint);
    }
}

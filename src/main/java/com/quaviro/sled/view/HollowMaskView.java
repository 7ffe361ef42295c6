/*
 * Draws a translucent fill over the whole view except a centred circle, which stays see-through.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A mask over the camera preview with a round hole in the middle for the face.
 */
public class HollowMaskView extends View {

    /**
     * Alpha is in the top byte, so 0x99 leaves the preview partly visible under the mask.
     */
    protected int maskColor = 0x99000000;
    protected int circularRadius;
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Path path = new Path();

    public HollowMaskView(Context context) {
        super(context);
    }

    public HollowMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
        invalidate();
    }

    public void setCircularRadius(int radius) {
        this.circularRadius = radius;
        invalidate();
    }

    public int getCircularRadius() {
        // Without a positive radius set, the radius is one third of the shorter side: a 900 by
        // 1200 view gets 300.
        return circularRadius > 0 ? circularRadius : Math.min(getWidth(), getHeight()) / 3;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        // With even-odd filling, points inside both the rectangle and the circle count as outside,
        // so the circle stays unpainted.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addCircle(getWidth() / 2f, getHeight() / 2f, getCircularRadius(), Path.Direction.CW);
        paint.setColor(maskColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        paint.setColor(Color.TRANSPARENT);
    }
}

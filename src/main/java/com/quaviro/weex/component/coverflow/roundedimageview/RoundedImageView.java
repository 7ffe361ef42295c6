/*
 * Draws the image clipped to a rounded rectangle the size of the view, with cornerRadius in
 * pixels. The clip path and rectangle are rebuilt on each draw, so size changes are followed. A
 * radius of 0 or less draws normally.
 */
package com.quaviro.weex.component.coverflow.roundedimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn with rounded corners (radius in pixels; 0 draws square corners).
 */
public class RoundedImageView extends ImageView {
    /**
     * Pixels. It defaults to 0, which means square corners.
     */
    private float cornerRadius;
    /**
     * The path and rectangle are reused on every draw to avoid allocating during onDraw.
     */
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        // invalidate makes the new radius show on the next draw.
        invalidate();
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cornerRadius <= 0) {
            super.onDraw(canvas);
            return;
        }
        // The rectangle covers the whole view, padding included, so the rounding applies to the
        // view's edges.
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        // Saving the canvas and restoring it to that count limits the clip to this image's
        // drawing.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}

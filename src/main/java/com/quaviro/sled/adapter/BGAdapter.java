package com.quaviro.sled.adapter;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter that draws a thin divider at the bottom of each row, starting
 * {@link #getPaddingLeftDip()} dp from the left. Subclasses make the rows in getView2.
 */
public abstract class BGAdapter extends BaseAdapter {

    public static final int DIVIDER_COLOR = 0xFFE5E5E5;

    public abstract View getView2(int position, View convertView, ViewGroup parent);

    /** Left indent of the divider in dp. */
    protected int getPaddingLeftDip() {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getView2(position, convertView, parent);
        if(view != null && !(view instanceof com.quaviro.sled.view.LoaderView) && !(view.getForeground() instanceof DividerDrawable)) {
            float density = view.getResources().getDisplayMetrics().density;
            view.setForeground(new DividerDrawable((int) (getPaddingLeftDip() * density), Math.max(1, (int) (density / 2))));
        }
        return view;
    }

    /** A line along the bottom edge, indented from the left. */
    protected static class DividerDrawable extends Drawable {
        protected final int left;
        protected final int height;
        protected final Paint paint = new Paint();

        public DividerDrawable(int left, int height) {
            this.left = left;
            this.height = height;
            paint.setColor(DIVIDER_COLOR);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            canvas.drawRect(b.left + left, b.bottom - height, b.right, b.bottom, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}

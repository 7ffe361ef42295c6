package com.quaviro.tweet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.AbsListView;
import android.widget.ImageView;

/**
 * Square picture cell of the blog editor's picture grid. A selected cell is drawn with a frame.
 */
public class MicroblogImageView extends ImageView {
    protected String path;
    protected boolean sel;
    protected Paint selPaint;

    public MicroblogImageView(Context context, int width, String path) {
        super(context);
        this.path = path;
        setScaleType(ScaleType.CENTER_CROP);
        setLayoutParams(new AbsListView.LayoutParams(width, width));
        selPaint = new Paint();
        selPaint.setStyle(Paint.Style.STROKE);
        selPaint.setStrokeWidth(6);
        selPaint.setColor(0xFF3A7BD5);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSel() {
        return sel;
    }

    public void setSel(boolean sel) {
        if (this.sel != sel) {
            this.sel = sel;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sel) {
            canvas.drawRect(3, 3, getWidth() - 3, getHeight() - 3, selPaint);
        }
    }
}

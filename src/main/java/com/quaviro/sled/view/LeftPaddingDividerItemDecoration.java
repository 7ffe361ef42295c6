package com.quaviro.sled.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A thin divider above every row but the first, starting the given number of dp from the left.
 * Subclasses can change how each line is drawn in {@link #drawLine}; its position argument is
 * the adapter position of the row below the line.
 */
public class LeftPaddingDividerItemDecoration extends RecyclerView.ItemDecoration {

    public static final int DIVIDER_COLOR = 0xFFE5E5E5;

    protected RecyclerView.Adapter adapter;
    protected int leftPaddingDp;
    protected Paint paint = new Paint();
    protected int dividerHeight;

    public LeftPaddingDividerItemDecoration(RecyclerView.Adapter adapter, int leftPaddingDp) {
        this.adapter = adapter;
        this.leftPaddingDp = leftPaddingDp;
        paint.setColor(DIVIDER_COLOR);
    }

    /** Height of the divider in px; 0 (the default) means half a dp. */
    public void setDividerHeight(int px) {
        this.dividerHeight = px;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    protected int dividerHeight(RecyclerView parent) {
        if(dividerHeight > 0)
            return dividerHeight;
        return Math.max(1, (int) (parent.getResources().getDisplayMetrics().density / 2));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.set(0, position > 0 ? dividerHeight(parent) : 0, 0, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int h = dividerHeight(parent);
        int left = parent.getPaddingLeft() + (int) (leftPaddingDp * parent.getResources().getDisplayMetrics().density);
        int right = parent.getWidth() - parent.getPaddingRight();
        for(int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if(position <= 0)
                continue;
            int bottom = child.getTop() - ((RecyclerView.LayoutParams) child.getLayoutParams()).topMargin + Math.round(child.getTranslationY());
            drawLine(c, left, bottom - h, right, bottom, paint, position);
        }
    }

    protected void drawLine(Canvas c, int left, int top, int right, int bottom, Paint paint, int position) {
        c.drawRect(left, top, right, bottom, paint);
    }
}

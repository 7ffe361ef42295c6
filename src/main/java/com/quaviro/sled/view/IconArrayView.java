/*
 * Keeps one square ImageView child per data item, reusing existing children, and lays them out
 * left to right in rows whose column count comes from the available width. setData rebuilds the
 * children and asks for a new layout. onMeasure and onLayout both use columns(), so the measured
 * height matches the placement.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaviro.sled.util.Method;

/**
 * A flowing row of square icons, one per data item; {@link #imageAction} fills each icon from
 * its item. Icons wrap to further rows when the width runs out.
 */
public class IconArrayView extends ViewGroup {

    protected Object[] data = new Object[0];
    /**
     * Called once per non-null item with that item and its ImageView; without it every icon is
     * cleared.
     */
    protected Method.Action2<Object, ImageView> imageAction;
    protected int iconSize;
    protected int spacing;

    public IconArrayView(Context context) {
        super(context);
        initialize();
    }

    public IconArrayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public IconArrayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    protected void initialize() {
        // The default size is 32 dp and the default gap 6 dp, converted to pixels.
        iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
    }

    public void setIconSize(int px) {
        iconSize = px;
        requestLayout();
    }

    public void setSpacing(int px) {
        spacing = px;
        requestLayout();
    }

    public Object[] getData() {
        return data;
    }

    public void setData(Object... data) {
        this.data = data == null ? new Object[0] : data;
        // Extra children are removed from the end and missing ones appended, so the existing
        // ImageViews are reused for the first items.
        while(getChildCount() > this.data.length)
            removeViewAt(getChildCount() - 1);
        while(getChildCount() < this.data.length) {
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(iv);
        }
        for(int i = 0; i < this.data.length; i++) {
            ImageView iv = (ImageView) getChildAt(i);
            if(imageAction != null && this.data[i] != null)
                imageAction.invoke(this.data[i], iv);
            else
                iv.setImageDrawable(null);
        }
        requestLayout();
    }

    protected int columns(int width) {
        // Example: 200 px wide with no padding, 32 px icons and 6 px gaps gives (200 + 6) / 38 = 5
        // columns, which use 184 px.
        int avail = width - getPaddingLeft() - getPaddingRight();
        // With no usable width yet, all icons go on one row.
        if(avail <= 0)
            return Math.max(1, getChildCount());
        return Math.max(1, (avail + spacing) / (iconSize + spacing));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int spec = MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY);
        for(int i = 0; i < count; i++)
            getChildAt(i).measure(spec, spec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width;
        if(widthMode == MeasureSpec.UNSPECIFIED)
            width = getPaddingLeft() + getPaddingRight() + Math.max(0, count * (iconSize + spacing) - spacing);
        else
            width = MeasureSpec.getSize(widthMeasureSpec);
        if(widthMode == MeasureSpec.AT_MOST)
            width = Math.min(width, getPaddingLeft() + getPaddingRight() + Math.max(0, count * (iconSize + spacing) - spacing));
        int cols = columns(width);
        // Ceiling division: 7 icons in 5 columns take 2 rows, which gives 70 px of height with the
        // sizes above.
        int rows = count == 0 ? 0 : (count + cols - 1) / cols;
        int height = getPaddingTop() + getPaddingBottom() + Math.max(0, rows * (iconSize + spacing) - spacing);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cols = columns(r - l);
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int x = getPaddingLeft() + (i % cols) * (iconSize + spacing);
            int y = getPaddingTop() + (i / cols) * (iconSize + spacing);
            child.layout(x, y, x + iconSize, y + iconSize);
        }
    }
}

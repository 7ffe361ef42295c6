/*
 * A ViewGroup whose children are created once from a TagAdapter in setAdapter and then arranged
 * left to right, wrapping onto new lines. onMeasure and onLayout walk the children with the same
 * wrap rule, so the measured size and the final positions agree. The layout-param overrides ensure
 * every child carries MarginLayoutParams, which both passes cast to. The adapter has no change
 * notification, so new data appears only after setAdapter is called again.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags laid out left to right, wrapping to new lines; the tag views come from a
 * {@link TagAdapter}.
 */
public class TagCloudView extends ViewGroup {

    /**
     * Keeps the given list itself, not a copy, and replaces null with an empty list, so getCount
     * is 0 rather than failing.
     */
    public abstract static class TagAdapter<T> {
        protected List<T> tags;

        public TagAdapter(List<T> tags) {
            this.tags = tags == null ? new ArrayList<T>() : tags;
        }

        public void setTags(List<T> tags) {
            this.tags = tags == null ? new ArrayList<T>() : tags;
        }

        public int getCount() {
            return tags.size();
        }

        public T getItem(int position) {
            return tags.get(position);
        }

        /**
         * setAdapter always passes a null convertView, so every tag view is built fresh.
         */
        public abstract View getView(int position, View convertView, ViewGroup parent);
    }

    protected TagAdapter<?> adapter;
    protected int horizontalSpacing;
    protected int verticalSpacing;

    public TagCloudView(Context context) {
        super(context);
        initialize();
    }

    public TagCloudView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        // Both gaps are 6 dp (12 px at density 2).
        horizontalSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        verticalSpacing = horizontalSpacing;
    }

    public void setAdapter(TagAdapter<?> adapter) {
        this.adapter = adapter;
        // Old tag views are always dropped; a null adapter leaves the cloud empty.
        removeAllViews();
        if(adapter != null) {
            for(int i = 0; i < adapter.getCount(); i++) {
                View v = adapter.getView(i, null, this);
                // Null views are skipped, so a child's index can fall behind its adapter position.
                if(v != null)
                    addView(v);
            }
        }
        requestLayout();
    }

    public TagAdapter<?> getAdapter() {
        return adapter;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Returning false for plain LayoutParams makes addView convert them through
        // generateLayoutParams(p), so the MarginLayoutParams casts below hold.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an UNSPECIFIED width there is no wrap limit, and every tag stays on one line.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int avail = maxWidth - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineHeight = 0, usedWidth = 0;
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if(child.getVisibility() == GONE)
                continue;
            // Each child is measured against the whole parent spec with nothing used, and
            // horizontalSpacing is not subtracted.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The x > 0 test places a tag wider than the line at the start of a line instead of
            // leaving an empty line. Example: avail 300, spacing 12, tags 120 wide: the first ends
            // at x = 132, the second fits (132 + 120 = 252) and leaves x = 264, and the third (264
            // + 120 = 384) wraps.
            if(x > 0 && x + w > avail) {
                x = 0;
                y += lineHeight + verticalSpacing;
                lineHeight = 0;
            }
            x += w + horizontalSpacing;
            // The trailing spacing is dropped; after the two tags in the example, usedWidth is
            // 252, not 264.
            usedWidth = Math.max(usedWidth, x - horizontalSpacing);
            lineHeight = Math.max(lineHeight, h);
        }
        // An EXACTLY width is kept. Otherwise the view shrinks to the widest line plus padding,
        // capped at the given size.
        int width = widthMode == MeasureSpec.EXACTLY ? maxWidth : Math.min(maxWidth, usedWidth + getPaddingLeft() + getPaddingRight());
        // The bottom of the last line plus padding; with no visible children only the padding
        // remains.
        int height = y + lineHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The lines are recomputed from the final width with the same rule as onMeasure, so they
        // match whenever the final width equals the measured width.
        int avail = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineHeight = 0;
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if(child.getVisibility() == GONE)
                continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if(x > 0 && x + w > avail) {
                x = 0;
                y += lineHeight + verticalSpacing;
                lineHeight = 0;
            }
            // Margins sit inside each tag's slot, and children in one line are aligned at their
            // tops, not centred.
            int cl = getPaddingLeft() + x + lp.leftMargin;
            int ct = getPaddingTop() + y + lp.topMargin;
            child.layout(cl, ct, cl + child.getMeasuredWidth(), ct + child.getMeasuredHeight());
            x += w + horizontalSpacing;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}

/*
 * Makes every child of a horizontal LinearLayout a selectable segment. onViewAdded puts a click
 * handler on each child as it arrives, whether from the layout or from addSegment. index holds the
 * selected position and stays -1 until the first child appears. setIndex updates index and marks
 * each child's selected state; only taps tell the listener.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A segmented control: each child is a segment (from the layout, or added with
 * {@link #addSegment}). The selected one is marked selected; a tap selects it and tells the
 * listener.
 */
public class SegmentView extends LinearLayout {

    public interface OnIndexChangedListener {
        void onChanged(SegmentView view, int index);
    }

    /**
     * -1 means there is no child yet; adding the first child sets this to 0.
     */
    protected int index = -1;
    protected OnIndexChangedListener onIndexChangedListener;

    public SegmentView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public SegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnIndexChangedListener(OnIndexChangedListener listener) {
        this.onIndexChangedListener = listener;
    }

    public TextView addSegment(String text) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Zero width with equal weights gives every segment the same share of the row.
        addView(tv, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return tv;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up at tap time, so it stays right even after children are
                // removed or reordered.
                int i = indexOfChild(v);
                // A tap on the segment already selected neither reselects it nor tells the
                // listener.
                if(i >= 0 && i != index) {
                    setIndex(i);
                    if(onIndexChangedListener != null)
                        onIndexChangedListener.onChanged(SegmentView.this, i);
                }
            }
        });
        // The first child added selects itself. Later children only set their own selected state,
        // so a third segment added while index is 1 starts unselected.
        if(index < 0)
            setIndex(0);
        else
            child.setSelected(indexOfChild(child) == index);
    }

    public int getIndex() {
        return index;
    }

    /** Selects a segment without telling the listener. */
    public void setIndex(int index) {
        // The value is not range-checked: an index outside 0 to count-1 leaves every child
        // unselected, while getIndex still returns it.
        this.index = index;
        for(int i = 0; i < getChildCount(); i++)
            getChildAt(i).setSelected(i == index);
    }
}

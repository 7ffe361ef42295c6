/*
 * Shows a horizontal row of equally wide text segments, one of them highlighted. ensureSegment
 * creates segments lazily whenever setSegmentText or setSelected names a position past the current
 * count. Clicking a segment selects it first and then tells the listener its index. updateStyle
 * repaints every segment after each text or selection change, so the views match the selected
 * field.
 */
package com.quaviro.sled.email.wedget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of segments of which one is selected (e.g. search by sender, recipient, subject or all).
 * Segments are created as their texts are set.
 */
public class SegmentControl extends LinearLayout {

    public interface onSegmentViewClickListener {
        void onSegmentViewClick(View v, int position);
    }

    /**
     * Fill of the selected segment, and the border and text colour of the others.
     */
    protected static final int COLOR_SELECTED = 0xFF3A7BD5;
    protected final List<TextView> segments = new ArrayList<TextView>();
    /**
     * Starts at 0 even before any segment exists, so the first segment created shows as selected.
     */
    protected int selected = 0;
    protected onSegmentViewClickListener listener;

    public SegmentControl(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnSegmentViewClickListener(onSegmentViewClickListener listener) {
        this.listener = listener;
    }

    protected TextView ensureSegment(int position) {
        // Fills gaps: setSegmentText("x", 2) on an empty control creates segments 0, 1 and 2, and
        // the first two have no text.
        while (segments.size() <= position) {
            // Captured per segment so each click listener reports its own position.
            final int index = segments.size();
            TextView tv = new TextView(getContext());
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
            tv.setPadding(padding, padding, padding, padding);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selects before notifying, so the listener already sees getSelected() equal
                    // to index.
                    setSelected(index);
                    if (listener != null) {
                        listener.onSegmentViewClick(v, index);
                    }
                }
            });
            // Width 0 with weight 1 gives every segment an equal share of the row.
            addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            segments.add(tv);
        }
        return segments.get(position);
    }

    public void setSegmentText(String text, int position) {
        ensureSegment(position).setText(text);
        updateStyle();
    }

    public void setSelected(int position) {
        // Negative positions are ignored; a large one creates the missing segments.
        if (position < 0) return;
        ensureSegment(position);
        selected = position;
        updateStyle();
    }

    public int getSelected() {
        return selected;
    }

    protected void updateStyle() {
        for (int i = 0; i < segments.size(); i++) {
            TextView tv = segments.get(i);
            boolean isSelected = i == selected;
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(isSelected ? COLOR_SELECTED : 0xFFFFFFFF);
            // Border width here is in pixels, not dp.
            bg.setStroke(1, COLOR_SELECTED);
            tv.setBackground(bg);
            tv.setTextColor(isSelected ? 0xFFFFFFFF : COLOR_SELECTED);
        }
    }
}

/*
 * Keeps a list of tags parallel to a row of TextViews inside a horizontal scroll view, the i-th
 * tag belonging to the i-th child. add appends both, recolours so only the last step is dark,
 * scrolls to the end after layout and reports the new current tag. back trims both lists from the
 * end down to the chosen step, recolours, then calls the back listener and then the change
 * listener. clear empties both without calling any listener.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The department path of the contact tree ("Company > Dept > Team"), each step with a tag. A
 * tap on a step, or back(), goes back to it; the listeners hear the step gone back to and every
 * change of the current (last) step.
 */
public class ContactTreeIndicator extends HorizontalScrollView {

    public interface OnBackListener {
        void backto(Object tag);
    }

    public interface OnTagChangedListener {
        void changed(Object tag);
    }

    protected LinearLayout itemsLayout;
    /**
     * Kept in step with itemsLayout's children; back(Object) removes one child per tag it drops.
     */
    protected final List<Object> tags = new ArrayList<Object>();
    protected OnBackListener onBackListener;
    protected OnTagChangedListener onTagChangedListener;

    public ContactTreeIndicator(Context context) {
        super(context);
        initialize();
    }

    public ContactTreeIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        setHorizontalScrollBarEnabled(false);
        itemsLayout = new LinearLayout(getContext());
        itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemsLayout.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        itemsLayout.setPadding(pad, pad, pad, pad);
        addView(itemsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnBackListener(OnBackListener listener) {
        this.onBackListener = listener;
    }

    public void setOnTagChangedListener(OnTagChangedListener listener) {
        this.onTagChangedListener = listener;
    }

    public int size() {
        return tags.size();
    }

    public Object getCurrentTag() {
        // Null when the path is empty.
        return tags.isEmpty() ? null : tags.get(tags.size() - 1);
    }

    public void add(String text, final Object tag) {
        TextView item = new TextView(getContext());
        // Only steps after the first get the separator prefix.
        item.setText(tags.isEmpty() ? text : " \u203A " + text);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the current step does nothing; tags are compared by identity, not
                // equals.
                if(tag != getCurrentTag())
                    back(tag);
            }
        });
        tags.add(tag);
        itemsLayout.addView(item);
        refreshColors();
        // The scroll is posted so it runs after the new child is laid out; run at once, the scroll
        // range would not yet include it.
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(FOCUS_RIGHT);
            }
        });
        if(onTagChangedListener != null)
            onTagChangedListener.changed(tag);
    }

    /** Goes back one step; nothing happens at the first step. */
    public void back() {
        if(tags.size() <= 1)
            return;
        // With tags A, B, C this goes back to B and removes C.
        back(tags.get(tags.size() - 2));
    }

    /** Goes back to the step with the tag (by identity); unknown tags change nothing. */
    public void back(Object tag) {
        int index = -1;
        // The loop keeps the last match, so a tag added twice goes back to its later step.
        for(int i = 0; i < tags.size(); i++)
            if(tags.get(i) == tag)
                index = i;
        if(index < 0)
            return;
        // With four steps and index 1, two steps are removed from the end, leaving two.
        while(tags.size() > index + 1) {
            tags.remove(tags.size() - 1);
            itemsLayout.removeViewAt(itemsLayout.getChildCount() - 1);
        }
        refreshColors();
        if(onBackListener != null)
            onBackListener.backto(tag);
        if(onTagChangedListener != null)
            onTagChangedListener.changed(tag);
    }

    public void clear() {
        tags.clear();
        itemsLayout.removeAllViews();
    }

    protected void refreshColors() {
        // The last step is drawn dark as the current one and all earlier steps in blue.
        int n = itemsLayout.getChildCount();
        for(int i = 0; i < n; i++)
            ((TextView) itemsLayout.getChildAt(i)).setTextColor(i == n - 1 ? 0xFF333333 : 0xFF3B8BEF);
    }
}

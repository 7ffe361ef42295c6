/*
 * A vertical LinearLayout that stacks description lines and form fields in the order they are
 * added. Only the fields are kept in itemViews. visibleByChilds reads their visibility to show or
 * hide the whole group and, when shown, reapplies the grouped backgrounds. It should run again
 * whenever a field's visibility changes.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.form.view.BaseFormItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of form fields with its name / description lines; hidden when none of its fields is
 * visible.
 */
public class TWFormGroupView extends LinearLayout {

    /**
     * Holds the fields only, not the description TextViews, in the order they were added.
     */
    protected final List<BaseFormItemView> itemViews = new ArrayList<BaseFormItemView>();

    public TWFormGroupView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public TWFormGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void addDescriptView(String text) {
        // Null or empty text adds no line at all.
        if(TextUtils.isEmpty(text))
            return;
        // 12 dp on the sides and half that above and below; at density 2 that is 24 px and 12 px.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextColor(0xFF999999);
        tv.setPadding(pad, pad / 2, pad, pad / 2);
        addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addItemView(BaseFormItemView itemView) {
        itemViews.add(itemView);
        addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public List<BaseFormItemView> getItemViews() {
        return itemViews;
    }

    /** Grouped-list backgrounds (first, middle, last) for the visible fields. */
    public void setItemStyle() {
        ViewUtil.setItemStyle(itemViews.toArray(new View[itemViews.size()]), ViewUtil.BG_RES, true);
    }

    public void visibleByChilds() {
        boolean any = false;
        // Only VISIBLE counts; a field that is INVISIBLE or GONE does not keep the group shown.
        for(BaseFormItemView v : itemViews)
            if(v.getVisibility() == VISIBLE)
                any = true;
        setVisibility(any ? VISIBLE : GONE);
        // Backgrounds are reapplied only when the group is shown, so first/middle/last follow the
        // current set of fields.
        if(any)
            setItemStyle();
    }
}

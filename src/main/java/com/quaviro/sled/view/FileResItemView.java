/*
 * Extends BlogResourceItemView with a delete mark and exposes the icon, title and content views
 * next to it. Adapters bind those views and attach click handling through the getters.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A file card (attachment): icon, name, size line and a delete mark at the end.
 */
public class FileResItemView extends BlogResourceItemView {

    protected TextView delView;

    public FileResItemView(Context context) {
        super(context);
        // The delete mark is added after the super constructor returns. Because addView appends,
        // it becomes the last child.
        addDelView();
    }

    public FileResItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addDelView();
    }

    protected void addDelView() {
        delView = new TextView(getContext());
        delView.setText("\u00D7");
        // The one-argument setTextSize takes scaled pixels, so this is 20 sp.
        delView.setTextSize(20);
        delView.setPadding(dp(8), 0, dp(4), 0);
        addView(delView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public ImageView getIconImage() {
        return iconView;
    }

    public TextView getTitleTextView() {
        return titleView;
    }

    public TextView getContentTextView() {
        return contentView;
    }

    /**
     * No click handling is set here; callers attach it to this view.
     */
    public TextView getDelView() {
        return delView;
    }
}

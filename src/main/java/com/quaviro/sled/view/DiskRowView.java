/*
 * Base row for the disk lists. initialize builds the icon, a weighted column holding the name and
 * the detail line, and an empty endLayout. Subclasses override initialize, call super first and
 * then add their controls to endLayout. In their setModel they use setIcon, size and setDetail.
 * Both constructors call initialize.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The common row of the disk lists: icon, name, a detail line, and an end area for controls.
 */
public class DiskRowView extends LinearLayout {

    protected ImageView iconView;
    protected TextView nameView;
    protected TextView detailView;
    protected LinearLayout endLayout;

    public DiskRowView(Context context) {
        super(context);
        // initialize runs during this constructor, which is before a subclass's field
        // initializers. A subclass field that is assigned in its initialize override must
        // therefore have no initializer, or that initializer would overwrite it.
        initialize();
    }

    public DiskRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    protected void initialize() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(12), dp(8), dp(8), dp(8));
        setMinimumHeight(dp(60));
        iconView = new ImageView(getContext());
        LayoutParams ilp = new LayoutParams(dp(40), dp(40));
        ilp.rightMargin = dp(12);
        addView(iconView, ilp);
        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(VERTICAL);
        nameView = new TextView(getContext());
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameView.setTextColor(0xFF333333);
        nameView.setSingleLine(true);
        // A long name is cut in the middle, so both its start and its end stay visible.
        nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        texts.addView(nameView);
        detailView = new TextView(getContext());
        detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        detailView.setTextColor(0xFF999999);
        detailView.setSingleLine(true);
        texts.addView(detailView);
        // A width of 0 with weight 1 gives the text column all the space between the icon and
        // endLayout.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        endLayout = new LinearLayout(getContext());
        endLayout.setGravity(Gravity.CENTER_VERTICAL);
        addView(endLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    protected void setIcon(boolean folder) {
        // Both icons are built-in platform drawables, so no app resources are needed.
        iconView.setImageResource(folder ? android.R.drawable.ic_menu_agenda : android.R.drawable.ic_menu_save);
    }

    protected String size(long bytes) {
        // A negative size yields an empty string, so callers can pass -1 for "unknown". Any other
        // value is formatted by the platform for the current locale.
        return bytes < 0 ? "" : Formatter.formatFileSize(getContext(), bytes);
    }

    protected void setDetail(String detail) {
        detailView.setText(detail);
        // A null or empty detail hides the line, so the name centres alone in the row.
        detailView.setVisibility(TextUtils.isEmpty(detail) ? GONE : VISIBLE);
    }
}

/*
 * Shows a screen-filling dimmed window with a fixed-width white menu centred in it.
 * showPopupWindow rebuilds the content on each call: a tap on the dim area dismisses, the menu
 * absorbs taps on itself, and each item row dismisses and then reports its index. The window is
 * shown at the centre of the anchor's root view, and not at all when the anchor is null.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A centred menu window: an optional title and one row per item; a tap closes the window and
 * passes the row index to the listener.
 */
public class CommonPopupWindow extends PopupWindow {

    public interface PopupWindowItemClickListener {
        void itemClick(int index);
    }

    protected Context context;

    public CommonPopupWindow(Context context) {
        super(context);
        this.context = context;
        // Matching the parent both ways with a translucent background makes the window cover and
        // dim the whole screen.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // A focusable window receives the back key and outside touches, so either one closes it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0x66000000));
    }

    public void showPopupWindow(View anchor, String title, String[] items, final PopupWindowItemClickListener listener) {
        // One dp in whole pixels, truncated, with every size a multiple of it: at density 2.75 dp
        // is 2, so the menu is 520 px wide rather than 715.
        int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
        LinearLayout outer = new LinearLayout(context);
        outer.setGravity(Gravity.CENTER);
        outer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackgroundColor(Color.WHITE);
        // A clickable menu takes taps on the title and gaps, so they do not reach the outer
        // layout's dismiss listener.
        menu.setClickable(true);
        if(!TextUtils.isEmpty(title)) {
            TextView titleView = row(title, dp);
            titleView.setTextColor(0xFF999999);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            menu.addView(titleView);
        }
        if(items != null) {
            for(int i = 0; i < items.length; i++) {
                // The index is copied into a final local for the listener; it counts only items,
                // so the first item is 0 even when a title row is shown.
                final int index = i;
                TextView item = row(items[i], dp);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The window closes before the listener runs, so the listener may open
                        // another window.
                        dismiss();
                        if(listener != null)
                            listener.itemClick(index);
                    }
                });
                menu.addView(item);
            }
        }
        outer.addView(menu, new LinearLayout.LayoutParams(260 * dp, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(outer);
        View root = anchor == null ? null : anchor.getRootView();
        if(root != null)
            showAtLocation(root, Gravity.CENTER, 0, 0);
    }

    protected TextView row(String text, int dp) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(0xFF333333);
        tv.setPadding(20 * dp, 14 * dp, 20 * dp, 14 * dp);
        return tv;
    }
}

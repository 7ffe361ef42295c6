/* Stand-in for the noober FloatMenu library (not served): a small popup list shown next to an
 * anchor view; a tap closes it and reports the index. */
package com.noober.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FloatMenu extends PopupWindow {

    public interface OnItemClickListener {
        void onClick(View v, int position);
    }

    protected final Context context;
    protected final View anchor;
    protected final List<MenuItem> menuItems = new ArrayList<MenuItem>();
    protected OnItemClickListener onItemClickListener;

    public FloatMenu(Context context) {
        this(context, null);
    }

    public FloatMenu(Context context, View anchor) {
        super(context);
        this.context = context;
        this.anchor = anchor;
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void items(List<MenuItem> items) {
        menuItems.clear();
        if(items != null)
            menuItems.addAll(items);
    }

    public void items(String... items) {
        menuItems.clear();
        for(String s : items)
            menuItems.add(new MenuItem(s));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void show() {
        if(anchor == null)
            return;
        float d = context.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        for(int i = 0; i < menuItems.size(); i++) {
            final int index = i;
            TextView tv = new TextView(context);
            tv.setText(menuItems.get(i).getItem());
            tv.setTextColor(0xFF333333);
            tv.setPadding((int) (16 * d), (int) (10 * d), (int) (16 * d), (int) (10 * d));
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if(onItemClickListener != null)
                        onItemClickListener.onClick(v, index);
                }
            });
            layout.addView(tv);
        }
        setContentView(layout);
        showAsDropDown(anchor, anchor.getWidth() / 2, -anchor.getHeight() / 2);
    }
}

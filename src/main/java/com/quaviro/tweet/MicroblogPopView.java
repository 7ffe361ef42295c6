package com.quaviro.tweet;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.util.UnitConverter;

/**
 * Pop-up list of choices (e.g. who may see a post), one row per item; a tap reports its position.
 */
public class MicroblogPopView extends LinearLayout {

    public interface ItemClickListener {
        void itemClick(int position);
    }

    protected int type;
    protected int itemHeight;
    protected int itemCount;

    /**
     * @param type  style: 0 light rows with dividers, 1 dark rows
     * @param items labels of the rows
     * @param width width of the pop-up in pixels
     */
    public MicroblogPopView(Context context, int type, String[] items, int width, final ItemClickListener listener) {
        super(context);
        this.type = type;
        setOrientation(VERTICAL);
        setBackgroundColor(type == 1 ? 0xEE333333 : Color.WHITE);
        itemHeight = UnitConverter.dip2px(44);
        itemCount = items == null ? 0 : items.length;
        for (int i = 0; i < itemCount; i++) {
            final int position = i;
            addView(createItem(context, items[i], position, listener), new LayoutParams(width, itemHeight));
            if (type == 0 && i < itemCount - 1) {
                View divider = new View(context);
                divider.setBackgroundColor(0xFFE5E5E5);
                addView(divider, new LayoutParams(width, 1));
            }
        }
    }

    protected View createItem(Context context, String text, final int position, final ItemClickListener listener) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setTextColor(type == 1 ? Color.WHITE : 0xFF333333);
        textView.setSingleLine(true);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.itemClick(position);
                }
            }
        });
        return textView;
    }

    /**
     * Height the pop-up needs to show every row.
     */
    public int getViewHeight() {
        return itemHeight * itemCount + (type == 0 ? Math.max(0, itemCount - 1) : 0);
    }
}

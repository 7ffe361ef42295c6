package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A tappable text that resets or clears something (e.g. "clear e-mail cache (n)").
 */
public class FilterResetView extends TextView {
    public FilterResetView(Context context) {
        super(context);
        initialize();
    }

    public FilterResetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        setClickable(true);
        setGravity(Gravity.CENTER);
        setTextColor(0xFF3B8BEF);
    }
}

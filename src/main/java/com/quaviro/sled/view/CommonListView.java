/*
 * Sets up a ListView in code, through initialize from both constructors, with a thin light-grey
 * divider and a transparent cache colour hint.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The app's plain list: thin light dividers, no selector flash.
 */
public class CommonListView extends ListView {
    public CommonListView(Context context) {
        super(context);
        initialize();
    }

    public CommonListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        setDivider(new ColorDrawable(0xFFE5E5E5));
        // The height is one raw pixel, not 1dp, so the divider stays a hairline on dense screens.
        setDividerHeight(1);
        setCacheColorHint(Color.TRANSPARENT);
    }
}

package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * The search bar used as a list header: the hint and text sit in the middle of the box.
 */
public class SearchBarCenterView extends SearchBarView {
    public SearchBarCenterView(Context context) {
        super(context);
    }

    public SearchBarCenterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialize() {
        super.initialize();
        textboxView.setGravity(Gravity.CENTER);
    }
}

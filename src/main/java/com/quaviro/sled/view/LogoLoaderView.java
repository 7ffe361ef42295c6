package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The full-page loader of detail screens: the same states as {@link LoaderView}, centred.
 */
public class LogoLoaderView extends LoaderView {
    public LogoLoaderView(Context context) {
        super(context);
    }

    public LogoLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialize() {
        super.initialize();
        containerLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
    }
}

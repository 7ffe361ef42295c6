/*
 * Shows a single centred arrow as a small floating button on a translucent white background. A tap
 * calls the registered OnScrollTopRefreshListener, which does the actual scrolling and refreshing.
 * Both constructors run initialize to build the button.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small floating button over a list: a tap asks the listener to scroll the list to the top
 * and refresh it.
 */
public class ScrollTopRefreshView extends FrameLayout {

    public interface OnScrollTopRefreshListener {
        void onScrollTopRefresh();
    }

    protected TextView buttonView;
    protected OnScrollTopRefreshListener listener;

    public ScrollTopRefreshView(Context context) {
        super(context);
        initialize();
    }

    public ScrollTopRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        // This is 10 dp in px, used as the horizontal padding; half of it is the vertical padding,
        // so the button is wider than it is tall.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        buttonView = new TextView(getContext());
        buttonView.setText("\u2191");
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        buttonView.setGravity(Gravity.CENTER);
        buttonView.setPadding(pad, pad / 2, pad, pad / 2);
        buttonView.setBackgroundColor(0xCCFFFFFF);
        addView(buttonView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        buttonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap does nothing.
                if(listener != null)
                    listener.onScrollTopRefresh();
            }
        });
    }

    /**
     * Only one listener is held, so setting another replaces it, and null turns taps into no-ops.
     */
    public void setOnScrollTopRefreshListener(OnScrollTopRefreshListener listener) {
        this.listener = listener;
    }
}

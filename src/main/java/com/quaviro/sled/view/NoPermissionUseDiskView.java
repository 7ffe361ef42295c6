/*
 * Builds a full-size white cover in code: a centred grey notice followed by a back arrow that
 * finishes the hosting activity. It starts hidden, and setData then decides whether it covers the
 * screen and whether the arrow shows; setMessage swaps the notice text after construction.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.R;

/**
 * Covers the disk screen when the user may not use the disk: a notice, and a back button when
 * the screen has one. Hidden while the user has permission.
 */
public class NoPermissionUseDiskView extends LinearLayout {

    protected TextView messageView;
    protected TextView backView;

    public NoPermissionUseDiskView(Context context) {
        super(context);
        initialize();
    }

    public NoPermissionUseDiskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFFFFFFF);
        // Being clickable, the cover consumes taps so they do not reach the views underneath it.
        setClickable(true);
        // 16 dp in pixels, shared by both text views; at a density of 2 this is 32 px.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        messageView = new TextView(getContext());
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(0xFF999999);
        messageView.setPadding(pad, pad, pad, pad);
        messageView.setText("\u26D4 " + getContext().getString(R.string.disk_text));
        addView(messageView);
        backView = new TextView(getContext());
        backView.setText("\u2190");
        backView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        backView.setPadding(pad, pad, pad, pad);
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view may sit on a context that is not an activity; then the tap does
                // nothing.
                if(getContext() instanceof Activity)
                    ((Activity) getContext()).finish();
            }
        });
        addView(backView);
        setVisibility(GONE);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * @param hasPermission true hides the view
     * @param hasBackView   whether the back button shows
     */
    public void setData(boolean hasPermission, boolean hasBackView) {
        // The two flags are independent: hasPermission false with hasBackView false shows the
        // notice with no way back from it.
        setVisibility(hasPermission ? GONE : VISIBLE);
        backView.setVisibility(hasBackView ? VISIBLE : GONE);
    }
}

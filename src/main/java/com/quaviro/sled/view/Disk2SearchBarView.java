/*
 * Lays out a horizontal bar in which a rounded search box takes the free width and a sort button
 * sits at the end. A tap on the search box builds an intent for NormalFragmentActivity hosting
 * Disk2SearchFragment. That intent goes to onStartSearchListener to be amended, then the search
 * screen is started. A tap on the sort button passes the tapped view to onSortClickListener. Both
 * listeners are read at click time, so they can be set or replaced at any point after
 * construction.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.R;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.Disk2SearchFragment;
import com.quaviro.sled.util.Method;

/**
 * The disk's search row: a search box that opens the search screen (the listener may adjust the
 * intent first) and a sort button.
 */
public class Disk2SearchBarView extends LinearLayout {

    protected TextView searchView;
    protected TextView sortView;
    protected Method.Action1<View> onSortClickListener;
    protected Method.Action1<Intent> onStartSearchListener;

    public Disk2SearchBarView(Context context) {
        super(context);
        initialize();
    }

    public Disk2SearchBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Converts dp to pixels and truncates toward zero. For example, 7 dp at density 1.5 is 10.5,
     * which gives 10 px.
     */
    protected int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    protected void initialize() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(10), dp(7), dp(10), dp(7));
        searchView = new TextView(getContext());
        searchView.setHint(getContext().getString(R.string.search));
        searchView.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFF0F0F0);
        bg.setCornerRadius(dp(4));
        searchView.setBackground(bg);
        // A width of 0 with weight 1 makes the search box fill whatever width the sort button
        // leaves. Its height is fixed at 32 dp.
        addView(searchView, new LayoutParams(0, dp(32), 1));
        sortView = new TextView(getContext());
        sortView.setText("\u21C5");
        sortView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        sortView.setPadding(dp(12), 0, dp(4), 0);
        addView(sortView);
        searchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = NormalFragmentActivity.makeIntent(getContext(), Disk2SearchFragment.class);
                // The listener runs before startActivity, so any extras it puts on the intent
                // reach the search screen. With no listener set, the screen opens with the bare
                // intent.
                if(onStartSearchListener != null)
                    onStartSearchListener.invoke(intent);
                getContext().startActivity(intent);
            }
        });
        sortView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no sort listener set, tapping the sort button does nothing.
                if(onSortClickListener != null)
                    onSortClickListener.invoke(v);
            }
        });
    }

    public void setOnSortClickListener(Method.Action1<View> listener) {
        this.onSortClickListener = listener;
    }

    public void setOnStartSearchListener(Method.Action1<Intent> listener) {
        this.onStartSearchListener = listener;
    }
}

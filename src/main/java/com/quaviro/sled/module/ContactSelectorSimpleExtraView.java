/*
 * Builds a vertical list of tappable icon-and-name rows. setDatas rebuilds the rows from parallel
 * arrays, and a tap on a row sets the host activity's result to RESULT_OK with that row's value
 * and finishes the activity.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Extra rows shown at the top of a contact selector (for example "@all" in a group chat). Each
 * row has an icon and a name; tapping it ends the selector with RESULT_OK and the row's value in
 * the result extra "extra".
 */
public class ContactSelectorSimpleExtraView extends LinearLayout {
    public static final String RESULT_EXTRA = "extra";

    public ContactSelectorSimpleExtraView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ContactSelectorSimpleExtraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * One row per entry of icons/names/extras (the arrays have the same length).
     */
    public void setDatas(final Activity activity, int[] icons, String[] names, final String[] extras) {
        // Clears earlier rows so that a second call replaces the list instead of adding to it.
        removeAllViews();
        // Entries beyond the shortest array are ignored: 3 icons, 2 names and 3 extras give 2
        // rows.
        int count = Math.min(icons.length, Math.min(names.length, extras.length));
        for (int i = 0; i < count; i++) {
            // Copied into a final local on each pass so that each listener keeps its own row's
            // value.
            final String extra = extras[i];
            View row = createRow(icons[i], names[i]);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    data.putExtra(RESULT_EXTRA, extra);
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                }
            });
            addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    protected View createRow(int icon, String name) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(12);
        row.setPadding(dp(15), pad, dp(15), pad);
        row.setClickable(true);

        ImageView iconView = new ImageView(getContext());
        iconView.setImageResource(icon);
        row.addView(iconView, new LayoutParams(dp(40), dp(40)));

        TextView nameView = new TextView(getContext());
        nameView.setText(name);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameView.setTextColor(0xFF333333);
        // Width 0 with weight 1 lets the name take all the width left beside the 40dp icon.
        LayoutParams nameParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        nameParams.leftMargin = dp(12);
        row.addView(nameView, nameParams);
        return row;
    }

    protected int dp(int value) {
        // Converts dp to pixels for the current screen density and drops the fraction: 12dp at
        // density 1.5 gives 18px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}

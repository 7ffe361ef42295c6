package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.model.DAccountModel;

import java.util.List;

/**
 * The "n accounts" line at the end of the followed-accounts list. The list carries a
 * {@link Count} item for it, kept up to date by {@link #handleAccountCount}.
 */
public class TotalCountView extends LinearLayout {

    /** The list item standing for the total line. */
    public static class Count {
        public final int count;

        public Count(int count) {
            this.count = count;
        }
    }

    protected TextView textView;

    public TotalCountView(Context context) {
        super(context);
        initialize();
    }

    public TotalCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        setGravity(Gravity.CENTER);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(pad, pad, pad, pad);
        textView = new TextView(getContext());
        textView.setTextColor(0xFF999999);
        addView(textView);
    }

    public void setCount(int count) {
        textView.setText(String.valueOf(count) + " \u2022");
    }

    /**
     * Removes old total items from the data; without search text and with accounts present, adds
     * a new one at the end counting them.
     */
    public static void handleAccountCount(List<Object> data, String searchText) {
        if(data == null)
            return;
        int accounts = 0;
        for(int i = data.size() - 1; i >= 0; i--) {
            Object o = data.get(i);
            if(o instanceof Count)
                data.remove(i);
            else if(o instanceof DAccountModel)
                accounts++;
        }
        if((searchText == null || searchText.length() == 0) && accounts > 0)
            data.add(new Count(accounts));
    }
}

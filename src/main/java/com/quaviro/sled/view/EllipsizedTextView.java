package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text that shows at most a few lines (3 unless the layout says otherwise) and ends with "…"
 * when cut.
 */
public class EllipsizedTextView extends TextView {

    public static final int DEFAULT_MAX_LINES = 3;

    public EllipsizedTextView(Context context) {
        super(context);
        initialize();
    }

    public EllipsizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        if(getMaxLines() <= 0 || getMaxLines() == Integer.MAX_VALUE)
            setMaxLines(DEFAULT_MAX_LINES);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}

/*
 * Fills the base class's refreshView with a short list. Each call rebuilds one row for each of the
 * first MAX_SHOWN messages in list order, read and unread alike, with unread rows in bold. A tap
 * on a row passes that row's message to the base's openMessage. The view is hidden when no rows
 * were built.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.model.TopMessageModel;

/**
 * Pinned messages as a short list: the newest ones (up to {@link #MAX_SHOWN}), unread ones in
 * bold; a tap opens one. Hidden when there are none.
 */
public class TopMessagesView2 extends AbstractTopMessagesView {

    public static final int MAX_SHOWN = 3;

    protected LinearLayout listLayout;

    public TopMessagesView2(Context context) {
        super(context);
        initialize();
    }

    public TopMessagesView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        listLayout = new LinearLayout(getContext());
        listLayout.setOrientation(LinearLayout.VERTICAL);
        listLayout.setBackgroundColor(0xFFF7F9FC);
        addView(listLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    @Override
    protected void refreshView() {
        // Rows are rebuilt from scratch on each call, so they always reflect the current list and
        // read flags.
        listLayout.removeAllViews();
        // Five messages give three rows; an empty list gives none and hides the view.
        for(int i = 0; i < messages.size() && i < MAX_SHOWN; i++) {
            // Final so each row's click handler captures its own message.
            final TopMessageModel m = messages.get(i);
            TextView tv = new TextView(getContext());
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setPadding(dp(12), dp(6), dp(12), dp(6));
            tv.setTextColor(0xFF333333);
            // A fixed symbol precedes the title; a null title leaves only the symbol.
            tv.setText("\uD83D\uDCCC " + (m.getTitle() == null ? "" : m.getTitle()));
            // Bold is faked on the paint, so no bold typeface is needed.
            tv.getPaint().setFakeBoldText(!m.isReaded());
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMessage(m);
                }
            });
            listLayout.addView(tv);
        }
        setVisibility(listLayout.getChildCount() > 0 ? VISIBLE : GONE);
    }
}

/*
 * Fills the base class's refreshView with a single bar. The list of messages, markRead,
 * openMessage and dp come from AbstractTopMessagesView. refreshView picks one unread message into
 * shown and hides the view when there is none. Tapping the bar opens shown. Tapping the close mark
 * marks it read and runs refreshView again to pick the next.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.model.TopMessageModel;

/**
 * Pinned messages as one bar: the newest unread pinned message (an important one first) with
 * a close mark; closing marks it read and shows the next.
 */
public class TopMessagesView extends AbstractTopMessagesView {

    protected LinearLayout barLayout;
    protected TextView titleView;
    protected TextView closeView;
    /**
     * Null whenever the bar is hidden; both click handlers check it before acting.
     */
    protected TopMessageModel shown;

    public TopMessagesView(Context context) {
        super(context);
        initialize();
    }

    public TopMessagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        barLayout = new LinearLayout(getContext());
        barLayout.setGravity(Gravity.CENTER_VERTICAL);
        barLayout.setBackgroundColor(0xFFFFF8E1);
        barLayout.setPadding(dp(12), dp(8), dp(8), dp(8));
        titleView = new TextView(getContext());
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(0xFF333333);
        barLayout.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        closeView = new TextView(getContext());
        closeView.setText("\u00D7");
        closeView.setPadding(dp(8), 0, dp(4), 0);
        barLayout.addView(closeView);
        addView(barLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        barLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(shown != null)
                    openMessage(shown);
            }
        });
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(shown != null) {
                    markRead(shown);
                    // The rescan relies on markRead making this message report isReaded(),
                    // otherwise the same message is picked again.
                    refreshView();
                }
            }
        });
        // Stays hidden until the first refreshView finds an unread message.
        setVisibility(GONE);
    }

    @Override
    protected void refreshView() {
        shown = null;
        for(TopMessageModel m : messages) {
            if(m.isReaded())
                continue;
            // Keeps the first unread message in list order, replaced only by a later important one
            // while the current pick is not important. For example, unread [A normal, B important,
            // C important] shows B.
            if(shown == null || (m.isImportant() && !shown.isImportant()))
                shown = m;
        }
        if(shown == null) {
            setVisibility(GONE);
            return;
        }
        // The title is set before the view is shown, so the old title never flashes.
        titleView.setText(shown.getTitle());
        setVisibility(VISIBLE);
    }
}

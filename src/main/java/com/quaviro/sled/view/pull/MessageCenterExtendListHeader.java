package com.quaviro.sled.view.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.LinearLayout;

/**
 * The header above the message list that holds extra content (e.g. most used services). When
 * that content changes height the header re-measures; when it grows the list is also taken back
 * to its top so the whole header shows.
 */
public class MessageCenterExtendListHeader extends LinearLayout {

    public MessageCenterExtendListHeader(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public MessageCenterExtendListHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Re-measures the header in its list. */
    public void refresh() {
        requestLayout();
        ViewParent parent = getParent();
        if(parent instanceof AbsListView)
            ((AbsListView) parent).requestLayout();
    }

    /** Re-measures the header and scrolls the list to its top. */
    public void refreshToTop() {
        refresh();
        final ViewParent parent = getParent();
        if(parent instanceof AbsListView) {
            post(new Runnable() {
                @Override
                public void run() {
                    ((AbsListView) parent).setSelection(0);
                }
            });
        }
    }
}

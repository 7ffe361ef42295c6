package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A project member row. In edit mode (1) a check box slides in on the left; the publisher's own
 * row cannot be checked.
 */
public class ProjectUserListItemView extends UserListItemView {

    public static final int MODE_EDIT = 1;

    public SlideView slideView;
    public CheckedTextView selectView;

    public ProjectUserListItemView(Context context) {
        super(context);
    }

    public ProjectUserListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialize() {
        super.initialize();
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setMinimumHeight(getMinimumHeight());
        content.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        setPadding(0, 0, 0, 0);
        while(getChildCount() > 0) {
            View child = getChildAt(0);
            removeViewAt(0);
            content.addView(child);
        }
        slideView = new SlideView(getContext());
        slideView.setCanDrag(false);
        FrameLayout checkRoot = new FrameLayout(getContext());
        selectView = SelectorRowView.createCheckedView(getContext());
        checkRoot.addView(selectView, new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER));
        slideView.addView(checkRoot, new LinearLayout.LayoutParams(dp(48), LayoutParams.MATCH_PARENT));
        slideView.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(slideView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        slideView.setCurrentItem(1, 0);
    }

    /**
     * @param mode     1 edit (check box shown), other values plain
     * @param duration slide time in ms
     * @param isSelf   the publisher's own row: its check box is disabled
     */
    public void setMode(int mode, int duration, boolean isSelf) {
        boolean edit = mode == MODE_EDIT;
        selectView.setEnabled(!isSelf);
        selectView.setVisibility(isSelf ? INVISIBLE : VISIBLE);
        slideView.setCurrentItem(edit && !isSelf ? 0 : 1, duration);
    }
}

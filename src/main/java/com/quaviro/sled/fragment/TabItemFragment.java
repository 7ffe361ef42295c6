package com.quaviro.sled.fragment;

import android.view.LayoutInflater;

import com.quaviro.sled.activity.TabActivity;

/**
 * Fragment shown as a page of the main tab host (TabActivity). The host asks it whether the pager
 * may swipe, tells it about touches, lets it supply its own menu item and clear its badge.
 */
public abstract class TabItemFragment extends CMBaseFragment {

    public TabItemFragment() {
        mode = Mode.TAB;
    }

    /**
     * false stops the tab pager from taking horizontal drags (the page handles them itself).
     */
    public boolean canDragInTab() {
        return true;
    }

    /**
     * Called for every touch on the tab host while this page is current.
     */
    public void onTouchInTab() {
    }

    /**
     * A page may give its own menu item; null lets the host build the default one.
     */
    public TabActivity.IMenuItemView createTabMenuItemView(TabActivity activity, LayoutInflater inflater) {
        return null;
    }

    /**
     * true lets the user drag the tab badge away.
     */
    public boolean canClearMenuNotify() {
        return false;
    }

    /**
     * The user dragged the badge away.
     */
    public void onMenuNotifyClear() {
    }
}

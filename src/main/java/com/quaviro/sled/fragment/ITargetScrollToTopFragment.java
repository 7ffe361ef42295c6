package com.quaviro.sled.fragment;

/**
 * A page opened by TargetScrollToTopActivity: the search bar of the previous screen slides to the
 * top and the page is told when that animation has ended.
 */
public interface ITargetScrollToTopFragment {
    void onScrollEnd();
}

/*
 * Stacks a content view and a LoaderView at full size in one FrameLayout and shows only one of
 * them at a time. initView must be called, directly or through the two-argument constructor,
 * before the show methods have any effect, since until then both fields are null and each null
 * check skips its view. Visibility is only changed when it differs from the wanted state.
 */
package com.quaviro.sled.unitytodo;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.LoaderView;

public class UnityWrapListView extends FrameLayout {

    private View mContentView;
    private LoaderView mLoaderView;

    public UnityWrapListView(@NonNull Context context) {
        super(context);
    }

    public UnityWrapListView(@NonNull Context context, View view) {
        super(context);
        initView(view);
    }


    public void initView(View view) {
        // Clearing the children first lets a second initView call replace both views.
        removeAllViews();
        mContentView = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mLoaderView = new LoaderView(getContext());
        // The loader starts in LOADING status but hidden, so it shows only after a showLoaderView
        // call.
        mLoaderView.setStatus(LoaderView.Status.LOADING);
        mLoaderView.setVisibility(GONE);
        // A 70 dp top padding moves the loader's content down from the top edge.
        mLoaderView.setPadding(0, UnitConverter.dip2px(70), 0, 0);
        LayoutParams flp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mLoaderView, flp);
    }

    public void showContentView() {
        if (mContentView != null && mContentView.getVisibility() != VISIBLE) {
            mContentView.setVisibility(VISIBLE);
        }
        if (mLoaderView != null && mLoaderView.getVisibility() != GONE) {
            mLoaderView.setVisibility(GONE);
        }
    }

    /**
     * False before initView, or while the loader view is showing.
     */
    public boolean isShowContentView() {
        return mContentView != null && mContentView.getVisibility() == VISIBLE;
    }

    /**
     * Shows the loader with the given status and hides the content.
     */
    public void showLoaderView(LoaderView.Status status) {
        if (mLoaderView != null) {
            mLoaderView.setVisibility(VISIBLE);
            mLoaderView.setStatus(status);
        }
        if (mContentView != null && mContentView.getVisibility() != GONE) {
            mContentView.setVisibility(GONE);
        }
    }

    /**
     * Same as the one-argument form, but passes an error message along with the status.
     */
    public void showLoaderView(LoaderView.Status status, String errorMsg) {
        if (mLoaderView != null) {
            mLoaderView.setVisibility(VISIBLE);
            mLoaderView.setStatus(status, errorMsg);
        }
        if (mContentView != null && mContentView.getVisibility() != GONE) {
            mContentView.setVisibility(GONE);
        }
    }

    public LoaderView getLoaderView() {
        return mLoaderView;
    }

    public View getContentView() {
        return mContentView;
    }
}

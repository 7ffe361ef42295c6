/*
 * Adds a pull-to-refresh layout and a status view to the CMBaseFragment lifecycle. initViews looks
 * both up by fixed ids, and because either may be missing from a layout, the helpers check for
 * null before touching them. The two are shown alternately: showStatusView hides the refresh
 * layout and shows the LoaderView with a status, and showContentView does the reverse. Spinner
 * state changes are posted to the refresh layout's message queue, and the loaded helpers stop the
 * spinner after a delay. Subclasses override onRefresh, onBackViewClick and onErrorViewOnClick to
 * react to pulls and clicks.
 */
package com.quaviro.sled.fragment;

import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.quaviro.sled.common.R;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.LoaderView;

public abstract class BaseRefreshFragment extends CMBaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    protected SwipeRefreshLayout mSwipeRefreshLayout;

    protected LoaderView mBaseLoaderView;

    @Override
    protected void initViews() {
        super.initViews();
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_base_refresh);
        if (mSwipeRefreshLayout != null){
            mSwipeRefreshLayout.setOnRefreshListener(this);
            mSwipeRefreshLayout.setColorSchemeResources(
                    R.color.swiperefresh_color1, R.color.swiperefresh_color2,
                    R.color.swiperefresh_color3, R.color.swiperefresh_color4);}

        mBaseLoaderView = (LoaderView) findViewById(R.id.status_view_base_refresh);
        if (mBaseLoaderView != null){
            // The status view's inner container is made transparent so the fragment's own
            // background shows behind it. It starts in LOADING until a subclass calls
            // showStatusView.
            mBaseLoaderView.findViewById(R.id.container_layout).setBackgroundColor(Color.TRANSPARENT);
            mBaseLoaderView.setStatus(LoaderView.Status.LOADING);
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // One listener serves both views. The back button is matched by id and the status view by
        // identity, so tapping the status view calls onErrorViewOnClick.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btn_back) {
                    onBackViewClick();
                } else if (v.equals(mBaseLoaderView)) {
                    onErrorViewOnClick();
                }
            }
        };
        View view = findViewById(R.id.btn_back);
        if (view != null)
            view.setOnClickListener(clickListener);
        if (mBaseLoaderView != null)
            mBaseLoaderView.setOnClickListener(clickListener);
    }

    @Override
    public void onRefresh() {

    }

    protected void onBackViewClick(){finish();}

    protected void onErrorViewOnClick(){}

    protected void showStatusView(LoaderView.Status status) {
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setVisibility(View.GONE);
        if (mBaseLoaderView != null){
            mBaseLoaderView.setVisibility(View.VISIBLE);
            mBaseLoaderView.setStatus(status);
        }
    }

    protected void showStatusView(LoaderView.Status status, String content){
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setVisibility(View.GONE);
        if (mBaseLoaderView != null){
            mBaseLoaderView.setVisibility(View.VISIBLE);
            mBaseLoaderView.setStatus(status, content);
        }
    }

    protected void showContentView(){
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        if (mBaseLoaderView != null)
            mBaseLoaderView.setVisibility(View.GONE);
    }

    protected void setSwipeRefreshLoadingState() {
        setSwipeRefreshLoadingState(null);
    }

    /**
     * setRefreshing(true) is deferred to the layout's message queue, and the optional action then
     * runs on the UI thread right after the spinner starts.
     */
    protected void setSwipeRefreshLoadingState(final Method.Action action) {

        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    if (action != null)
                        action.invoke();
                }
            });

    }

    /**
     * After a fixed 1000 ms, this stops the spinner and also disables pull-to-refresh, so further
     * pulls are ignored. The overload that takes a delay re-enables it instead.
     */
    protected void setSwipeRefreshLoadedState() {
        if (mSwipeRefreshLayout != null)
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                setSwipeRefreshEnable(false);
                setSwipeRefreshRefreshing(false);
            }
        }, 1000);
    }

    protected void setSwipeRefreshEnable(boolean enable) {
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setEnabled(enable);
    }

    protected void setSwipeRefreshRefreshing(boolean isRefreshing){
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(isRefreshing);
    }

    /**
     * Uses a caller-chosen delay in milliseconds and leaves pull-to-refresh enabled. For example,
     * a delay of 500 stops the spinner half a second later and the user can pull again.
     */
    protected void setSwipeRefreshLoadedState(long delay) {
        if (mSwipeRefreshLayout != null){
            mSwipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setSwipeRefreshEnable(true);
                    setSwipeRefreshRefreshing(false);
                }
            }, delay);
        }
    }

    /**
     * Kept between calls so that a queued automatic refresh can be removed before a new one is
     * posted.
     */
    private Runnable refreshAutoRunnable;

    /**
     * Removes any queued run of the runnable and posts it again with zero delay. Repeated calls
     * before it runs therefore leave at most one queued start of the spinner.
     */
    protected void showRefreshAuto() {
        if(mSwipeRefreshLayout == null)
            return;
        if(refreshAutoRunnable != null)
            mSwipeRefreshLayout.removeCallbacks(refreshAutoRunnable);
        else
            refreshAutoRunnable = new Runnable() {
                @Override
                public void run() {
                    setSwipeRefreshLoadingState();
                }
            };
        mSwipeRefreshLayout.removeCallbacks(refreshAutoRunnable);
        mSwipeRefreshLayout.postDelayed(refreshAutoRunnable, 0);
    }

    /**
     * True only while the layout is both visible and spinning. After showStatusView hides the
     * layout, this returns false even if the spinner was left on.
     */
    protected boolean isRefreshing() {
        return mSwipeRefreshLayout != null &&
                        mSwipeRefreshLayout.getVisibility() == View.VISIBLE &&
                        mSwipeRefreshLayout.isRefreshing();
    }

}

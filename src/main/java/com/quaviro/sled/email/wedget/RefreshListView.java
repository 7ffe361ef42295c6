/*
 * Adds pull-down refresh and load-more to a ListView: touch events drive the header tip row,
 * scroll-idle events drive the footer tip row, and both report to one OnRefreshListener.
 * isRefreshing blocks new pulls and new load-more, and isLoadingMore blocks further load-more,
 * until refreshFinish (or hiddenFootView for load-more) clears them. isAllowFleshUI switches off
 * both paths at once. Touch handling only watches the gesture, and every event still reaches
 * ListView, so normal scrolling keeps working.
 */
package com.quaviro.sled.email.wedget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * List with pull-down refresh (a header row that says what happens) and load-more when the last
 * row is reached (a footer row). The listener is told to refresh or to load more; the owner calls
 * refreshFinish when done.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onRefreshing();

        /**
         * Receives getLastVisiblePosition at that moment, a position that counts the header row,
         * so data row 0 is position 1.
         */
        void onLoadingMore(int lastVisiblePosition);
    }

    /**
     * Full pull distance in dp; pullDistance converts it to pixels, and a third of it is enough to
     * show the header.
     */
    protected static final int PULL_DISTANCE_DP = 60;

    protected TextView headerView;
    protected TextView footerView;
    protected OnRefreshListener onRefreshListener;
    protected boolean isAllowFleshUI = true;
    protected boolean isRefreshing;
    protected boolean isLoadingMore;
    /**
     * -1 means no press was recorded, for example when the press came while a refresh was running.
     */
    protected float downY = -1;
    /**
     * Set once a drag at the top passes a third of the distance; only then does lifting the finger
     * refresh or hide the header.
     */
    protected boolean pulling;

    public RefreshListView(Context context) {
        super(context);
        init(context);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected TextView createTipView(Context context) {
        TextView tv = new TextView(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        tv.setPadding(padding, padding, padding, padding);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(0xFF999999);
        tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        return tv;
    }

    protected void init(Context context) {
        headerView = createTipView(context);
        headerView.setVisibility(GONE);
        // Not selectable, so tapping the tip row fires no item click; added in the constructor,
        // before any adapter is set.
        addHeaderView(headerView, null, false);
        footerView = createTipView(context);
        footerView.setText("正在加载更多...");
        footerView.setVisibility(GONE);
        addFooterView(footerView, null, false);
        // The list listens to its own scrolling to notice when the end is reached.
        setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    /**
     * false stops pull-to-refresh and load-more (e.g. while showing search results).
     */
    public void setIsAllowFleshUI(boolean isAllowFleshUI) {
        this.isAllowFleshUI = isAllowFleshUI;
    }

    public void showHeaderView() {
        showHeaderView("正在刷新...");
    }

    public void showHeaderView(String text) {
        headerView.setText(text);
        headerView.setVisibility(VISIBLE);
    }

    public void hiddenFootView() {
        footerView.setVisibility(GONE);
        // Clears only the load-more flag; a running refresh stays as it is.
        isLoadingMore = false;
    }

    /**
     * Ends a refresh or a load-more: hides the header and footer.
     */
    public void refreshFinish() {
        isRefreshing = false;
        isLoadingMore = false;
        headerView.setVisibility(GONE);
        footerView.setVisibility(GONE);
    }

    protected int pullDistance() {
        // At density 2, 60 dp gives 120 px: the header shows after 40 px of drag and switches to
        // its release text past 120 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PULL_DISTANCE_DP, getResources().getDisplayMetrics());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isAllowFleshUI && !isRefreshing) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = ev.getY();
                    pulling = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // With no recorded press, the first move becomes the starting point.
                    if (downY < 0) downY = ev.getY();
                    // Position 0 is the header row, so this holds only while the list is scrolled
                    // to the top.
                    if (getFirstVisiblePosition() == 0 && ev.getY() - downY > pullDistance() / 3) {
                        pulling = true;
                        showHeaderView(ev.getY() - downY > pullDistance() ? "松开刷新" : "下拉刷新");
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (pulling) {
                        // A cancelled gesture always hides the header, even past the full
                        // distance.
                        if (ev.getY() - downY > pullDistance() && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                            isRefreshing = true;
                            // The header stays visible with the refreshing text until
                            // refreshFinish hides it.
                            showHeaderView();
                            if (onRefreshListener != null) onRefreshListener.onRefreshing();
                        } else {
                            headerView.setVisibility(GONE);
                        }
                    }
                    pulling = false;
                    // Reset so the next gesture starts from its own press.
                    downY = -1;
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE || !isAllowFleshUI || isLoadingMore || isRefreshing)
            return;
        int last = getLastVisiblePosition();
        // The count includes header and footer, so at least one data row is needed; with 10 rows
        // the count is 12, and loading starts when position 11, the footer, is visible.
        if (getCount() > getHeaderViewsCount() + getFooterViewsCount() && last >= getCount() - 1) {
            isLoadingMore = true;
            footerView.setVisibility(VISIBLE);
            if (onRefreshListener != null) {
                onRefreshListener.onLoadingMore(last);
            }
        }
    }

    /**
     * Left empty: the end of the list is checked only when scrolling stops.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}

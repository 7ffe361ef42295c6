/*
 * Implements a vertical container that stacks an optional pull-down header, a required content
 * view and an optional pull-up footer. It slides all three by the sum of a non-negative pull-down
 * offset and a non-positive pull-up offset. dispatchTouchEvent turns finger moves into damped
 * offsets and steps a RefreshingState machine through the release, refreshing and loading states,
 * while still passing each event on to the children. mHandler runs the snap-back and auto-refresh
 * animations as chains of self-posted messages, and it receives state changes made off the main
 * thread. Subclasses supply the three views and the canPullDown and canPullUp tests, and callers
 * end a refresh or load with refreshComplete.
 */
package com.quaviro.sled.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quaviro.sled.common.R;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.UITools;

/**
 * 只能拥有三个子节点。
 * 这个类为抽象类。需重写以下六个方法。
 *
 * 1、public abstract View createContentView(Context context); 创建的可以被拉动的部分。
 * 2、public abstract View createPullDownView(Context context); 创建下拉View。最好不要拦截点击事件。
 * 3、public abstract View createPullUpView(Context context);创建上拉View。最好不要拦截点击事件,同上。
 * 4、public abstract boolean canPullDown(); 在什么情况下可以下拉。常见的如列表滑动到顶端。
 * 5、public abstract boolean canPullUp(); 在什么情况下可以上拉。常见的如列表滑动到底部。
 * 6、public abstract void initView(Context context); 初始化view。
 */
public abstract class PullToRefreshLayout extends LinearLayout {

    private static final String TAG = "PullToRefreshLayout";
    //内容view
    protected View mContentView;
    //下拉刷新的view
    protected RelativeLayout mPullDownRootView;
    //上拉刷新的view
    protected RelativeLayout mPullUpRootView;

    /**
     * Direction gates for the current gesture. A pull pushed back past 0 clears its own gate and
     * sets the other one. releasePull sets both again on each ACTION_DOWN.
     */
    protected boolean mCanPullDown = true; //是否可以下拉
    protected boolean mCanPullUp = true; //是否可以上拉

    /**
     * Pull-down offset in pixels, kept between 0 and the layout's measured height; the pull-up
     * offset below is kept between minus that height and 0. onLayout shifts every child by their
     * sum.
     */
    private float mPullDownDistanceY = 0; //下拉滑动的距离
    private float mPullUpDistanceY = 0; //上拉滑动的距离

    /**
     * Header height measured in addPullDownRootView, or 100 if there is no header. Reaching it
     * while INIT arms RELEASE_TO_REFRESH, and REFRESHING rests the header at exactly this offset;
     * mLoadMoreDistance plays the same role for the footer.
     */
    private float mRefreshDistance = 100; //刷新状态下上应滑动的距离
    private float mLoadMoreDistance = 100; //加载状态下上拉应该滑动的距离

    /**
     * Raw screen Y of the previous event. Each move adds the difference from it, so it is
     * refreshed on every path that hands events on without tracking them.
     */
    private float mLastTouchY = 0;  //上次触摸的y
    /**
     * Divisor that damps downward pull moves. It is recomputed from the offset after each move and
     * never drops below 1; mScaleForLoad does the same for upward load moves.
     */
    private float mScale = 1.0f; //缩放率
    private float mScaleForLoad = 1.0f; //上拉的缩放率

    /**
     * 隐藏下拉刷新的位置的msgWhat
     */
    private final int HIDE_PULL_DOWN_VIEW_MSG_WAHT = 0;
    /**
     * 模拟手势的拉动
     */
    private final int SIMULATE_REFRESHING_MSG_WHAT = 1;

    /**
     * 改变刷新状态
     */
    private final int CHANGE_REFRESH_STATE_MSG_WHAT = 2;

    /**
     * 刷新完毕
     */
    private final int REFRESH_COMPLETE_MSG_WHAT = 3;

    /**
     * 自动刷新
     */
    private final int AUTO_REFRESHING_MSG_WHAT = 4;


    /**
     * Pixels removed per snap-back step, e to the fifth, about 148.41. Steps are posted back to
     * back with no delay, so a 300 pixel pull in INIT goes to 151.59, then 3.18, then is clamped
     * to 0.
     */
    private float mHidePullViewSpeed = (float) Math.exp(5.0);  //下拉view隐藏时的速度

    /**
     * Pixels added per auto-refresh step. With the default mRefreshDistance of 100 the first step
     * would already pass it, so the offset is set straight to 100.
     */
    private float mSimulateRefreshingSpeed = (float) Math.exp(5.0);  //模拟刷新的速度

    /**
     * Set while a HIDE message chain is pending. hidePullDownView starts no second chain while it
     * holds, and chkIsHideOrIsSimul clears it once both offsets are 0.
     */
    private boolean mIsHideHeadView = false;  //是个主动隐藏刷新头布局中,如果正在隐藏那么不能再改变随着手势的改变而改变滑动的left与top。

    /**
     * Set by autoRefreshing and cleared when the header reaches mRefreshDistance. While it holds,
     * autoRefreshing defers and touches pass straight to the children.
     */
    private boolean mIsSimulateRefreshing = false;  //模拟刷新中.

    /**
     * True while a finger pulls the header, or pulls the footer during LOADING; cleared on
     * ACTION_UP and ACTION_CANCEL. autoRefreshing retries every 500 ms while it holds.
     */
    private boolean mIsTouchInRefreshing = false;  //是否是手触摸让它刷新。

    private RefreshingState mCurrentRefreshingState = RefreshingState.INIT;  //当前刷新状态
    private OnRefreshingListener mOnRefreshingListener;   //刷新、加载事件
    private RefreshStateChangeListener mRefreshStateChangeListener;  //刷新状态的改变
    private int mEvent = 0;
    /**
     * dispatchMessage is overridden, so each message first gets the default dispatch and is then
     * handled here by its what code.
     */
    Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case SIMULATE_REFRESHING_MSG_WHAT://模拟刷新中
                    // Reposts only while the next step still stays below mRefreshDistance;
                    // otherwise the offset lands exactly on it and the simulation ends.
                    if (mPullDownDistanceY < mRefreshDistance && mPullDownDistanceY + mSimulateRefreshingSpeed < mRefreshDistance) {
                        mPullDownDistanceY += mSimulateRefreshingSpeed;
                        mHandler.sendEmptyMessage(SIMULATE_REFRESHING_MSG_WHAT);
                    } else {
                        mPullDownDistanceY = mRefreshDistance;
                        mIsSimulateRefreshing = false;
                    }
                    updateLayout();
                    break;
                case HIDE_PULL_DOWN_VIEW_MSG_WAHT:
                    LogPrint.debug(TAG, "HIDE_PULL_DOWN_VIEW_MSG_WAHT");
                    // In REFRESHING the header only scrolls back to its resting height; in any
                    // other state it goes to 0. Landing on either rest also zeroes the pull-up
                    // offset.
                    if (mPullDownDistanceY >= mRefreshDistance && mCurrentRefreshingState == RefreshingState.REFRESHING) {
                        LogPrint.debug(TAG, UITools.getLocaleTextResource(R.string.pull_down));
                        mPullDownDistanceY -= mHidePullViewSpeed;
                        if (mPullDownDistanceY > mRefreshDistance) {
                        } else {
                            mPullDownDistanceY = mRefreshDistance;
                            mPullUpDistanceY = 0;
                        }
                    } else if (mPullDownDistanceY > 0) {  //非刷新状态
                        mPullDownDistanceY -= mHidePullViewSpeed;
                        if (mPullDownDistanceY > 0) {
                        } else {
                            mPullDownDistanceY = 0;
                            mPullUpDistanceY = 0;
                        }
                    }
                    // The footer mirrors the header. In LOADING it stops at minus
                    // mLoadMoreDistance, otherwise at 0, and the pull-down offset is zeroed when
                    // it lands.
                    if (-mPullUpDistanceY >= mLoadMoreDistance && mCurrentRefreshingState == RefreshingState.LOADING) {
                        LogPrint.debug(TAG, UITools.getLocaleTextResource(R.string.pull_up));
                        mPullUpDistanceY += mHidePullViewSpeed;
                        if (-mPullUpDistanceY > mLoadMoreDistance) {
                        } else {
                            mPullUpDistanceY = -mLoadMoreDistance;
                            mPullDownDistanceY = 0;
                        }
                    } else if (mPullUpDistanceY < 0) {  //非加载状态
                        mPullUpDistanceY += mHidePullViewSpeed;
                        if (mPullUpDistanceY < 0) {
                        } else {
                            mPullUpDistanceY = 0;
                            mPullDownDistanceY = 0;
                        }
                    }
                    updateLayout();
                    // The animation keeps rescheduling itself until the offsets reach the rest
                    // position for the current state or both reach 0. In any other state, such as
                    // RELEASE_TO_REFRESH, it keeps posting. mIsHideHeadView stays true meanwhile,
                    // which blocks finger tracking.
                    if (mCurrentRefreshingState == RefreshingState.INIT && (mPullDownDistanceY > 0 || mPullUpDistanceY < 0)) {
                        mHandler.sendEmptyMessage(HIDE_PULL_DOWN_VIEW_MSG_WAHT);
                        mIsHideHeadView = true;
                    } else if ((mPullDownDistanceY == 0 && mCurrentRefreshingState == RefreshingState.INIT) || (mPullDownDistanceY == mRefreshDistance && mCurrentRefreshingState == RefreshingState.REFRESHING)
                            || (mPullUpDistanceY == 0 && mCurrentRefreshingState == RefreshingState.INIT) || (-mPullUpDistanceY == mLoadMoreDistance && mCurrentRefreshingState == RefreshingState.LOADING)
                            || (mPullDownDistanceY == 0 && mPullUpDistanceY == 0)) {
                        mIsHideHeadView = false;
                    } else {
                        mHandler.sendEmptyMessage(HIDE_PULL_DOWN_VIEW_MSG_WAHT);
                        mIsHideHeadView = true;
                    }
                    break;
                // Replays a state change that changeRefreshState received off the main thread;
                // arg1 carries the auto-refresh flag as 1 or 0.
                case CHANGE_REFRESH_STATE_MSG_WHAT:
                    changeRefreshState((RefreshingState) msg.obj, msg.arg1 == 1);
                    break;
                case REFRESH_COMPLETE_MSG_WHAT:
                    refreshComplete((RefreshingState) msg.obj);
                    break;
                // Retry of autoRefreshing after its 500 ms wait.
                case AUTO_REFRESHING_MSG_WHAT:
                    autoRefreshing();
                    break;

            }
        }

    };

    public PullToRefreshLayout(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public View getPullDownView() {
        return mPullDownRootView;
    }

    public View getContentView() {
        return mContentView;
    }

    public View getPullUpView() {
        return mPullUpRootView;
    }

    /**
     * Called from the constructors, so the create methods and initView run before any field
     * initializers of a subclass. Children are added as header, content, footer, and initView
     * comes last so it can use all of them.
     */
    private void init(Context context) {
        this.setOrientation(LinearLayout.VERTICAL);

        addPullDownRootView(context);  //创建下拉View
        addContentView(context); //创建可拉动View
        addPullUpView(context); //加入上拉的View
        initView(context);
    }

    /**
     * 实现创建可被拉动的内容的View
     */
    private void addContentView(Context context) {
        // Content is required: a null view aborts construction with a RuntimeException.
        View contentView = createContentView(context);
        if (contentView == null) {
            LogPrint.error(UITools.getLocaleTextResource(R.string.createcontentview_not_null));
            throw new RuntimeException(UITools.getLocaleTextResource(R.string.handle_fail));
        }

        this.addView(contentView);
        // The parameters are read back after addView, which gives the child LinearLayout
        // parameters; the content is then made to fill the layout.
        LinearLayout.LayoutParams refreshableViewLP = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        refreshableViewLP.height = LinearLayout.LayoutParams.MATCH_PARENT;
        refreshableViewLP.width = LinearLayout.LayoutParams.MATCH_PARENT;
        refreshableViewLP.weight = -1f;
        contentView.setLayoutParams(refreshableViewLP);

        this.mContentView = contentView;
    }

    private void addPullDownRootView(Context context) {
        // A null header is allowed. Nothing is added, mPullDownRootView stays null and
        // mRefreshDistance keeps its default of 100.
        View pullDownView = createPullDownView(context);
        if (pullDownView == null) {
            return;
        }

        RelativeLayout headRootView = new RelativeLayout(context);
        this.addView(headRootView);
        LinearLayout.LayoutParams headViewLP = (LinearLayout.LayoutParams) headRootView.getLayoutParams();
        headViewLP.width = LinearLayout.LayoutParams.MATCH_PARENT;
        headViewLP.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        headRootView.setLayoutParams(headViewLP);

        headRootView.addView(pullDownView);

        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) pullDownView.getLayoutParams();
        // Aligned to the bottom of its wrapper, so the edge next to the content is the first part
        // shown as the header slides in.
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        pullDownView.setLayoutParams(rlp);

        this.mPullDownRootView = headRootView;
        // measure(0, 0) passes UNSPECIFIED for both sides, so the wrapper reports its natural
        // height, which becomes the refresh threshold.
        mPullDownRootView.measure(0, 0);
        mRefreshDistance = mPullDownRootView.getMeasuredHeight();
    }

    private void addPullUpView(Context context) {
        // A null footer is allowed in the same way; mLoadMoreDistance then stays 100.
        View pullUpView = createPullUpView(context);
        if (pullUpView == null) {
            return;
        }

        RelativeLayout pullUpRootView = new RelativeLayout(context);
        this.addView(pullUpRootView);
        LinearLayout.LayoutParams headViewLP = (LinearLayout.LayoutParams) pullUpRootView.getLayoutParams();
        headViewLP.width = LinearLayout.LayoutParams.MATCH_PARENT;
        headViewLP.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        pullUpRootView.setLayoutParams(headViewLP);

        pullUpRootView.addView(pullUpView);

        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) pullUpView.getLayoutParams();
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.setMargins(0, 10, 0, 0);
        pullUpView.setLayoutParams(rlp);

        this.mPullUpRootView = pullUpRootView;
        mPullUpRootView.measure(0, 0);
        // Measured the same way as the header; the footer's natural height becomes the load
        // threshold.
        mLoadMoreDistance = mPullUpRootView.getMeasuredHeight();
    }

    /**
     * 创建下拉的View，实现自定义布局
     * 下拉View要注意，下拉是否需要允许点击事件。不需要点击事件可以直接在xml布局文件中加上android:clickable="true" 如果是在代码中创建直接
     * controlView.setClickable(true); 来实现点击无用。
     */
    public abstract View createPullDownView(Context context);

    /**
     * 上拉的View，实现自定义布局
     * 上拉View要注意，上拉是否需要允许点击事件。不需要点击事件可以直接在xml布局文件中加上android:clickable="true" 如果是在代码中创建直接
     * controlView.setClickable(true); 来实现点击无用。
     */
    public abstract View createPullUpView(Context context);

    /**
     * 实现创建可被拉动的内容的View
     */
    public abstract View createContentView(Context context);

    /**
     * 初始化view,在addContentView、addPullDownRootView、addPullUpView后调用。在这里可以实现一些基础设置，如为自动刷新
     */
    public abstract void initView(Context context);

    /**
     * 是否可以下拉
     */
    public abstract boolean canPullDown();

    /**
     * 是否可以上拉
     */
    public abstract boolean canPullUp();

    /**
     * 设置刷新状态改变的监听
     */
    public void setRefreshStateChangeListener(RefreshStateChangeListener mRefreshingListener) {
        this.mRefreshStateChangeListener = mRefreshingListener;
    }

    /**
     * 设置刷新，加载的事件
     */
    public void setRefreshingListener(OnRefreshingListener mRefreshingListener) {
        this.mOnRefreshingListener = mRefreshingListener;
    }

    /**
     * Handles every event and always returns true, yet passes each one to super so children still
     * see the gesture; only the offsets and the state are changed here.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With neither direction possible the layout does not move. mLastTouchY is still refreshed
        // so a later tracked move does not jump by the distance travelled meanwhile.
        if (!canPullDown() && !canPullUp()) {  //如果子不能够拉动且父也不可拉动，那么全部交给下面的可拉动布局来处理
            super.dispatchTouchEvent(event);
            mLastTouchY = event.getRawY();
            releasePull();
            return true;
        }

        // While a snap-back or auto-refresh animation runs with a non-zero offset, events bypass
        // the pull logic. Once both offsets are 0, chkIsHideOrIsSimul ends the animation and this
        // event is tracked as usual.
        if (mIsHideHeadView || mIsSimulateRefreshing) {  //刷新头布局滚回去
            if (chkIsHideOrIsSimul()) {
                super.dispatchTouchEvent(event);
                mLastTouchY = event.getRawY();
                releasePull();
                return true;

            }
        }

        float currY = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchY = currY;
                releasePull();
                mEvent = MotionEvent.ACTION_DOWN;
                break;

            case MotionEvent.ACTION_CANCEL:
                mIsTouchInRefreshing = false;
                // Cancel drops an armed release state back to INIT, so a cancelled gesture never
                // starts a refresh or load.
                if (mCurrentRefreshingState == RefreshingState.RELEASE_TO_REFRESH || mCurrentRefreshingState == RefreshingState.RELEASE_TO_LOAD) {
                    changeRefreshState(RefreshingState.INIT);
                }
                hidePullDownView();
                mLastTouchY = currY;
                break;

            case MotionEvent.ACTION_UP:
                mIsTouchInRefreshing = false;
                // Lifting past the threshold starts the work: REFRESHING calls onRefresh and
                // LOADING calls onLoad. hidePullDownView then scrolls to the resting offset for
                // the new state.
                if (mCurrentRefreshingState == RefreshingState.RELEASE_TO_REFRESH) {
                    changeRefreshState(RefreshingState.REFRESHING);
                } else if (mCurrentRefreshingState == RefreshingState.RELEASE_TO_LOAD) {
                    changeRefreshState(RefreshingState.LOADING);
                }
                hidePullDownView();
                mLastTouchY = currY;
                break;

            case MotionEvent.ACTION_MOVE:
                // No vertical change: the offset logic and relayout are skipped, but the event
                // still reaches super.
                if (currY == mLastTouchY) {
                    break;
                }

                // Pull-down is tried first. Pull-up is reached only when pull-down is not allowed,
                // for example after a pull-down was pushed back past 0 and cleared mCanPullDown,
                // or during LOADING.
                if (mPullDownDistanceY >= 0 && canPullDown() && mCanPullDown && mCurrentRefreshingState != RefreshingState.LOADING) {//下拉状态
                    //计算移动的距离
                    if (currY > mLastTouchY) {
                        if (mPullDownDistanceY == 0) {
                            mScale = 1.0f;
                        }
                        // Downward moves are divided by the previous mScale. On a 1000 pixel tall
                        // layout, offset 20 gives 14 × tan(0.0628) ≈ 0.88, clamped to 1; offset
                        // 100 gives 14 × tan(0.314) ≈ 4.55, so the next 10 pixel move adds only
                        // about 2.2.
                        mPullDownDistanceY += ((currY - mLastTouchY) / (mScale < 1.0f ? 1.0f : mScale));
                        mScale = (float) (14 * Math.tan(Math.PI / getMeasuredHeight() * mPullDownDistanceY));  //方向向下
                        if(mScale < 1.0f)
                            mScale = 1.0f;
                    } else {
                        // Pushing back moves the header at a fixed two thirds of the finger
                        // distance and resets the damping.
                        mScale = 1.0f;
                        mPullDownDistanceY += ((currY - mLastTouchY) / 1.5f);
                    }
                    // mCanPullDown is cleared here, so the pull-up branch takes the following
                    // moves of this gesture when canPullUp() allows it.
                    if (mPullDownDistanceY < 0) {  //向上滑动到了头
                        mPullDownDistanceY = 0;
                        //不拦截事件，将touch事件分发给 contentview
                        mContentView.dispatchTouchEvent(event);
                        mCanPullDown = false;
                        mCanPullUp = true;
                    }
                    // 下拉距离不超过自身高度
                    if (mPullDownDistanceY > this.getMeasuredHeight())
                        mPullDownDistanceY = this.getMeasuredHeight();
                    // Marks a finger-driven pull so autoRefreshing waits for it.
                    mIsTouchInRefreshing = true;
                    // Crossing mRefreshDistance arms or disarms the refresh. With a 100 pixel
                    // header, reaching 100 sets RELEASE_TO_REFRESH and dropping to 99 restores
                    // INIT, which also starts a snap-back through hidePullDownView.
                    if (mCurrentRefreshingState == RefreshingState.INIT && mPullDownDistanceY >= (mRefreshDistance)) {
                        changeRefreshState(RefreshingState.RELEASE_TO_REFRESH);
                    } else if (mCurrentRefreshingState == RefreshingState.RELEASE_TO_REFRESH && mPullDownDistanceY < (mRefreshDistance)) {
                        changeRefreshState(RefreshingState.INIT);
                        mScale = 1.0f;
                    }
                } else if (mPullUpDistanceY <= 0 && canPullUp() && mCanPullUp && mCurrentRefreshingState != RefreshingState.REFRESHING) { //上拉状态
                    //计算移动的距离
                    if (currY > mLastTouchY) {//方向向下
                        // Pushing the footer back moves it at two thirds of the finger distance,
                        // undamped.
                        mScaleForLoad = 1.0f;
                        mPullUpDistanceY += ((currY - mLastTouchY) / 1.5f);
                    } else {//方向向上
                        // A fresh pull-up starts with a divisor of 1.5. After each move the
                        // divisor is recomputed from the absolute offset as for pull-down, never
                        // below 1.
                        if (mPullUpDistanceY == 0) {
                            mScaleForLoad = 1.5f;
                        }
                        mPullUpDistanceY += ((currY - mLastTouchY) / (mScaleForLoad < 1.0f ? 1.5f : mScaleForLoad));
                        mScaleForLoad = (float) (14 * Math.tan(Math.PI / getMeasuredHeight() * Math.abs(mPullUpDistanceY)));
                        if(mScaleForLoad < 1.0f)
                            mScaleForLoad = 1.0f;
                    }

                    // Pushed back past 0: pull-up stops there and mCanPullUp is cleared, handing
                    // later moves back to pull-down.
                    if (mPullUpDistanceY > 0) {  //向下滑动到了头
                        mPullUpDistanceY = 0;
                        mCanPullDown = true;
                        mCanPullUp = false;
                    }
                    if (mPullUpDistanceY < -this.getMeasuredHeight())
                        mPullUpDistanceY = -this.getMeasuredHeight();
                    if (mCurrentRefreshingState == RefreshingState.LOADING) {
                        mIsTouchInRefreshing = true;
                    }
                    // Arms RELEASE_TO_LOAD once the footer is pulled its full height out, and
                    // drops back to INIT when it is pushed in again.
                    if (-mPullUpDistanceY <= mLoadMoreDistance && mCurrentRefreshingState == RefreshingState.RELEASE_TO_LOAD) {
                        changeRefreshState(RefreshingState.INIT);
                        mScale = 1.0f;
                    } else if (-mPullUpDistanceY >= mLoadMoreDistance && mCurrentRefreshingState == RefreshingState.INIT) {
                        changeRefreshState(RefreshingState.RELEASE_TO_LOAD);
                    }
                } else {  //其他情况下如在正在刷新和加载中滑动
                    // When neither branch applies, such as a pull-up attempt during REFRESHING,
                    // the offsets are left alone and both directions are re-enabled for the next
                    // move.
                    releasePull();
                }

                mLastTouchY = currY;
                // Past 8 pixels the gesture is no longer a tap. The event is turned into
                // ACTION_CANCEL before super dispatches it, so children drop their pressed state
                // and fire no click.
                if (mPullDownDistanceY > 8.0f || Math.abs(mPullUpDistanceY) > 8.0f) {  //如果滑动的距离很小就不会传递给下层事件
                    event.setAction(MotionEvent.ACTION_CANCEL); //确认已经不是点击事件，取消子view的点击
                }
                // A state change to INIT above may have started a snap-back; this ends it again at
                // once if both offsets are already 0.
                if (mIsHideHeadView || mIsSimulateRefreshing) {
                    chkIsHideOrIsSimul();
                }

                updateLayout();
                break;
        }
        super.dispatchTouchEvent(event);
        return true;
    }

    /**
     * Returns false only when both offsets are 0, after clearing both animation flags, dropping
     * their pending messages and re-enabling both directions. Returns true while either offset is
     * non-zero, meaning an animation still owns the layout.
     */
    private boolean chkIsHideOrIsSimul() {
        if (mPullDownDistanceY == 0 && mPullUpDistanceY == 0) {
            mIsHideHeadView = false;
            mIsSimulateRefreshing = false;
            mHandler.removeMessages(HIDE_PULL_DOWN_VIEW_MSG_WAHT);
            mHandler.removeMessages(SIMULATE_REFRESHING_MSG_WHAT);
            releasePull();

            return false;
        }

        return true;
    }

    /**
     * Called on each new gesture and whenever touches bypass the pull logic.
     */
    private void releasePull() {
        mCanPullDown = true;
        mCanPullUp = true;
    }

    /**
     * 改变刷新状态
     */
    private void changeRefreshState(RefreshingState state) {
        changeRefreshState(state, false);
    }

    /**
     * 改变刷新状态
     */
    private void changeRefreshState(RefreshingState state, boolean isAutoRefresh) {
        // Off the main thread the change is posted to mHandler, with the auto flag in arg1, and
        // applied later.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.obtainMessage(CHANGE_REFRESH_STATE_MSG_WHAT, isAutoRefresh ? 1 : 0, 0, state).sendToTarget();
            return;
        }
        // Repeating the current state does nothing, so listeners hear of each state once per
        // change.
        if (mCurrentRefreshingState == state) return;
        mCurrentRefreshingState = state;
        switch (state) {
            case REFRESHING:
                // An auto refresh skips onRefresh; only the state listener below learns of it.
                if (this.mOnRefreshingListener != null && !isAutoRefresh)
                    this.mOnRefreshingListener.onRefresh(this);
                break;
            case LOADING:
                // LOADING has no break. After onLoad it also runs hidePullDownView, which scrolls
                // the footer to its resting offset.
                if (this.mOnRefreshingListener != null)
                    this.mOnRefreshingListener.onLoad(this);
            // Entering INIT scrolls everything back to 0. States with no case here, such as the
            // four result states, only update mCurrentRefreshingState and notify the state
            // listener.
            case INIT:
                //撤消到正常状态
                hidePullDownView();
                break;
        }

        if (mRefreshStateChangeListener != null) {
            mRefreshStateChangeListener.OnRefreshing(state);
        }
    }

    /**
     * 刷新完毕请设置状态为RefreshingState.INIT
     */
    public void refreshComplete() {
        // Ending with INIT scrolls the header or footer back to 0 through changeRefreshState.
        refreshComplete(RefreshingState.INIT);
    }

    /**
     * 刷新完毕
     */
    public void refreshComplete(RefreshingState state) {
        refreshComplete(state, 0);
    }

    /**
     * 刷新完毕
     */
    public void refreshComplete(RefreshingState state, long delayTime) {
        // Called off the main thread or with a delay, the state is posted to mHandler, which calls
        // refreshComplete(state) again on the main thread.
        if (delayTime > 0 || Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(REFRESH_COMPLETE_MSG_WHAT, state), delayTime);
            return;
        }
        changeRefreshState(state);
    }

    /**
     * 以动画的形式自动刷新，并刷新那块会被隐藏
     */
    public void autoRefreshing() {
        // A finger pull or a running simulation postpones the auto refresh by 500 ms, and each
        // retry runs this check again.
        if (mIsTouchInRefreshing || mIsSimulateRefreshing) {
            mHandler.sendEmptyMessageDelayed(AUTO_REFRESHING_MSG_WHAT, 500);
            return;
        }
        // Drops any other queued retries so only this call goes on.
        mHandler.removeMessages(AUTO_REFRESHING_MSG_WHAT);

        // Already refreshing with the header fully shown, so there is nothing to animate.
        if (mCurrentRefreshingState == RefreshingState.REFRESHING && mPullDownDistanceY >= mRefreshDistance) //正在刷新
            return;

        mHandler.removeMessages(SIMULATE_REFRESHING_MSG_WHAT);
        mIsSimulateRefreshing = true;
        // The state is set with the auto flag before the simulation starts, so onRefresh is not
        // called.
        changeRefreshState(RefreshingState.REFRESHING, true);
        mHandler.sendEmptyMessage(SIMULATE_REFRESHING_MSG_WHAT);
    }

    /**
     * 更新view，纵向移动View。
     */
    private void updateLayout() {
        // Only requests a new layout; the offsets take effect in onLayout.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            if (mPullDownRootView != null) {
                // The header's bottom edge sits at the combined offset, so at 0 it lies fully
                // above the top edge. With a 100 pixel header, pull-down 60 and pull-up 0, it
                // spans -40 to 60. Each child is laid out in its own try block, so a failure in
                // one does not stop the others.
                mPullDownRootView.layout(0, (int) (mPullDownDistanceY + mPullUpDistanceY) - mPullDownRootView.getMeasuredHeight(),
                        mPullDownRootView.getMeasuredWidth(), (int) (mPullDownDistanceY + mPullUpDistanceY));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mContentView != null) {
                // The content starts at the combined offset; a pull-up offset of -80 lifts it 80
                // pixels.
                mContentView.layout(0, (int) (mPullDownDistanceY + mPullUpDistanceY), mContentView.getMeasuredWidth(),
                        (int) (mPullDownDistanceY + mPullUpDistanceY) + mContentView.getMeasuredHeight());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mPullUpRootView != null) {
                // The footer sits right under the content, so pulling up brings it into view by
                // the same amount.
                mPullUpRootView.layout(0, (int) (mPullDownDistanceY + mPullUpDistanceY) + mContentView.getMeasuredHeight(),
                        mPullUpRootView.getMeasuredWidth(),
                        (int) (mPullDownDistanceY + mPullUpDistanceY) + mContentView.getMeasuredHeight() + mPullUpRootView.getMeasuredHeight());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 隐藏pullDown刷新的组件
     */
    public void hidePullDownView(long delayTime) {
        LogPrint.debug(TAG, "--------------------------------------------");
        LogPrint.debug(TAG, "hidePullDownView");
        LogPrint.debug(TAG, "mIsHideHeadView:" + mIsHideHeadView);
        LogPrint.debug(TAG, "mIsTouchInRefreshing:" + mIsTouchInRefreshing);
        LogPrint.debug(TAG, "mPullDownDistanceY:" + mPullDownDistanceY);
        LogPrint.debug(TAG, "mPullUpDistanceY:" + mPullUpDistanceY);
        LogPrint.debug(TAG, "currentStatu:" + mCurrentRefreshingState.name());
        // Starts a single HIDE chain when any offset is non-zero and none is running; otherwise
        // chkIsHideOrIsSimul ends a finished animation.
        if (!(mIsHideHeadView) && (mPullDownDistanceY != 0 || mPullUpDistanceY != 0)) {
            mHandler.sendEmptyMessage(HIDE_PULL_DOWN_VIEW_MSG_WAHT);
            mIsHideHeadView = true;
            LogPrint.debug(TAG, "hidePullDownView sendEmptyMessageDelayed(HIDE_PULL_DOWN_VIEW_MSG_WAHT");
        } else {
            chkIsHideOrIsSimul();
        }
    }

    public void hidePullDownView() {
        hidePullDownView(0);
    }

    /**
     * 获取当前的默认显示对象(返回的是一个操作类)。
     * 可用此对象完成各种显示对象操作,如getWidth()获取屏幕宽度等，更详细内容自行查看API
     */
    public static Display getDefaultDisplay(Context context) {
        // Looks up the window service on every call.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    /**
     * 获取当前显示对象的宽度
     */
    protected static int getDisplayWidth(Context context) {
        return getDefaultDisplay(context).getWidth();
    }

    /**
     * 获取当前显示对象的高度
     */
    protected static int getDisplayHeight(Context context) {
        return getDefaultDisplay(context).getHeight();
    }

    /**
     * 下拉刷新，上拉加载监听
     */
    public interface OnRefreshingListener {
        /**
         * 刷新
         */
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        /**
         * 加载
         */
        void onLoad(PullToRefreshLayout pullToRefreshLayout);
    }

    /**
     * Told of each state change once it is applied, including auto refreshes that skip onRefresh.
     */
    public interface RefreshStateChangeListener {
        /**
         * 刷新正在发生
         */
        void OnRefreshing(RefreshingState refreshingState);
    }

    /**
     * The class's own code sets only INIT, the two release states, REFRESHING and LOADING. The
     * four result states can come only from refreshComplete, and they start no scroll in
     * changeRefreshState.
     */
    public enum RefreshingState {
        INIT,//初始状态
        RELEASE_TO_REFRESH,//释放刷新
        RELEASE_TO_LOAD,//释放加载
        REFRESHING,//刷新中
        LOADING,//加载中
        REFRESH_SUCCEED,//刷新成功
        REFRESH_FAIL,//刷新失败
        LOAD_SUCCEED,//加载成功
        LOAD_FAIL,//加载失败
    }
}

package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal strip of pages (its children, side by side, each as wide as it measures; a
 * match_parent child fills the view). {@link #setCurrentItem} scrolls a page into view, dragging
 * can be switched off, and the listener hears each index change.
 */
public class SlideView extends ViewGroup {

    public static class OnSlideListener {
        protected void onIndexChanged(int curIndex, int prevIndex) {
        }
    }

    protected Scroller scroller;
    protected int current;
    protected boolean canDrag = true;
    protected OnSlideListener listener;
    protected float lastX, downX;
    protected boolean dragging;
    protected int touchSlop;
    protected VelocityTracker velocityTracker;

    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCanDrag(boolean canDrag) {
        this.canDrag = canDrag;
    }

    public boolean isCanDrag() {
        return canDrag;
    }

    public void setListener(OnSlideListener listener) {
        this.listener = listener;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, 300);
    }

    public void setCurrentItem(int index, int duration) {
        int count = getChildCount();
        if(count == 0) {
            changeIndex(Math.max(0, index));
            return;
        }
        index = Math.max(0, Math.min(index, count - 1));
        int target = pageScrollX(index);
        if(!scroller.isFinished())
            scroller.abortAnimation();
        if(duration <= 0) {
            scrollTo(target, 0);
        } else {
            scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, duration);
        }
        invalidate();
        changeIndex(index);
    }

    protected void changeIndex(int index) {
        int prev = current;
        current = index;
        if(prev != index && listener != null)
            listener.onIndexChanged(index, prev);
    }

    protected int pageScrollX(int index) {
        if(index < 0 || index >= getChildCount())
            return 0;
        int max = Math.max(0, totalWidth() - getWidth());
        return Math.min(getChildAt(index).getLeft(), max);
    }

    protected int totalWidth() {
        int w = 0;
        for(int i = 0; i < getChildCount(); i++)
            if(getChildAt(i).getVisibility() != GONE)
                w += getChildAt(i).getMeasuredWidth();
        return w;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = 0;
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if(child.getVisibility() == GONE)
                continue;
            LayoutParams lp = child.getLayoutParams();
            int cw = lp != null && lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : lp != null && lp.width == LayoutParams.WRAP_CONTENT ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST)
                    : MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int ch = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(),
                    lp == null ? LayoutParams.MATCH_PARENT : lp.height);
            child.measure(cw, ch);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if(child.getVisibility() == GONE)
                continue;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        if(scroller.isFinished())
            scrollTo(pageScrollX(current), 0);
    }

    @Override
    public void computeScroll() {
        if(scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(!canDrag)
            return false;
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                if(Math.abs(ev.getX() - downX) > touchSlop)
                    dragging = true;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(!canDrag)
            return super.onTouchEvent(ev);
        if(velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(!scroller.isFinished())
                    scroller.abortAnimation();
                downX = lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE: {
                int dx = (int) (lastX - ev.getX());
                lastX = ev.getX();
                int max = Math.max(0, totalWidth() - getWidth());
                int x = Math.max(0, Math.min(max, getScrollX() + dx));
                scrollTo(x, 0);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                velocityTracker.computeCurrentVelocity(1000);
                float vx = velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                int target = current;
                if(vx < -600)
                    target = current + 1;
                else if(vx > 600)
                    target = current - 1;
                else
                    target = nearestPage();
                setCurrentItem(target);
                return true;
            }
            default:
                return true;
        }
    }

    protected int nearestPage() {
        int best = 0, bestDist = Integer.MAX_VALUE;
        for(int i = 0; i < getChildCount(); i++) {
            int d = Math.abs(pageScrollX(i) - getScrollX());
            if(d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }
}

/*
 * Shows a row of dots built from an adapter, with one separate indicator view laid over the
 * current dot and moved between dots as the index changes. setAdapter fills the dots row from the
 * adapter's getView and adds the indicator from getIndicatorView on top. onMeasure sizes the
 * indicator to the current dot, and onLayout places it over that dot unless an animation is
 * running. setIndex moves it, either with a 200 ms animation or at once, and then notifies the
 * listener. setAdapter must run before setIndex, because setIndex uses indicatorView.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.ValueAnimator;

public class IndicatorView extends RelativeLayout {
    protected LinearLayout dotsLinearLayout;
    protected View indicatorView;
    /**
     * The last animation started by setIndex, kept so a later move or layout pass can check
     * whether it is still running.
     */
    protected ValueAnimator animator;
    protected boolean animEnabled = true;
    protected Adapter adapter;
    protected OnIndexChangedListener onIndexChangedListener;
    /**
     * Index of the dot the indicator covers; setAdapter resets it to 0 and setIndex does not
     * range-check it.
     */
    protected int currentIndex;
    protected int itemCount;

    public IndicatorView(Context context) {
        super(context);
        initialize();
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        dotsLinearLayout = new LinearLayout(getContext());
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The dots row is centred in this view.
        rlp.addRule(CENTER_IN_PARENT, TRUE);
        dotsLinearLayout.setLayoutParams(rlp);
        dotsLinearLayout.setGravity(Gravity.CENTER);
        addView(dotsLinearLayout);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The indicator is measured to exactly the current dot's size, which needs the dots row
        // already measured by super.onMeasure; with no adapter set, or no dot at this index, it is
        // left unmeasured.
        if(indicatorView != null && dotsLinearLayout.getChildAt(currentIndex) != null) {
            View targetView = dotsLinearLayout.getChildAt(currentIndex);
            indicatorView.measure(
                    MeasureSpec.makeMeasureSpec(targetView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(targetView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(indicatorView != null && dotsLinearLayout.getChildAt(currentIndex) != null) {
            // While an animation runs, the frame listener in setIndex positions the indicator, so
            // this pass does not place it over the target dot.
            if(animator != null && animator.isRunning()) {
                indicatorView.layout(0, 0, 0, 0);
            }
            else {
                View targetView = dotsLinearLayout.getChildAt(currentIndex);
                // Dot bounds are relative to dotsLinearLayout, so left and right are shifted by
                // the row's left, and top and bottom by the row's top, to get this view's
                // coordinates.
                indicatorView.layout(
                        targetView.getLeft() + dotsLinearLayout.getLeft(),
                        targetView.getTop() + dotsLinearLayout.getTop(),
                        targetView.getRight() + dotsLinearLayout.getLeft(),
                        targetView.getBottom() + dotsLinearLayout.getTop());
            }
        }
    }

    public void setIndex(int index) {
        currentIndex = index;
        // index must name an existing dot: getChildAt returns null otherwise, and the next line
        // dereferences the result.
        View targetView = dotsLinearLayout.getChildAt(currentIndex);
        final int toLeft = targetView.getLeft() + dotsLinearLayout.getLeft();
        final int toTop = targetView.getTop() + dotsLinearLayout.getTop();
        if(animEnabled) {
            // end() jumps a running move to its final frame, so getLeft below reads the previous
            // target rather than a point part-way along.
            if(animator != null && animator.isRunning()) {
                animator.end();
            }
            final int fromLeft = indicatorView.getLeft();
            // When the indicator already sits at the target x, nothing is animated or laid out,
            // but the listener below is still notified.
            if(fromLeft != toLeft) {
                animator = ValueAnimator.ofFloat(0f, 1f).setDuration(200);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float dis = (float)valueAnimator.getAnimatedValue();
                        // Linear interpolation of x only: from 100 to 300 at animated value 0.5
                        // gives 100 + 200 × 0.5 = 200, while top stays at the target's top.
                        int x = (int)(fromLeft + ((toLeft - fromLeft) * dis));
                        indicatorView.layout(x, toTop,
                                x + targetView.getWidth(),
                                toTop + targetView.getHeight());
                    }
                });
                animator.start();
            }
        }
        else {
            if(animator != null && animator.isRunning()) {
                // cancel() stops a running move where it is, and the indicator is then placed
                // straight on the target.
                animator.cancel();
            }
            indicatorView.layout(toLeft, toTop,
                    toLeft + targetView.getWidth(),
                    toTop + targetView.getHeight());
        }
        if(onIndexChangedListener != null) {
            onIndexChangedListener.onChanged(this, currentIndex);
        }
    }

    public void setIndexWithoutAnimator(int index) {
        // The caller's setting is saved and restored, so only this one move skips the animation.
        boolean rawAnimEnabled = animEnabled;
        setAnimEnabled(false);
        setIndex(index);
        setAnimEnabled(rawAnimEnabled);
    }

    public int getIndex() {
        return currentIndex;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        itemCount = adapter.getCount();
        // Old dots and the old indicator are removed first, so a repeated call replaces them
        // rather than appending; each position gets a fresh dot view, with no view passed in to
        // convert.
        dotsLinearLayout.removeAllViews();
        removeView(indicatorView);
        for (int i = 0 ; i < itemCount ; i++) {
            dotsLinearLayout.addView(adapter.getView(i, null, dotsLinearLayout));
        }
        indicatorView = adapter.getIndicatorView();
        addView(indicatorView);
        // bringToFront keeps the indicator drawn above the dots row.
        indicatorView.bringToFront();
        currentIndex = 0;
    }

    public void setAnimEnabled(boolean animEnabled) {
        this.animEnabled = animEnabled;
    }

    public void setOnIndexChangedListener(OnIndexChangedListener l) {
        this.onIndexChangedListener = l;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public interface OnIndexChangedListener {
        void onChanged(IndicatorView indicator, int index);
    }

    /**
     * BaseAdapter whose getView supplies each dot and whose getIndicatorView supplies the single
     * marker laid over the current dot.
     */
    public static abstract class Adapter extends BaseAdapter {
        public abstract View getIndicatorView();
    }

}

/*
 * Shows a semi-transparent full-size overlay with a fade in or out, and tracks whether it is
 * showing so repeated show or hide calls do nothing. The constructor that takes a target inserts
 * the mask as the target's first child, and show() makes the target visible too. Taps on the mask
 * go to the caller's click listener if one is set. Otherwise they hide the mask when cancelling is
 * allowed.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * A dimming layer that fades in over the screen behind a menu or panel. Built with a target view,
 * it puts itself into the target (when that is a layout) and shows the target with it. When it
 * can be cancelled, a tap on the mask hides it. The listener hears show and hide.
 */
public class MaskView extends View {

    public interface MaskListener {
        void onShow();

        void onHide();

        void onShow(View v);

        void onHide(View v);
    }

    /**
     * Empty implementations of all four callbacks, for listeners that need only some of them.
     */
    public static class SimpleMaskListener implements MaskListener {
        @Override
        public void onShow() {
        }

        @Override
        public void onHide() {
        }

        @Override
        public void onShow(View v) {
        }

        @Override
        public void onHide(View v) {
        }
    }

    public static final int MASK_COLOR = 0x80000000;

    public View targetView;
    protected long durationMillis = 200;
    protected boolean canCancel;
    protected boolean showing;
    protected MaskListener maskListener;

    public MaskView(Context context) {
        super(context);
        initialize();
    }

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public MaskView(Context context, View targetView) {
        super(context);
        this.targetView = targetView;
        initialize();
        if(targetView instanceof ViewGroup)
            ((ViewGroup) targetView).addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected void initialize() {
        setBackgroundColor(MASK_COLOR);
        setVisibility(GONE);
        // Clickable, so the mask takes taps instead of passing them to views behind it.
        setClickable(true);
        // Set through super because setOnClickListener below is overridden to store the caller's
        // listener; that stored listener takes the place of the cancel behaviour.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null)
                    clickListener.onClick(v);
                else if(canCancel)
                    hide();
            }
        });
    }

    protected OnClickListener clickListener;

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    public void setCanCancel(boolean canCancel) {
        this.canCancel = canCancel;
    }

    public void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    public void setOnMaskListener(MaskListener listener) {
        this.maskListener = listener;
    }

    public boolean isShow() {
        return showing;
    }

    public void show() {
        if(showing)
            return;
        showing = true;
        // Only show() changes the target's visibility; hide() leaves the target as it is.
        if(targetView != null)
            targetView.setVisibility(VISIBLE);
        // Stops a running fade-out before fading in.
        clearAnimation();
        setVisibility(VISIBLE);
        AlphaAnimation an = new AlphaAnimation(0f, 1f);
        an.setDuration(durationMillis);
        startAnimation(an);
        if(maskListener != null) {
            // Both callback forms run, the second one receiving this mask.
            maskListener.onShow();
            maskListener.onShow(this);
        }
    }

    public void hide() {
        if(!showing)
            return;
        showing = false;
        clearAnimation();
        AlphaAnimation an = new AlphaAnimation(1f, 0f);
        an.setDuration(durationMillis);
        an.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // If show() was called before the fade-out finished, the mask stays visible.
                if(!showing)
                    setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(an);
        // With no duration, the mask is hidden at once instead of waiting for the animation to
        // end.
        if(durationMillis <= 0)
            setVisibility(GONE);
        if(maskListener != null) {
            maskListener.onHide();
            maskListener.onHide(this);
        }
    }
}

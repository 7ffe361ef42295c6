/* Stand-in for the viewbadger library (not served): a small text badge shown over the top-right
 * corner of a target view: inside the target when it is a layout, otherwise the target is wrapped
 * in a FrameLayout that takes its place. */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    protected View target;
    protected int badgeMarginH;
    protected int badgeMarginV;
    protected boolean shown;

    public BadgeView(Context context) {
        this(context, (View) null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BadgeView(Context context, View target) {
        super(context);
        init();
        if(target != null)
            applyTo(target);
    }

    protected void init() {
        int pad = (int) (5 * getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        setTextColor(Color.WHITE);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.RED);
        bg.setCornerRadius(pad * 2);
        setBackground(bg);
        badgeMarginH = badgeMarginV = pad;
        setVisibility(GONE);
    }

    protected void applyTo(View target) {
        this.target = target;
        ViewParent parent = target.getParent();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
        lp.setMargins(0, badgeMarginV, badgeMarginH, 0);
        // Unlike viewbadger, which wraps every target in a new FrameLayout, a layout target here
        // takes the badge directly; a non-FrameLayout layout adds it without lp, so no top-right
        // gravity or margins.
        if(target instanceof FrameLayout) {
            ((FrameLayout) target).addView(this, lp);
        } else if(target instanceof ViewGroup) {
            ((ViewGroup) target).addView(this);
        } else if(parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            int index = group.indexOfChild(target);
            ViewGroup.LayoutParams targetLp = target.getLayoutParams();
            group.removeView(target);
            FrameLayout container = new FrameLayout(getContext());
            group.addView(container, index, targetLp);
            container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            container.addView(this, lp);
        }
    }

    public View getTarget() {
        return target;
    }

    public void setBadgeMargin(int margin) {
        badgeMarginH = badgeMarginV = margin;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if(lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).setMargins(0, margin, margin, 0);
            setLayoutParams(lp);
        }
    }

    public void show() {
        shown = true;
        setVisibility(VISIBLE);
    }

    public void hide() {
        shown = false;
        setVisibility(GONE);
    }

    public boolean isShown() {
        // viewbadger returns just the shown flag; here the view must also be shown on screen.
        return shown && super.isShown();
    }
}

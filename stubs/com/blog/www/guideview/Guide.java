/* Stand-in for the guideview library (not served): shows a dimmed overlay over the activity
 * with the target view cut out as a rounded highlight and the components placed beside it; a tap
 * dismisses it when auto-dismiss is on. */
package com.blog.www.guideview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Guide {

    protected final GuideBuilder config;
    protected boolean shouldCheckLocInWindow = true;
    protected MaskLayout maskView;

    Guide(GuideBuilder config) {
        this.config = config;
    }

    public void setShouldCheckLocInWindow(boolean check) {
        this.shouldCheckLocInWindow = check;
    }

    public boolean isShowing() {
        return maskView != null && maskView.getParent() != null;
    }

    public void show(Activity activity) {
        if(activity == null || isShowing())
            return;
        ViewGroup content = (ViewGroup) activity.getWindow().getDecorView();
        maskView = new MaskLayout(activity);
        RectF target = targetRect(content);
        maskView.target = target;
        LayoutInflater inflater = LayoutInflater.from(activity);
        for(Component c : config.components) {
            View v = c.getView(inflater);
            if(v == null)
                continue;
            maskView.addView(v, place(c, v, target, content));
        }
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(config.autoDismiss)
                    dismiss();
            }
        });
        content.addView(maskView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if(config.listener != null)
            config.listener.onShown();
    }

    public void dismiss() {
        if(maskView == null)
            return;
        ViewGroup parent = (ViewGroup) maskView.getParent();
        if(parent != null)
            parent.removeView(maskView);
        maskView = null;
        if(config.listener != null)
            config.listener.onDismiss();
    }

    public void clear() {
        if(maskView != null && maskView.getParent() != null)
            ((ViewGroup) maskView.getParent()).removeView(maskView);
        maskView = null;
    }

    protected RectF targetRect(View content) {
        View t = config.targetView;
        if(t == null)
            return null;
        int[] loc = new int[2];
        int[] origin = new int[2];
        if(shouldCheckLocInWindow) {
            t.getLocationInWindow(loc);
            content.getLocationInWindow(origin);
        } else {
            t.getLocationOnScreen(loc);
            content.getLocationOnScreen(origin);
        }
        float p = config.highTargetPadding;
        float l = loc[0] - origin[0], top = loc[1] - origin[1];
        return new RectF(l - p, top - p, l + t.getWidth() + p, top + t.getHeight() + p);
    }

    protected FrameLayout.LayoutParams place(Component c, View v, RectF target, View content) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if(target == null)
            return lp;
        v.measure(View.MeasureSpec.makeMeasureSpec(content.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(content.getHeight(), View.MeasureSpec.AT_MOST));
        int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
        float x, y;
        switch(c.getAnchor()) {
            case Component.ANCHOR_LEFT:
                x = target.left - w;
                y = fit(c.getFitPosition(), target.top, target.bottom, h);
                break;
            case Component.ANCHOR_TOP:
                y = target.top - h;
                x = fit(c.getFitPosition(), target.left, target.right, w);
                break;
            case Component.ANCHOR_RIGHT:
                x = target.right;
                y = fit(c.getFitPosition(), target.top, target.bottom, h);
                break;
            case Component.ANCHOR_BOTTOM:
                y = target.bottom;
                x = fit(c.getFitPosition(), target.left, target.right, w);
                break;
            default:
                x = target.left;
                y = target.top;
                break;
        }
        Context ctx = v.getContext();
        float d = ctx.getResources().getDisplayMetrics().density;
        lp.leftMargin = Math.max(0, (int) (x + c.getXOffset() * d));
        lp.topMargin = Math.max(0, (int) (y + c.getYOffset() * d));
        return lp;
    }

    protected static float fit(int fit, float start, float end, int size) {
        if(fit == Component.FIT_END)
            return end - size;
        if(fit == Component.FIT_CENTER)
            return (start + end - size) / 2;
        return start;
    }

    protected class MaskLayout extends FrameLayout {
        RectF target;
        final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);

        MaskLayout(Context context) {
            super(context);
            setWillNotDraw(false);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            setClickable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.argb(config.alpha, 0, 0, 0));
            if(target != null && !config.overlayTarget)
                canvas.drawRoundRect(target, config.highTargetCorner, config.highTargetCorner, clear);
        }
    }
}

package com.quaviro.sled.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.EditText;

import com.quaviro.sled.R;
import com.quaviro.sled.util.Method;

import java.util.ArrayList;
import java.util.List;

/**
 * View helpers shared by the screens: finding views by type, common list and refresh styles,
 * listeners over a whole view tree, grouped-row backgrounds and the delete-row animation.
 */
public class ViewUtil {

    /** Row backgrounds of a grouped list: single, top, middle, bottom. */
    public static final int[] BG_RES = new int[] {
            R.drawable.chat_msg_app_item_single_selector,
            R.drawable.chat_msg_app_item_top_selector,
            R.drawable.chat_msg_app_item_middle_selector,
            R.drawable.chat_msg_app_item_bottom_selector
    };
    public static final int[] BG_RES3 = BG_RES;

    public static final int REFRESH_COLOR = 0xFF3B8BEF;

    /** The nearest ancestor of the given type, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T findParent(View view, Class<T> cls) {
        if(view == null)
            return null;
        ViewParent parent = view.getParent();
        while(parent != null) {
            if(cls.isInstance(parent))
                return (T) parent;
            parent = parent.getParent();
        }
        return null;
    }

    /** The view itself and all its descendants of the given type, in tree order. */
    public static <T> ArrayList<T> findViewsByType(View view, Class<T> cls) {
        ArrayList<T> result = new ArrayList<T>();
        collect(view, cls, result);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T> void collect(View view, Class<T> cls, List<T> out) {
        if(view == null)
            return;
        if(cls.isInstance(view))
            out.add((T) view);
        if(view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for(int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), cls, out);
        }
    }

    public static void initListViewStyle(AbsListView listView) {
        if(listView == null)
            return;
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public static void initSwipeRefreshLayoutStyle(SwipeRefreshLayout layout) {
        if(layout == null)
            return;
        layout.setColorSchemeColors(REFRESH_COLOR);
    }

    /** Inserts text at the cursor, replacing the selection. */
    public static void insertText(EditText editText, CharSequence text) {
        if(editText == null || text == null)
            return;
        Editable editable = editText.getText();
        int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
        int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
        if(editable == null) {
            editText.setText(text);
            editText.setSelection(editText.length());
            return;
        }
        editable.replace(start, end, text);
        int pos = Math.min(start + text.length(), editText.length());
        editText.setSelection(pos);
    }

    public static void setAllChildViewListener(View view, View.OnLongClickListener l, List<Integer> ignoreViewIds) {
        if(view == null || (ignoreViewIds != null && ignoreViewIds.contains(view.getId())))
            return;
        if(view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for(int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if(ignoreViewIds != null && ignoreViewIds.contains(child.getId()))
                    continue;
                child.setOnLongClickListener(l);
                setAllChildViewListener(child, l, ignoreViewIds);
            }
        }
    }

    public static void setAllChildViewOnClickListener(View view, View.OnClickListener l, List<Integer> ignoreViewIds) {
        if(view == null || (ignoreViewIds != null && ignoreViewIds.contains(view.getId())))
            return;
        if(view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for(int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if(ignoreViewIds != null && ignoreViewIds.contains(child.getId()))
                    continue;
                // a child with a click of its own (a name opening a card) keeps it
                if (!child.hasOnClickListeners())
                    child.setOnClickListener(l);
                setAllChildViewOnClickListener(child, l, ignoreViewIds);
            }
        }
    }

    /** Gives the visible children of a group the single/top/middle/bottom backgrounds. */
    public static void setItemStyle(ViewGroup group, int[] bgRes) {
        if(group == null)
            return;
        View[] views = new View[group.getChildCount()];
        for(int i = 0; i < views.length; i++)
            views[i] = group.getChildAt(i);
        setItemStyle(views, bgRes, true);
    }

    /**
     * @param skipGone true: GONE views are left out when working out first and last.
     */
    public static void setItemStyle(View[] views, int[] bgRes, boolean skipGone) {
        if(views == null || bgRes == null || bgRes.length < 4)
            return;
        List<View> list = new ArrayList<View>();
        for(View v : views)
            if(v != null && (!skipGone || v.getVisibility() != View.GONE))
                list.add(v);
        int n = list.size();
        for(int i = 0; i < n; i++) {
            int res = n == 1 ? bgRes[0] : i == 0 ? bgRes[1] : i == n - 1 ? bgRes[3] : bgRes[2];
            View v = list.get(i);
            int l = v.getPaddingLeft(), t = v.getPaddingTop(), r = v.getPaddingRight(), b = v.getPaddingBottom();
            v.setBackgroundResource(res);
            v.setPadding(l, t, r, b);
        }
    }

    /**
     * The listener fires once the view has been held down for the given time. Taps and the
     * view's own listeners keep working (the view is made clickable so it gets the whole touch).
     */
    public static void setLongClick(final View view, final long delayMillis, final View.OnLongClickListener l) {
        if(!view.isClickable())
            view.setClickable(true);
        final Handler handler = new Handler(Looper.getMainLooper());
        final boolean[] fired = new boolean[] { false };
        final Runnable fire = new Runnable() {
            @Override
            public void run() {
                fired[0] = true;
                if(l != null)
                    l.onLongClick(view);
            }
        };
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        handler.removeCallbacks(fire);
                        fired[0] = false;
                        handler.postDelayed(fire, delayMillis);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(event.getX() < 0 || event.getY() < 0 || event.getX() > v.getWidth() || event.getY() > v.getHeight())
                            handler.removeCallbacks(fire);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(fire);
                        // after the long click, the release ends the press without a click
                        if(fired[0]) {
                            fired[0] = false;
                            event.setAction(MotionEvent.ACTION_CANCEL);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /** Collapses a row to nothing, then runs the action and restores the row for reuse. */
    public static void deleteRow(final View view, final Method.Action onDeleted) {
        if(view == null) {
            if(onDeleted != null)
                onDeleted.invoke();
            return;
        }
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        final int originHeight = view.getHeight();
        final int originLpHeight = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
        if(lp == null || originHeight <= 0) {
            if(onDeleted != null)
                onDeleted.invoke();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(originHeight, 0);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                lp.height = originLpHeight;
                view.setLayoutParams(lp);
                if(onDeleted != null)
                    onDeleted.invoke();
            }
        });
        animator.start();
    }
}

/*
 * Infers whether a soft keyboard is shown from changes in this layout's bottom edge and reports
 * them through IOnKeyboardStateChangedListener. The first layout stores the bottom as the full
 * height and reports KEYBOARD_STATE_INIT, and later layouts raise that height to the largest
 * bottom seen. A bottom more than 200 px below it reports KEYBOARD_STATE_SHOW, and a return to
 * within 200 px after a show reports KEYBOARD_STATE_HIDE.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class KeyboardListenFrameLayout extends FrameLayout {
    private boolean mHasInit = false;
    private boolean mHasKeyboard = false;
    private int rawHeight;
    private int lastBottom = -1;
    private static final String TAG = KeyboardListenFrameLayout.class.getSimpleName();

    public static final byte KEYBOARD_STATE_INIT = -1;
    public static final byte KEYBOARD_STATE_HIDE = -2;
    public static final byte KEYBOARD_STATE_SHOW = -3;
    private IOnKeyboardStateChangedListener onKeyboardStateChangedListener;

    public interface IOnKeyboardStateChangedListener {
        void onKeyboardStateChanged(int state);
    }

    public KeyboardListenFrameLayout(Context context) {
        super(context);
    }

    public KeyboardListenFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardListenFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnKeyboardStateChangedListener(IOnKeyboardStateChangedListener onKeyboardStateChangedListener) {
        this.onKeyboardStateChangedListener = onKeyboardStateChangedListener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Layout passes that leave the bottom unchanged are skipped, so states are reported only
        // when the bottom moves.
        if(b == lastBottom) return;
        lastBottom = b;

        if(!mHasInit) {
            mHasInit = true;
            this.rawHeight = b;
            if(onKeyboardStateChangedListener != null)
                onKeyboardStateChangedListener.onKeyboardStateChanged(KEYBOARD_STATE_INIT);
        }
        else {
            rawHeight = rawHeight < b ? b : rawHeight;
        }

        // Example: a full height of 1920 and a bottom of 1100 differ by 820, so SHOW is reported;
        // a difference of exactly 200 reports neither state. SHOW is also reported again on each
        // later bottom change that stays more than 200 below.
        if(mHasInit && rawHeight > b && Math.abs(rawHeight - b) > 200) {
            mHasKeyboard = true;
            if(onKeyboardStateChangedListener != null)
                onKeyboardStateChangedListener.onKeyboardStateChanged(KEYBOARD_STATE_SHOW);
        }

        if(mHasInit && mHasKeyboard && Math.abs(rawHeight - b) < 200) {
            mHasKeyboard = false;
            if(onKeyboardStateChangedListener != null)
                onKeyboardStateChangedListener.onKeyboardStateChanged(KEYBOARD_STATE_HIDE);
        }
    }

    public int getRawHeight() {
        return rawHeight;
    }

    public boolean hasKeyboard() {
        return mHasKeyboard;
    }
}

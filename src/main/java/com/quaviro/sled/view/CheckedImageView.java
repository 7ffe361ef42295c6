/*
 * Keeps a checked flag and shows it through the drawable state, so a state-list drawable or
 * background can draw the checked look. setChecked is the one place the flag changes: it returns
 * when the value is unchanged, otherwise refreshes the drawable state, which calls
 * onCreateDrawableState to add state_checked, and then notifies the listener. toggle and
 * performClick both go through setChecked, so a tap flips the state before the normal click
 * handling runs.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * An image that can be checked: it shows its checked state through the drawable state
 * (state_checked) and tells a listener when the state changes. A tap toggles it.
 */
public class CheckedImageView extends ImageView implements Checkable {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckedImageView checkedImgeView, boolean isChecked);
    }

    protected static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    protected boolean checked;
    protected OnCheckedChangeListener onCheckedChangeListener;

    public CheckedImageView(Context context) {
        super(context);
    }

    public CheckedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Returning on an unchanged value means the listener only hears real changes, and a
        // setChecked call from inside the listener with the same value ends there.
        if(this.checked == checked)
            return;
        this.checked = checked;
        refreshDrawableState();
        if(onCheckedChangeListener != null)
            onCheckedChangeListener.onCheckedChanged(this, checked);
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        toggle();
        // Toggling first means an OnClickListener already sees the new state.
        return super.performClick();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so mergeDrawableStates has room to add state_checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if(checked)
            mergeDrawableStates(state, CHECKED_STATE_SET);
        return state;
    }
}

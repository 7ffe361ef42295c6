/*
 * Builds a rounded panel centred in the frame, holding a level bar in a fixed-height box above a
 * hint text. The recording, recordeCancel and recordeError methods each set the state field, the
 * bar's visibility and the hint, which getState and getHint expose; setWave resizes the bar while
 * recording. recordeBegin resets the bar and enters the recording state, so it comes first in each
 * recording.
 */
package com.quaviro.message.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The overlay shown while a voice message is recorded: a level bar that follows the microphone,
 * and a hint that changes when the finger slides up to cancel or when recording fails.
 */
public class ChatVoicePromptLayout extends FrameLayout {
    /**
     * getState returns one of these three values.
     */
    public static final int STATE_RECORDING = 0;
    public static final int STATE_CANCEL = 1;
    public static final int STATE_ERROR = 2;

    protected LinearLayout panel;
    protected View levelView;
    protected TextView hintView;
    protected int state = STATE_RECORDING;
    /**
     * Height of the box the bar sits in, and the bar's height at full level.
     */
    protected int maxLevelHeight;

    public ChatVoicePromptLayout(Context context) {
        super(context);
        init();
    }

    public ChatVoicePromptLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    protected void init() {
        maxLevelHeight = dp(60);
        panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(16), dp(16), dp(16), dp(16));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xb0000000);
        bg.setCornerRadius(dp(8));
        panel.setBackgroundDrawable(bg);

        FrameLayout levelBox = new FrameLayout(getContext());
        levelView = new View(getContext());
        levelView.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams levelLp = new FrameLayout.LayoutParams(dp(24), dp(4));
        // Bottom gravity anchors the bar so it grows upward as the level rises.
        levelLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        levelBox.addView(levelView, levelLp);
        panel.addView(levelBox, new LinearLayout.LayoutParams(dp(96), maxLevelHeight));

        hintView = new TextView(getContext());
        hintView.setTextColor(Color.WHITE);
        hintView.setGravity(Gravity.CENTER);
        hintView.setPadding(dp(6), dp(8), dp(6), dp(2));
        panel.addView(hintView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(150), LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        addView(panel, lp);
        setClickable(false);
    }

    public int getState() {
        return state;
    }

    public CharSequence getHint() {
        return hintView.getText();
    }

    public void recordeBegin() {
        // Shrinks the bar to its minimum so a previous recording's level is not shown.
        setWave(0);
        recording();
    }

    /** Recording, finger on the button. */
    public void recording() {
        state = STATE_RECORDING;
        levelView.setVisibility(View.VISIBLE);
        // Clears the cancel background that recordeCancel may have set.
        hintView.setBackgroundColor(Color.TRANSPARENT);
        hintView.setText("Slide up to cancel");
    }

    /** The finger left the button: releasing now cancels. */
    public void recordeCancel() {
        state = STATE_CANCEL;
        // INVISIBLE rather than GONE keeps the box's space, so the panel does not change size
        // between states.
        levelView.setVisibility(View.INVISIBLE);
        hintView.setBackgroundColor(0xffc0392b);
        hintView.setText("Release to cancel");
    }

    public void recordeError(String error) {
        state = STATE_ERROR;
        levelView.setVisibility(View.INVISIBLE);
        hintView.setBackgroundColor(Color.TRANSPARENT);
        // The caller's text is shown as given.
        hintView.setText(error);
    }

    /** Microphone level from 0 to 1. */
    public void setWave(float size) {
        // Out-of-range input is clamped: 1.5 becomes 1 and a negative value 0.
        float level = Math.max(0f, Math.min(1f, size));
        android.view.ViewGroup.LayoutParams lp = levelView.getLayoutParams();
        // Never below 4dp, so a silent microphone still shows a bar; at density 2 maxLevelHeight
        // is 120px and level 0.5 gives 60px.
        lp.height = Math.max(dp(4), (int) (maxLevelHeight * level));
        levelView.setLayoutParams(lp);
    }
}

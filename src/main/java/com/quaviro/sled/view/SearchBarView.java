/*
 * Builds a search row in code: a rounded grey box holding a single-line EditText and a "×" clear
 * button. A TextWatcher on the text box shows the clear button only while there is text. Tapping
 * the clear button empties the text, and that same watcher then hides the button again. Text,
 * hint, watcher and focus calls are passed on to the inner EditText. Subclasses that override
 * initialize must call super first, because textboxView and clearView are created there.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A search box row: the text box and a clear button shown while there is text. Text calls go to
 * the text box.
 */
public class SearchBarView extends LinearLayout {

    protected EditText textboxView;
    protected TextView clearView;

    public SearchBarView(Context context) {
        super(context);
        initialize();
    }

    public SearchBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Converts dp to px through the display metrics, truncating toward zero; at density 1.5, dp(7)
     * gives 10.
     */
    protected int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    protected void initialize() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(10), dp(7), dp(10), dp(7));
        LinearLayout box = new LinearLayout(getContext());
        box.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFF0F0F0);
        bg.setCornerRadius(dp(4));
        box.setBackground(bg);
        box.setPadding(dp(8), 0, dp(8), 0);
        // Zero width with weight 1 lets the grey box fill the row's width, while its height stays
        // fixed at 32 dp.
        addView(box, new LayoutParams(0, dp(32), 1));

        textboxView = new EditText(getContext());
        textboxView.setSingleLine(true);
        textboxView.setBackgroundColor(Color.TRANSPARENT);
        textboxView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textboxView.setPadding(0, 0, 0, 0);
        // The text box takes every bit of width in the box that the clear button does not use.
        box.addView(textboxView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        clearView = new TextView(getContext());
        clearView.setText("\u00D7");
        clearView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        clearView.setPadding(dp(6), 0, dp(6), 0);
        // The button starts hidden because the box starts empty.
        clearView.setVisibility(GONE);
        clearView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires afterTextChanged, which hides this button.
                textboxView.setText("");
            }
        });
        box.addView(clearView);

        textboxView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs both for typing and for setText, so the button always matches the
                // current content.
                clearView.setVisibility(TextUtils.isEmpty(s) ? GONE : VISIBLE);
            }
        });
    }

    public EditText getTextboxView() {
        return textboxView;
    }

    public Editable getText() {
        return textboxView.getText();
    }

    public void setText(String text) {
        textboxView.setText(text);
        // Moves the cursor to the end of the new text; this step is skipped when text is null.
        if(text != null)
            textboxView.setSelection(textboxView.length());
    }

    public void setHint(String hint) {
        textboxView.setHint(hint);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        textboxView.addTextChangedListener(watcher);
    }

    /** The box has no voice button; kept for callers that hide it. */
    public SearchBarView setVoiceVisible(boolean visible) {
        // The visible argument is ignored; returning this keeps chained calls working.
        return this;
    }

    /** The box has no scan button; kept for callers that hide it. */
    public SearchBarView setScanVisible(boolean visible) {
        return this;
    }

    @Override
    public boolean requestFocus(int direction, android.graphics.Rect previouslyFocusedRect) {
        // Focus requests on the row are sent to the EditText itself, not the layout around it.
        return textboxView.requestFocus(direction, previouslyFocusedRect);
    }
}

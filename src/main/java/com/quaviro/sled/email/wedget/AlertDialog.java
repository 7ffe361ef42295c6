/*
 * Builds a plain confirmation dialog in code, with no layout resource. builder() creates the views
 * and the Dialog once, the chained setters fill in the title, the message and the buttons, and
 * show() displays it. Every setter and show() works on the views that builder() made, so builder()
 * must run first. A tap on any button runs its listener and then dismisses the dialog. The divider
 * between the two buttons shows only while both buttons are visible.
 */
package com.quaviro.sled.email.wedget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Confirmation dialog of the mail module: optional title, a message and up to two buttons
 * (negative on the left, positive on the right). Built with new AlertDialog(ctx).builder().
 */
public class AlertDialog {
    /**
     * These fields are set by builder() and stay null until it has run.
     */
    protected Context context;
    protected Dialog dialog;
    protected TextView titleView;
    protected TextView msgView;
    protected TextView negativeButton;
    protected TextView positiveButton;
    protected View buttonDivider;

    public AlertDialog(Context context) {
        this.context = context;
    }

    protected int dp(float v) {
        // Converts density-independent pixels to pixels for this screen and truncates the result;
        // at density 2.0, dp(8) gives 16, and at density 1.5, dp(0.5) gives 0.75, which truncates
        // to 0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, context.getResources().getDisplayMetrics());
    }

    public AlertDialog builder() {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        // The rounded white card is drawn by root itself; the window background is cleared further
        // down so that the corners show.
        bg.setCornerRadius(dp(8));
        root.setBackground(bg);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(0xFF333333);
        titleView.setPadding(dp(16), dp(16), dp(16), 0);
        // The title stays hidden until setTitle gets non-empty text, so a dialog without a title
        // has no empty gap above the message.
        titleView.setVisibility(View.GONE);
        root.addView(titleView);

        msgView = new TextView(context);
        msgView.setGravity(Gravity.CENTER);
        msgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        msgView.setTextColor(0xFF333333);
        msgView.setPadding(dp(16), dp(20), dp(16), dp(20));
        root.addView(msgView);

        View line = new View(context);
        line.setBackgroundColor(0xFFE5E5E5);
        // A 1-pixel line separates the message from the buttons.
        root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        negativeButton = createButton();
        positiveButton = createButton();
        buttonDivider = new View(context);
        buttonDivider.setBackgroundColor(0xFFE5E5E5);
        // Width 0 with weight 1 makes the two buttons split the row equally around the 1-pixel
        // divider; a GONE button gives its share to the other button.
        buttons.addView(negativeButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        buttons.addView(buttonDivider, new LinearLayout.LayoutParams(1, dp(48)));
        buttons.addView(positiveButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        // All buttons start hidden. bindButton shows the ones that get set, and show() adds a
        // default one if none was set.
        negativeButton.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        buttonDivider.setVisibility(View.GONE);
        root.addView(buttons);

        dialog = new Dialog(context);
        // Must come before setContentView, since Android only accepts window features before
        // content is added.
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        // The card is 80% of the screen width, truncated, so a 1080-pixel-wide screen gives 864
        // pixels; the height follows the content.
        dialog.setContentView(root, new ViewGroup.LayoutParams(
                (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT));
        if (dialog.getWindow() != null) {
            // A transparent window background lets the rounded corners of root show instead of the
            // theme's dialog background.
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
        }
        return this;
    }

    protected TextView createButton() {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(0xFF3A7BD5);
        return tv;
    }

    public AlertDialog setTitle(String title) {
        titleView.setText(title);
        // Null or empty text hides the title again.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public AlertDialog setMsg(String msg) {
        msgView.setText(msg);
        return this;
    }

    public AlertDialog setCancelable(boolean cancel) {
        // False keeps the back key and outside touches from closing the dialog, so only a button
        // or dismiss() closes it.
        dialog.setCancelable(cancel);
        return this;
    }

    /**
     * Right button; the dialog closes after listener ran.
     */
    public AlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        bindButton(positiveButton, text, listener);
        return this;
    }

    /**
     * Left button; the dialog closes after listener ran.
     */
    public AlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        bindButton(negativeButton, text, listener);
        return this;
    }

    /**
     * Both button setters share this method, so calling one again replaces its text and listener.
     * A null listener means a tap only closes the dialog.
     */
    protected void bindButton(TextView button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClick(v);
                // Runs after the listener, so the listener still sees the dialog showing;
                // dismiss() does nothing if the listener has already closed it.
                dismiss();
            }
        });
        // Recomputed on every bind, so with only one button set the divider stays hidden.
        buttonDivider.setVisibility(negativeButton.getVisibility() == View.VISIBLE
                && positiveButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    public void show() {
        // With no button bound, a positive button with the fixed label and a null listener is
        // added, so the dialog always has a button that closes it.
        if (negativeButton.getVisibility() != View.VISIBLE && positiveButton.getVisibility() != View.VISIBLE) {
            setPositiveButton("确定", null);
        }
        dialog.show();
    }

    public void dismiss() {
        // The guard covers calls before builder() and calls on a dialog that is already closed, so
        // button taps and outside callers can both use it.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}

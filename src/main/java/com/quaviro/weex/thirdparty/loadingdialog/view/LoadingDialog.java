/*
 * Builds a dialog in code: a rounded dark box holding a spinner above a text. show brings back the
 * spinner and the loading text. loadSuccess and loadFailed hide the spinner, show their text and
 * schedule close on a main-looper handler after 1500 ms, or 800 ms at SPEED_TWO. close cancels any
 * scheduled close and dismisses the dialog if it is showing. The setters return this for chaining;
 * the text and speed setters take effect at the next show or finish.
 */
package com.quaviro.weex.thirdparty.loadingdialog.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal box with a spinner and a text. loadSuccess / loadFailed replace the spinner by the
 * success or failure text and close the box after a short delay (shorter at SPEED_TWO).
 */
public class LoadingDialog {
    public enum Speed {
        SPEED_ONE, SPEED_TWO
    }

    private final Dialog dialog;
    private final ProgressBar progressBar;
    private final TextView textView;
    /**
     * Bound to the main looper, so the delayed close always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String loadingText = "加载中...";
    private String successText = "成功";
    private String failedText = "失败";
    private boolean interceptBack;
    private Speed speed = Speed.SPEED_ONE;

    public LoadingDialog(Context context) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        // 16 dp in pixels: at density 2.0 this gives 32 px of padding and a 16 px corner radius.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        // ARGB colour: black at about 80 % opacity.
        bg.setColor(0xCC000000);
        bg.setCornerRadius(pad / 2f);
        box.setBackground(bg);
        progressBar = new ProgressBar(context);
        box.addView(progressBar);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        box.addView(textView);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // While intercepting, the back key is consumed so the dialog stays open; every
                // other key passes through.
                return interceptBack && keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    public LoadingDialog setInterceptBack(boolean interceptBack) {
        this.interceptBack = interceptBack;
        // Also makes the dialog not cancelable, so back cannot cancel it while intercepting is on.
        dialog.setCancelable(!interceptBack);
        return this;
    }

    public LoadingDialog setLoadingText(String text) {
        loadingText = text;
        return this;
    }

    public LoadingDialog setSuccessText(String text) {
        successText = text;
        return this;
    }

    public LoadingDialog setFailedText(String text) {
        failedText = text;
        return this;
    }

    public LoadingDialog setLoadSpeed(Speed speed) {
        this.speed = speed;
        return this;
    }

    public void show() {
        // Brings back the spinner that an earlier finish hid, so the same instance can be shown
        // again.
        progressBar.setVisibility(View.VISIBLE);
        textView.setText(loadingText);
        dialog.show();
    }

    public void loadSuccess() {
        finish(successText);
    }

    public void loadFailed() {
        finish(failedText);
    }

    private void finish(String text) {
        progressBar.setVisibility(View.GONE);
        textView.setText(text);
        // Each call queues another delayed close; the first one to run dismisses the dialog and
        // removes the rest through close.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                close();
            }
        }, speed == Speed.SPEED_TWO ? 800 : 1500);
    }

    public void close() {
        // Dropping pending callbacks keeps a timer left from an earlier finish from closing a
        // later show.
        handler.removeCallbacksAndMessages(null);
        if (dialog.isShowing())
            dialog.dismiss();
    }
}

package com.quaviro.sled.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;

/**
 * A plain loading screen shown on a cold start while the main process is still initialising
 * (the application starts it when the welcome screen is on top). It runs in its own
 * ":appStarting" process and closes itself once the application removed its "startWaitTemp"
 * marker file, or after a time limit.
 */
public class StartLoadingActivity extends Activity {
    protected static final long CHECK_INTERVAL = 100;
    protected static final long MAX_WAIT = 30 * 1000;

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected long startTime;

    protected final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) return;
            if (!isStartWaiting() || System.currentTimeMillis() - startTime > MAX_WAIT) {
                finish();
                overridePendingTransition(0, 0);
                return;
            }
            handler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        root.addView(progressBar, lp);
        setContentView(root);
        handler.post(checkRunnable);
    }

    /** True while the main process has not finished its start-up (the marker file exists). */
    protected boolean isStartWaiting() {
        return new File(getFilesDir(), "startWaitTemp").exists();
    }

    @Override
    public void onBackPressed() {
        // Start-up cannot be cancelled from here.
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(checkRunnable);
        super.onDestroy();
    }
}

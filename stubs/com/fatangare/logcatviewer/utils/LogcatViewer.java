/* Stand-in for the logcat-viewer debug library (not served): shows this process's recent log
 * lines in a dialog; attachViewForEggshell opens it after five quick taps on a view. */
package com.fatangare.logcatviewer.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class LogcatViewer {
    private static final int EGG_TAPS = 5;
    private static final long EGG_WINDOW_MS = 2000;

    public static void showLogcatLoggerView(final Context context) {
        if (context == null)
            return;
        final TextView textView = new TextView(context);
        textView.setTextIsSelectable(true);
        textView.setText("...");
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(textView);
        new AlertDialog.Builder(context).setTitle("Logcat").setView(scrollView)
                .setPositiveButton(android.R.string.ok, null).show();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String text = readLog();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        textView.setText(text);
                    }
                });
            }
        }).start();
    }

    static String readLog() {
        StringBuilder sb = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "500",
                    "--pid=" + android.os.Process.myPid()});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null)
                    sb.append(line).append('\n');
            } finally {
                reader.close();
            }
        } catch (Throwable e) {
            sb.append(e.toString());
        }
        return sb.toString();
    }

    public static void attachViewForEggshell(final View view) {
        if (view == null)
            return;
        view.setOnClickListener(new View.OnClickListener() {
            int taps;
            long first;

            @Override
            public void onClick(View v) {
                long now = SystemClock.uptimeMillis();
                if (taps == 0 || now - first > EGG_WINDOW_MS) {
                    first = now;
                    taps = 0;
                }
                if (++taps >= EGG_TAPS) {
                    taps = 0;
                    showLogcatLoggerView(v.getContext());
                }
            }
        });
    }
}

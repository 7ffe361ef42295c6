/*
 * Builds in code a black page with four stacked layers: the photo, a centred progress bar with a
 * speed line, a full-size error message and a bottom "view original" button. The owner drives it.
 * beginDownload resets and shows the progress layer, the progress bar and setSpeed update it, and
 * then endDownload marks success or showError replaces the progress with a message. The photo and
 * the original button start invisible and nothing here shows them, so the owner does that through
 * the getters.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaviro.sled.photoview.PhotoView;

/**
 * One page of the image browser: the zoomable photo, a download progress bar with speed while
 * loading, an error area (tap to retry) and a "view original" button.
 */
public class BaseImageView extends FrameLayout {

    protected PhotoView photoView;
    protected LinearLayout progressLayout;
    protected ProgressBar progressBar;
    protected TextView speedView;
    protected LinearLayout errorLayout;
    protected TextView errorView;
    protected TextView originView;
    protected boolean loadSuccess;

    public BaseImageView(Context context) {
        super(context);
        initialize();
    }

    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        Context context = getContext();
        // Sizes are dp times density; e.g. at density 3 the 160dp bar is 480 pixels wide.
        float d = getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.BLACK);
        photoView = new PhotoView(context);
        photoView.setVisibility(INVISIBLE);
        addView(photoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressLayout = new LinearLayout(context);
        progressLayout.setOrientation(LinearLayout.VERTICAL);
        progressLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressLayout.addView(progressBar, new LinearLayout.LayoutParams((int) (160 * d), LinearLayout.LayoutParams.WRAP_CONTENT));
        speedView = new TextView(context);
        speedView.setTextColor(Color.WHITE);
        progressLayout.addView(speedView);
        progressLayout.setVisibility(GONE);
        addView(progressLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        errorLayout = new LinearLayout(context);
        errorLayout.setGravity(Gravity.CENTER);
        errorView = new TextView(context);
        errorView.setTextColor(Color.WHITE);
        errorView.setGravity(Gravity.CENTER);
        errorLayout.addView(errorView);
        errorLayout.setVisibility(GONE);
        // The error layer fills the page, so a tap listener the owner sets through getErrorLayout
        // covers the whole page.
        addView(errorLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        originView = new TextView(context);
        originView.setTextColor(Color.WHITE);
        originView.setPadding((int) (12 * d), (int) (6 * d), (int) (12 * d), (int) (6 * d));
        originView.setBackgroundColor(0x66000000);
        originView.setVisibility(INVISIBLE);
        LayoutParams olp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        olp.bottomMargin = (int) (24 * d);
        addView(originView, olp);
    }

    public PhotoView getPhotoView() {
        return photoView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public TextView getOriginView() {
        return originView;
    }

    public View getErrorLayout() {
        return errorLayout;
    }

    public void beginDownload() {
        // Clears any old error and resets the bar and the speed text before showing progress, so a
        // retry starts clean.
        hideError();
        progressBar.setProgress(0);
        speedView.setText("");
        progressLayout.setVisibility(VISIBLE);
    }

    public void endDownload() {
        progressLayout.setVisibility(GONE);
        // Finishing hides the progress and marks success; it does not make the photo visible.
        setLoadSuccess(true);
    }

    /** @param bytesPerSecond shown as KB/s or MB/s */
    public void setSpeed(long bytesPerSecond) {
        String text;
        // Speeds of 1 MiB/s and up show one decimal in MB/s with a dot. Lower speeds show KB/s by
        // integer division. E.g. 1,572,864 gives "1.5 MB/s", 512,000 gives "500 KB/s" and 1,000
        // gives "0 KB/s".
        if(bytesPerSecond >= 1024 * 1024)
            text = String.format(java.util.Locale.US, "%.1f MB/s", bytesPerSecond / 1024f / 1024f);
        else
            text = (bytesPerSecond / 1024) + " KB/s";
        speedView.setText(text);
    }

    public void setLoadSuccess(boolean success) {
        loadSuccess = success;
        // Marking failure hides the progress; marking success leaves the layers as they are.
        if(!success)
            progressLayout.setVisibility(GONE);
    }

    public boolean isLoadSuccess() {
        return loadSuccess;
    }

    public void showError(String message) {
        // Shows the message in place of the progress; loadSuccess is left as it was.
        progressLayout.setVisibility(GONE);
        errorView.setText(message);
        errorLayout.setVisibility(VISIBLE);
    }

    public void hideError() {
        errorLayout.setVisibility(GONE);
    }
}

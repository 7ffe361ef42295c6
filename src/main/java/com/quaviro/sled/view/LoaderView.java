/*
 * Builds one horizontal row holding a spinner, a loading label, a message text and a retry text,
 * and shows only those that fit the current status. setStatus is the single place that switches
 * visibility. It hides everything, then shows the spinner and label for LOADING, the message for
 * EMPTY and END, or the retry text for RELOAD. NORMAL and COMPLETE leave just the padded empty
 * row.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaviro.sled.R;

/**
 * A status area for lists and pages: a spinner while loading, a message when empty or at the end,
 * and a tappable retry text ({@link #reloadView}) after a failure. As a list footer, NORMAL means
 * more can be loaded and COMPLETE that loading is done with nothing to show.
 */
public class LoaderView extends FrameLayout {

    public enum Status {
        NORMAL, LOADING, COMPLETE, EMPTY, END, RELOAD
    }

    protected Status status = Status.NORMAL;
    protected LinearLayout containerLayout;
    protected ProgressBar progressBar;
    protected TextView loadingTextView;
    protected TextView messageView;
    /**
     * Public so callers can attach a click listener that retries.
     */
    public TextView reloadView;

    public LoaderView(Context context) {
        super(context);
        initialize();
    }

    public LoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        Context context = getContext();
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        containerLayout = new LinearLayout(context);
        containerLayout.setId(R.id.container_layout);
        containerLayout.setOrientation(LinearLayout.HORIZONTAL);
        containerLayout.setGravity(Gravity.CENTER);
        containerLayout.setPadding(pad, pad, pad, pad);
        addView(containerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        progressBar = new ProgressBar(context);
        progressBar.setId(R.id.loading_view);
        progressBar.setIndeterminate(true);
        // The spinner is 24 dp square (twice the 12 dp padding), with a 6 dp gap before the label.
        int size = pad * 2;
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(size, size);
        plp.rightMargin = pad / 2;
        containerLayout.addView(progressBar, plp);

        loadingTextView = new TextView(context);
        loadingTextView.setText(context.getString(R.string.loading));
        containerLayout.addView(loadingTextView);

        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        containerLayout.addView(messageView);

        reloadView = new TextView(context);
        reloadView.setGravity(Gravity.CENTER);
        reloadView.setText(context.getString(R.string.load_failed_please_click_retry));
        containerLayout.addView(reloadView);

        // Applies the visibility rules, so a new view starts with nothing visible but its padding.
        setStatus(Status.NORMAL);
    }

    /** Moves the content down, e.g. to centre the empty message on a first page. */
    public void setTopPadding(int top) {
        // Only the top padding changes; the other sides keep their values.
        setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        setStatus(status, null);
    }

    /** @param content the text for EMPTY, END or RELOAD; null keeps the default text. */
    public void setStatus(Status status, String content) {
        // A null status is treated as NORMAL.
        this.status = status == null ? Status.NORMAL : status;
        boolean loading = this.status == Status.LOADING;
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        loadingTextView.setVisibility(loading ? View.VISIBLE : View.GONE);
        // Everything is hidden first, so only the branch below decides what shows.
        messageView.setVisibility(View.GONE);
        reloadView.setVisibility(View.GONE);
        switch(this.status) {
            case EMPTY:
                // Custom text replaces the default; with null, the default resource string is set
                // again on each call.
                messageView.setText(content != null ? content : getContext().getString(R.string.no_related_content));
                messageView.setVisibility(View.VISIBLE);
                break;
            case END:
                messageView.setText(content != null ? content : getContext().getString(R.string.have_no_more_msg));
                messageView.setVisibility(View.VISIBLE);
                break;
            case RELOAD:
                // Unlike EMPTY and END, a null content here leaves whatever text the retry view
                // last had. That is the default text only if no custom text was set before.
                if(content != null)
                    reloadView.setText(content);
                reloadView.setVisibility(View.VISIBLE);
                break;
            // NORMAL, LOADING and COMPLETE need nothing more.
            default:
                break;
        }
    }
}

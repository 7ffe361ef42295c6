/*
 * Builds a card entirely in code: a horizontal row with a 44 dp icon and, to its right, a column
 * with a one-line title over a second line. The constructor flag chooses whether the second line
 * is a plain TextView capped at two lines or a BlogTextView capped at four. setTitle and
 * setContent hide their line when given empty text, so callers can pass null to drop it.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A card inside a blog: an icon on the left, a title and a second line (link, file, action, or
 * the forwarded original blog, whose text is a {@link BlogTextView}).
 */
public class BlogResourceItemView extends LinearLayout {

    protected ImageView iconView;
    protected TextView titleView;
    protected TextView contentView;
    protected LinearLayout textLayout;

    public BlogResourceItemView(Context context) {
        super(context);
        initialize(false);
    }

    public BlogResourceItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(false);
    }

    /** @param blogText true: the second line is a BlogTextView (forwarded blog). */
    public BlogResourceItemView(Context context, boolean blogText) {
        super(context);
        initialize(blogText);
    }

    /**
     * Converts dp to whole pixels; at density 3, dp(8) gives 24.
     */
    protected int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    protected void initialize(boolean blogText) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xFFF5F5F5);
        setPadding(dp(8), dp(8), dp(8), dp(8));
        iconView = new ImageView(getContext());
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams ilp = new LayoutParams(dp(44), dp(44));
        ilp.rightMargin = dp(8);
        addView(iconView, ilp);
        textLayout = new LinearLayout(getContext());
        textLayout.setOrientation(VERTICAL);
        titleView = new TextView(getContext());
        titleView.setTextColor(0xFF333333);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        textLayout.addView(titleView);
        // The kind of second line is fixed when the card is built. Callers that cast
        // getContentView to BlogTextView depend on having passed true.
        contentView = blogText ? new BlogTextView(getContext()) : new TextView(getContext());
        contentView.setTextColor(0xFF666666);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        contentView.setMaxLines(blogText ? 4 : 2);
        contentView.setEllipsize(TextUtils.TruncateAt.END);
        textLayout.addView(contentView);
        // Width 0 with weight 1 makes the text column take whatever width the icon leaves, so long
        // titles ellipsize instead of pushing past the card.
        addView(textLayout, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public ImageView getIconView() {
        return iconView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getContentView() {
        return contentView;
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
        // Null or empty text sets the line to GONE, so it takes no space.
        titleView.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
    }

    public void setContent(CharSequence content) {
        contentView.setText(content);
        contentView.setVisibility(TextUtils.isEmpty(content) ? GONE : VISIBLE);
    }
}

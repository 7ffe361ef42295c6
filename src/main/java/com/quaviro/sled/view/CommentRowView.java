/*
 * Builds a blog comment row entirely in code: a horizontal row holds the photo and a body column,
 * and a thin separator line sits under that row. The body column holds the name and time header,
 * the text, the fold toggle, the reply and delete actions, and a hidden extra container.
 * Subclasses call bindCommon to fill a row for one comment, which resets the fold state and then
 * calls applyFold. applyFold caps the text from openContentView and expanded, and on the next
 * pre-draw counts the text's lines to decide whether the toggle shows and which label it carries.
 * Tapping the toggle flips expanded, refolds the text and reports the new state through onExpand.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.R;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * The common part of blog comment and reply rows: photo, name, time, the text (folded after
 * {@link #MAX_LINES} lines unless opened), and reply / delete actions.
 */
public abstract class CommentRowView extends LinearLayout {

    /**
     * applyFold also compares the full line count with this value: a text of 7 or more lines gets
     * the toggle, and a text of 6 or fewer never does.
     */
    public static final int MAX_LINES = 6;

    protected ImageView photoView;
    protected TextView nameView;
    protected TextView timeView;
    protected BlogTextView contentView;
    protected TextView expandView;
    protected TextView replyView;
    protected TextView deleteView;
    protected LinearLayout extraLayout;
    protected View separatorLine;
    /**
     * Set by setOpenContentView; while true the text is never capped and the toggle stays hidden,
     * whatever expanded holds.
     */
    protected boolean openContentView;
    /**
     * Flipped by the toggle and reset to false on every bindCommon, so a row bound again starts
     * folded.
     */
    protected boolean expanded;

    public CommentRowView(Context context) {
        super(context);
        initialize();
    }

    public CommentRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Truncates to whole pixels: dp(0.5f) is 1 on a 3x screen but 0 on a 1x screen, which is why
     * the separator height is clamped with Math.max(1, ...).
     */
    protected int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    protected void initialize() {
        setOrientation(VERTICAL);
        LinearLayout row = new LinearLayout(getContext());
        row.setPadding(dp(12), dp(10), dp(12), dp(6));
        photoView = new ImageView(getContext());
        LayoutParams plp = new LayoutParams(dp(36), dp(36));
        plp.rightMargin = dp(10);
        row.addView(photoView, plp);
        LinearLayout body = new LinearLayout(getContext());
        body.setOrientation(VERTICAL);
        LinearLayout head = new LinearLayout(getContext());
        nameView = new TextView(getContext());
        nameView.setTextColor(0xFF576B95);
        // Zero width with weight 1 lets the name take the space left over, which pushes the time
        // to the right edge.
        head.addView(nameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        timeView = new TextView(getContext());
        timeView.setTextColor(0xFF999999);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        head.addView(timeView);
        body.addView(head);
        contentView = new BlogTextView(getContext());
        contentView.setTextColor(0xFF333333);
        contentView.setPadding(0, dp(4), 0, dp(4));
        body.addView(contentView);
        expandView = new TextView(getContext());
        expandView.setTextColor(0xFF576B95);
        expandView.setVisibility(GONE);
        body.addView(expandView);
        LinearLayout actions = new LinearLayout(getContext());
        replyView = new TextView(getContext());
        replyView.setText(getContext().getString(R.string.reply));
        replyView.setTextColor(0xFF576B95);
        replyView.setPadding(0, dp(4), dp(16), dp(4));
        actions.addView(replyView);
        deleteView = new TextView(getContext());
        deleteView.setText(getContext().getString(R.string.delete));
        deleteView.setTextColor(0xFF576B95);
        deleteView.setPadding(0, dp(4), dp(16), dp(4));
        deleteView.setVisibility(GONE);
        actions.addView(deleteView);
        body.addView(actions);
        extraLayout = new LinearLayout(getContext());
        extraLayout.setOrientation(VERTICAL);
        extraLayout.setVisibility(GONE);
        body.addView(extraLayout);
        // The body takes the width left after the 36dp photo and its 10dp margin.
        row.addView(body, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(row);
        separatorLine = new View(getContext());
        separatorLine.setBackgroundColor(0xFFE5E5E5);
        addView(separatorLine, new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, dp(0.5f))));

        expandView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is flipped before applyFold so the new cap and label follow it, and
                // onExpand then receives the new value.
                expanded = !expanded;
                applyFold();
                onExpand(expanded);
            }
        });
    }

    public void setSeparatorLineVisibility(int visibility) {
        separatorLine.setVisibility(visibility);
    }

    /** true: the text is always shown in full. */
    public void setOpenContentView(boolean open) {
        this.openContentView = open;
        applyFold();
    }

    protected abstract void onExpand(boolean expand);

    protected void bindCommon(final String userId, String userName, long publishTime, String content, boolean canDelete) {
        nameView.setText(userName);
        // A time of 0 or less counts as unknown and shows empty text instead of a relative span.
        timeView.setText(publishTime > 0 ? DateUtils.getRelativeTimeSpanString(publishTime) : "");
        // Without a user id the photo is cleared, so a row bound again does not keep the earlier
        // user's picture.
        if(!TextUtils.isEmpty(userId))
            ModuleApiManager.getContactApi().setUserPhoto(photoView, userId);
        else
            photoView.setImageDrawable(null);
        // Photo and name share one listener, which captures the userId of this bind, so both open
        // the card of the user bound last.
        OnClickListener openCard = new OnClickListener() {
            @Override
            public void onClick(View v) {
                BlogHelper.onClickBlogNameOrIcon(getContext(), 1, userId);
            }
        };
        photoView.setOnClickListener(openCard);
        nameView.setOnClickListener(openCard);
        contentView.clear();
        contentView.setBlogText(content);
        deleteView.setVisibility(canDelete ? VISIBLE : GONE);
        // The fold state is reset before applyFold so the new text starts capped at MAX_LINES.
        expanded = false;
        applyFold();
    }

    protected void applyFold() {
        if(openContentView || expanded) {
            contentView.setMaxLines(Integer.MAX_VALUE);
        } else {
            contentView.setMaxLines(MAX_LINES);
        }
        // The line count is only known after layout, so the check waits for a one-shot pre-draw
        // listener that removes itself on its first call; returning true lets that frame draw.
        // Each applyFold call adds one such listener.
        contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                contentView.getViewTreeObserver().removeOnPreDrawListener(this);
                // The count is taken on the whole blog text rather than the capped display, so
                // foldable stays true while the text is opened and the toggle can switch to the
                // pack-up label.
                int lines = contentView.getTextViewLineCount(contentView.getBlogText());
                boolean foldable = !openContentView && lines > MAX_LINES;
                expandView.setVisibility(foldable ? VISIBLE : GONE);
                expandView.setText(getContext().getString(expanded ? R.string.pack_up : R.string.str_microblog_full_text_blog_item));
                return true;
            }
        });
    }

    /**
     * Compares the id with the logged-in user's id; a null id, or any exception while reading the
     * login info, yields false.
     */
    protected static boolean isLoginUser(String userId) {
        try {
            return userId != null && userId.equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        } catch (Exception e) {
            return false;
        }
    }
}

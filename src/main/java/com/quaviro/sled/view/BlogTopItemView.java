/*
 * Builds a vertical card in code: a header row (photo, then the name taking the leftover width,
 * then the time) above a text cut to MAX_LINES lines with an ellipsis. setModel fills these views
 * from the blog model and loads the author photo through the contact API. A tap anywhere on the
 * card goes to handleBlogItemClick, which opens the blog through BlogItemUtil unless there is no
 * model or the blog is deleted. The listener is only stored and handed back, and
 * getOnBlogItemListener substitutes a new SimpleOnBlogItemListener when none was set.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.R;
import com.quaviro.sled.model.BlogCommentModel;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.interfaces.IBlogItemAction;

/**
 * A card of a pinned (top) blog: author photo and name, time, and the first lines of the text.
 * A tap opens the blog.
 */
public class BlogTopItemView extends LinearLayout implements IBlogItemAction {

    public static final int MAX_LINES = 3;

    protected ImageView photoView;
    protected TextView nameView;
    protected TextView timeView;
    protected BlogTextView contentView;
    protected BlogModelV1 blogModel;
    protected BlogItemView.OnBlogItemListener listener;

    public BlogTopItemView(Context context) {
        super(context);
        initialize();
    }

    public BlogTopItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Converts density-independent pixels to whole pixels for this screen, truncating the
     * fraction; e.g. at density 2.0, dp(12) gives 24.
     */
    protected int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    protected void initialize() {
        setOrientation(VERTICAL);
        setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout head = new LinearLayout(getContext());
        head.setGravity(Gravity.CENTER_VERTICAL);
        photoView = new ImageView(getContext());
        LayoutParams plp = new LayoutParams(dp(32), dp(32));
        plp.rightMargin = dp(8);
        head.addView(photoView, plp);
        nameView = new TextView(getContext());
        nameView.setTextColor(0xFF333333);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the name all the width the photo and time leave over, so a
        // long name is cut with an ellipsis instead of pushing the time off the row.
        head.addView(nameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        timeView = new TextView(getContext());
        timeView.setTextColor(0xFF999999);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        head.addView(timeView);
        addView(head);
        contentView = new BlogTextView(getContext());
        contentView.setTextColor(0xFF333333);
        contentView.setMaxLines(MAX_LINES);
        contentView.setEllipsize(TextUtils.TruncateAt.END);
        contentView.setHasDfaultLongClick(false);
        contentView.setHasRichTextClickEvent(false);
        contentView.setPadding(0, dp(8), 0, 0);
        addView(contentView);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBlogItemClick();
            }
        });
    }

    @Override
    public void setModel(BlogModelV1<BlogCommentModel> blogModel) {
        // Stored before the null check, so a null model makes getModel return null and stops later
        // taps, but the old name, time, text and photo stay on screen.
        this.blogModel = blogModel;
        if(blogModel == null)
            return;
        nameView.setText(blogModel.getAccountName());
        // A publish time of 0 or less shows an empty time rather than a relative span counted from
        // now.
        timeView.setText(blogModel.getPublishTime() > 0 ? DateUtils.getRelativeTimeSpanString(blogModel.getPublishTime()) : "");
        // A deleted blog shows the fixed "deleted" string instead of its content.
        if(blogModel.isDeleted())
            contentView.setText(getContext().getString(R.string.blog_deleted));
        else
            contentView.setBlogText(blogModel.getContent());
        // Without an account id the photo is not set, so a reused view keeps whatever photo it
        // showed before.
        if(!TextUtils.isEmpty(blogModel.getAccountId()))
            ModuleApiManager.getContactApi().setUserPhoto(photoView, blogModel.getAccountId());
    }

    @Override
    public BlogModelV1 getModel() {
        return blogModel;
    }

    @Override
    public void handleBlogItemClick() {
        // Nothing opens for a deleted blog, matching the "deleted" text setModel shows.
        if(blogModel == null || blogModel.isDeleted())
            return;
        BlogItemUtil.handleBlogItemClick(getContext(), blogModel.getBlogId(), blogModel.getBlogAction());
    }

    public void setOnBlogItemListener(BlogItemView.OnBlogItemListener listener) {
        this.listener = listener;
    }

    @Override
    public BlogItemView.OnBlogItemListener getOnBlogItemListener() {
        // Never returns null: with no listener set, each call makes a new
        // SimpleOnBlogItemListener, so callers need no null check.
        return listener != null ? listener : new BlogItemView.SimpleOnBlogItemListener();
    }
}

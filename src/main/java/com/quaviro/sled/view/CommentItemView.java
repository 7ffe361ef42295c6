/*
 * Extends the shared comment row with a reply preview in extraLayout and wires the row, reply and
 * delete buttons to a CommentItemViewListener, which a no-op listener replaces whenever none is
 * given. setModel binds the common fields and calls refreshCommentLayout, which also remembers the
 * last reply count it showed for the current comment so it can report a change. Delete goes
 * through a confirm dialog and then MicroblogBusiness.deleteComment; only a successful result
 * reaches onDeleteComment, while a failure with a message shows it as a toast.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.link.business.MicroblogBusiness;
import com.quaviro.sled.R;
import com.quaviro.sled.model.BlogCommentV2Model;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.model.BlogReplyModel;
import com.quaviro.sled.util.Method;

import java.util.List;

/**
 * A comment under a blog: the common comment row plus, when shown, its first replies and the
 * reply count. A tap on the row or on "reply" asks to reply; delete (own comment or own blog)
 * is confirmed, sent, and then reported.
 */
public class CommentItemView extends CommentRowView {

    public interface CommentItemViewListener {
        void onReplyComment(BlogCommentV2Model commentModel, View v);

        void onDeleteComment(BlogCommentV2Model commentModel, View v);

        /** status 0: the text of this row; expand: opened or folded. */
        void onExpandContentView(int status, boolean expand);

        void onCommentReplyCountChange(String commentId, int oldReplyCount, int newReplyCount);

        void onPraise(BlogCommentV2Model model);
    }

    /**
     * Does nothing in every callback; used as the default so the view can call its listener
     * without null checks.
     */
    public static class SampleCommentItemViewListener implements CommentItemViewListener {
        @Override
        public void onReplyComment(BlogCommentV2Model commentModel, View v) {
        }

        @Override
        public void onDeleteComment(BlogCommentV2Model commentModel, View v) {
        }

        @Override
        public void onExpandContentView(int status, boolean expand) {
        }

        @Override
        public void onCommentReplyCountChange(String commentId, int oldReplyCount, int newReplyCount) {
        }

        @Override
        public void onPraise(BlogCommentV2Model model) {
        }
    }

    /**
     * Most replies listed in the preview; any further ones are only counted in the "reply (n)"
     * link.
     */
    public static final int PREVIEW_REPLY_COUNT = 2;

    protected BlogCommentV2Model model;
    protected BlogModelV1 blogModel;
    protected boolean fromShare;
    protected boolean showCommentLayout = true;
    /**
     * Reply count last shown for the current comment; -1 means none yet, so the first refresh of a
     * comment reports no change.
     */
    protected int shownReplyCount = -1;
    protected CommentItemViewListener listener = new SampleCommentItemViewListener();

    public CommentItemView(Context context) {
        super(context);
    }

    public CommentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialize() {
        super.initialize();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(model != null)
                    listener.onReplyComment(model, CommentItemView.this);
            }
        });
        replyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(model != null)
                    listener.onReplyComment(model, v);
            }
        });
        deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                confirmDelete(v);
            }
        });
    }

    public void setCommentItemViewListener(CommentItemViewListener listener) {
        // Passing null restores the no-op listener.
        this.listener = listener == null ? new SampleCommentItemViewListener() : listener;
    }

    /** false hides the reply preview (the comment detail screen lists replies itself). */
    public void setShowCommentLayout(boolean show) {
        this.showCommentLayout = show;
        if(model != null)
            refreshCommentLayout(model);
        else
            extraLayout.setVisibility(GONE);
    }

    public void setModel(BlogCommentV2Model model, BlogModelV1 blogModel) {
        setModel(model, blogModel, false);
    }

    /** @param fromShare opened from a share: the comment cannot be deleted here. */
    public void setModel(BlogCommentV2Model model, BlogModelV1 blogModel, boolean fromShare) {
        // The same comment id, e.g. after a list reload hands in a new object, keeps
        // shownReplyCount so a changed count can be reported; a different comment resets it to -1.
        boolean sameComment = this.model != null && model != null && TextUtils.equals(this.model.getCommentId(), model.getCommentId());
        this.model = model;
        this.blogModel = blogModel;
        this.fromShare = fromShare;
        if(!sameComment)
            shownReplyCount = -1;
        // The model must not be null. The comment's author or the blog's owner may delete it,
        // unless the row was opened from a share.
        boolean canDelete = !fromShare && (isLoginUser(model.getUserId()) || (blogModel != null && isLoginUser(blogModel.getAccountId())));
        bindCommon(model.getUserId(), model.getUserName(), model.getPublishTime(), model.getContent(), canDelete);
        refreshCommentLayout(model);
    }

    public BlogCommentV2Model getModel() {
        return model;
    }

    /** Rebuilds the reply preview and reports a changed reply count. */
    public void refreshCommentLayout(BlogCommentV2Model model) {
        this.model = model;
        int count = model.getReplyCount();
        // E.g. shown 2 and now 3 calls onCommentReplyCountChange(id, 2, 3); after a reset to -1
        // nothing is reported.
        if(shownReplyCount >= 0 && shownReplyCount != count)
            listener.onCommentReplyCountChange(model.getCommentId(), shownReplyCount, count);
        shownReplyCount = count;
        // The preview is rebuilt from scratch on each refresh, so old reply rows never pile up.
        extraLayout.removeAllViews();
        List<BlogReplyModel> replies = model.getReplyList();
        // Hidden when the preview is turned off or there are no replies; any reply list is then
        // ignored.
        if(!showCommentLayout || count <= 0) {
            extraLayout.setVisibility(GONE);
            return;
        }
        extraLayout.setVisibility(VISIBLE);
        extraLayout.setBackgroundColor(0xFFF5F5F5);
        extraLayout.setPadding(dp(8), dp(4), dp(8), dp(4));
        if(replies != null) {
            // E.g. five replies in the list show only the first two.
            for(int i = 0; i < replies.size() && i < PREVIEW_REPLY_COUNT; i++) {
                BlogReplyModel reply = replies.get(i);
                TextView tv = new TextView(getContext());
                String to = TextUtils.isEmpty(reply.getRepliedUserName()) ? "" : " @" + reply.getRepliedUserName();
                tv.setText(reply.getUserName() + to + ": " + com.quaviro.sled.blog.BlogHelper.getBlogText(reply.getContent()));
                tv.setMaxLines(2);
                extraLayout.addView(tv);
            }
        }
        // The link is added when the count exceeds the replies actually shown, or no list came
        // with the model; e.g. count 5 with 2 listed shows "reply (5)", count 2 with 2 listed
        // shows no link.
        if(replies == null || count > Math.min(replies.size(), PREVIEW_REPLY_COUNT)) {
            TextView more = new TextView(getContext());
            more.setTextColor(0xFF576B95);
            more.setText(getContext().getString(R.string.reply) + " (" + count + ")");
            extraLayout.addView(more);
        }
        extraLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field at tap time, so the listener gets the model bound most recently.
                listener.onReplyComment(CommentItemView.this.model, CommentItemView.this);
            }
        });
    }

    @Override
    protected void onExpand(boolean expand) {
        listener.onExpandContentView(0, expand);
    }

    protected void confirmDelete(final View v) {
        if(model == null)
            return;
        new CommonDialog(getContext()).showCommonDialog(null, getContext().getString(R.string.delete) + "?", new Method.Action1<String>() {
            @Override
            public void invoke(String s) {
                // Captured when deletion is confirmed, so the callback reports that comment even
                // if the view is rebound before the server answers.
                final BlogCommentV2Model target = model;
                MicroblogBusiness.deleteComment(getContext(), target.getCommentId(), new Method.Action2<Boolean, String>() {
                    @Override
                    public void invoke(Boolean success, String message) {
                        // A null success counts as failure; a failure without a message shows
                        // nothing.
                        if(success != null && success)
                            listener.onDeleteComment(target, v);
                        else if(!TextUtils.isEmpty(message))
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}

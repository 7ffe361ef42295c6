/*
 * Binds a reply through bindCommon, with the replied-to user appended to the author's name, and
 * sends taps on the row and the reply button to the same listener callback. The reply's author,
 * the parent comment's author or the blog's owner may delete it; after confirmation the reply's id
 * goes through the same MicroblogBusiness.deleteComment call, and only success reaches
 * onDeleteComment. A no-op listener stands in whenever none is given.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.quaviro.link.business.MicroblogBusiness;
import com.quaviro.sled.R;
import com.quaviro.sled.model.BlogCommentV2Model;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.model.BlogReplyModel;
import com.quaviro.sled.util.Method;

/**
 * A reply in the comment detail list: the comment row showing "name @replied-to". A tap asks to
 * reply to it; delete (own reply, own comment or own blog) is confirmed, sent, then reported.
 */
public class CommentReplyItemView extends CommentRowView {

    public interface CommentReplyItemViewListener {
        void onExpandContentView(int status, boolean expand);

        void onReplyComment(BlogReplyModel replyModel, View v);

        void onDeleteComment(BlogReplyModel replyModel, View v);
    }

    public static class SampleCommentReplyItemViewListener implements CommentReplyItemViewListener {
        @Override
        public void onExpandContentView(int status, boolean expand) {
        }

        @Override
        public void onReplyComment(BlogReplyModel replyModel, View v) {
        }

        @Override
        public void onDeleteComment(BlogReplyModel replyModel, View v) {
        }
    }

    protected BlogReplyModel model;
    protected BlogCommentV2Model commentModel;
    protected BlogModelV1 blogModel;
    protected CommentReplyItemViewListener listener = new SampleCommentReplyItemViewListener();

    public CommentReplyItemView(Context context) {
        super(context);
    }

    public CommentReplyItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // One handler serves both the row and the reply button, and both report the row itself as
        // the view.
        OnClickListener reply = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(model != null)
                    listener.onReplyComment(model, CommentReplyItemView.this);
            }
        };
        setOnClickListener(reply);
        replyView.setOnClickListener(reply);
        deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
    }

    public void setCommentItemViewListener(CommentReplyItemViewListener listener) {
        // Passing null restores the no-op listener.
        this.listener = listener == null ? new SampleCommentReplyItemViewListener() : listener;
    }

    public void setModel(BlogReplyModel model, BlogCommentV2Model commentModel, BlogModelV1 blogModel) {
        this.model = model;
        this.commentModel = commentModel;
        this.blogModel = blogModel;
        // The model must not be null; e.g. the author of the parent comment may delete any reply
        // under it.
        boolean canDelete = isLoginUser(model.getUserId())
                || (commentModel != null && isLoginUser(commentModel.getUserId()))
                || (blogModel != null && isLoginUser(blogModel.getAccountId()));
        String name = model.getUserName();
        // E.g. a reply by X to Y shows the name "X @Y"; with no replied-to name only "X" is shown.
        if(!TextUtils.isEmpty(model.getRepliedUserName()))
            name = name + " @" + model.getRepliedUserName();
        bindCommon(model.getUserId(), name, model.getPublishTime(), model.getContent(), canDelete);
    }

    public BlogReplyModel getModel() {
        return model;
    }

    @Override
    protected void onExpand(boolean expand) {
        listener.onExpandContentView(0, expand);
    }

    protected void confirmDelete() {
        if(model == null)
            return;
        // Captured before the dialog opens, so the callback reports the reply that was shown when
        // delete was tapped, even if the view is rebound meanwhile.
        final BlogReplyModel target = model;
        new CommonDialog(getContext()).showCommonDialog(null, getContext().getString(R.string.delete) + "?", new Method.Action1<String>() {
            @Override
            public void invoke(String s) {
                MicroblogBusiness.deleteComment(getContext(), target.getCommentId(), new Method.Action2<Boolean, String>() {
                    @Override
                    public void invoke(Boolean success, String message) {
                        // A null success counts as failure; a failure without a message shows
                        // nothing.
                        if(success != null && success)
                            listener.onDeleteComment(target, CommentReplyItemView.this);
                        else if(!TextUtils.isEmpty(message))
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}

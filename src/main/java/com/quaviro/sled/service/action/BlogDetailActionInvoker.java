/*
 * Opens microblog pages from BlogMessage and HotBlogRecommend actions, choosing the page by which
 * ids are present.
 */
package com.quaviro.sled.service.action;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.module.ModuleApiManager;

public class BlogDetailActionInvoker extends BaseActionInvoker {

    public BlogDetailActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() {
        // Any name other than BlogMessage is handled as a hot-blog recommendation.
        if ("BlogMessage".equals(actionName))
            handleBlogMessage();
        else
            handleHotBlogRecommend();
    }

    private void handleHotBlogRecommend() {
        try {
            String blogIds = params.getProperty("blogIds");
            // blogIds is passed on as one unsplit string; failures are only printed.
            ModuleApiManager.getMicroblogApi().startBlogListDetail(context, blogIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 手机端应用消息处理
     */
    private void handleBlogMessage() {
        String blogId = params.getProperty("blogId");
        String msgType = params.getProperty("msgType");

        String commentId = null;
        String srcCommentId = null;
        if (params.containsKey("commentId")) {
            commentId = params.getProperty("commentId");
        }
        if (params.containsKey("srcCommentId")) {
            srcCommentId = params.getProperty("srcCommentId");
        }

        Intent intent = null;
        // With all three ids, the comment detail page opens on the source comment and marks the
        // reply: srcCommentId=c1 and commentId=c2 give intent_comment_id=c1 and
        // intent_reply_id=c2. With only commentId and blogId, commentId becomes intent_comment_id.
        // With only blogId, the blog detail page opens.
        if (!TextUtils.isEmpty(commentId) && !TextUtils.isEmpty(blogId) && !TextUtils.isEmpty(srcCommentId)) {
            intent = ModuleApiManager.getMicroblogApi().getBlogCommentDetailIntent(context);
            intent.putExtra("intent_comment_id", srcCommentId);
            intent.putExtra("intent_reply_id", commentId);
        }
        else if (!TextUtils.isEmpty(commentId) && !TextUtils.isEmpty(blogId)) {
            intent = ModuleApiManager.getMicroblogApi().getBlogCommentDetailIntent(context);
            intent.putExtra("intent_comment_id", commentId);
        }
        else if (!TextUtils.isEmpty(blogId)) {
            intent = ModuleApiManager.getMicroblogApi().getBlogDetailIntent(context);
        }

        // 没有 blogId 时无可打开的页面
        if (intent == null)
            return;

        // Every page gets the blog id and the from-share flag; msgType is added only when present.
        intent.putExtra("intent_blog_id", blogId);
        intent.putExtra("intent_from_share", true);
        if (!TextUtils.isEmpty(msgType)) {
            intent.putExtra("msgType", msgType);
        }
        context.startActivity(intent);
    }

}

/*
 * Holds one reply to a microblog comment as plain Serializable fields with getters and setters.
 * BlogCommentV2Model builds it from a BlogCommentModel and keeps a list of them. It has no blog
 * id, so a reply is tied to its blog only through the comment list that holds it.
 */
package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * A reply to a microblog comment.
 */
public class BlogReplyModel implements Serializable {
    protected String commentId;

    /**
     * Set by parseToReplyBean from BlogCommentModel.replyCommentId.
     */
    protected String replyCommentId;

    protected String content;

    protected String userId;

    protected String userName;

    protected long publishTime;

    /**
     * repliedUserId and repliedUserName name the author being answered, copied unchanged from the
     * written comment.
     */
    protected String repliedUserId;

    protected String repliedUserName;

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getReplyCommentId() {
        return replyCommentId;
    }

    public void setReplyCommentId(String replyCommentId) {
        this.replyCommentId = replyCommentId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }

    public String getRepliedUserId() {
        return repliedUserId;
    }

    public void setRepliedUserId(String repliedUserId) {
        this.repliedUserId = repliedUserId;
    }

    public String getRepliedUserName() {
        return repliedUserName;
    }

    public void setRepliedUserName(String repliedUserName) {
        this.repliedUserName = repliedUserName;
    }

}

/*
 * Holds one comment of the v2 comment list with its counts, its reply, praise and forward lists,
 * its labels and the blog it belongs to. The two static converters build a list comment or a
 * BlogReplyModel from a freshly written BlogCommentModel, copying only the shared fields. The
 * nested event carries a deleted comment's id. Every field is a plain value read and written
 * through getters and setters.
 */
package com.quaviro.sled.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A microblog comment as the comment list (v2) shows it: with its replies, praises and labels.
 */
public class BlogCommentV2Model implements Serializable {
    protected String commentId;

    protected String blogId;

    protected String content;

    protected String userId;

    protected String userName;

    protected long publishTime;

    /**
     * The counts are separate from the lists below, and nothing here keeps replyCount equal to the
     * size of replyList.
     */
    protected int replyCount;

    protected int praiseCount;

    protected int forwardCount;

    protected boolean isPraise;

    protected boolean isHotComment;

    /**
     * replyList, praiseList and forwardList start as empty lists, so a new model can be appended
     * to without a null check unless a setter stores null.
     */
    protected List<BlogReplyModel> replyList = new ArrayList<>();

    protected List<BlogPraiseModel> praiseList = new ArrayList<>();

    /**
     * Holds BlogPraiseModel entries, the same type as praiseList.
     */
    protected List<BlogPraiseModel> forwardList = new ArrayList<>();

    /**
     * Unlike the other lists, labelList starts null, and its getter returns null until
     * setLabelList is called.
     */
    protected ArrayList<DBlogLabelModel> labelList;

    protected BlogModelV1.BaseBlogModel blogInfo;


    /** Posted when a comment was deleted. */
    public static class BlogCommentModelDeleteEvent {
        protected String commentId;

        public BlogCommentModelDeleteEvent(String commentId) {
            this.commentId = commentId;
        }

        /**
         * Takes the id from the comment; a null comment gives an event with a null id instead of
         * throwing.
         */
        public BlogCommentModelDeleteEvent(BlogCommentV2Model comment) {
            this(comment == null ? null : comment.getCommentId());
        }

        public String getCommentId() {
            return commentId;
        }
    }

    /** A comment just written, as a comment of the list. */
    public static BlogCommentV2Model parseToV2CommentModel(BlogCommentModel comment) {
        // Copies the id, blog, text, author and time. The counts stay zero, the flags false and
        // the lists empty, while labelList and blogInfo stay null. A null comment throws
        // NullPointerException at the first getter.
        BlogCommentV2Model m = new BlogCommentV2Model();
        m.commentId = comment.getCommentId();
        m.blogId = comment.getBlogId();
        m.content = comment.getContent();
        m.userId = comment.getUserId();
        m.userName = comment.getUserName();
        m.publishTime = comment.getPublishTime();
        return m;
    }

    /** A reply just written, as a reply of a comment. */
    public static BlogReplyModel parseToReplyBean(BlogCommentModel comment) {
        // Copies the reply fields through BlogReplyModel's setters; blogId and srcCommentId are
        // not carried over, so the reply does not know its blog.
        BlogReplyModel m = new BlogReplyModel();
        m.setCommentId(comment.getCommentId());
        m.setReplyCommentId(comment.getReplyCommentId());
        m.setContent(comment.getContent());
        m.setUserId(comment.getUserId());
        m.setUserName(comment.getUserName());
        m.setPublishTime(comment.getPublishTime());
        m.setRepliedUserId(comment.getRepliedUserId());
        m.setRepliedUserName(comment.getRepliedUserName());
        return m;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getBlogId() {
        return blogId;
    }

    public void setBlogId(String blogId) {
        this.blogId = blogId;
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

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public int getForwardCount() {
        return forwardCount;
    }

    public void setForwardCount(int forwardCount) {
        this.forwardCount = forwardCount;
    }

    public boolean isPraise() {
        return isPraise;
    }

    public void setPraise(boolean isPraise) {
        this.isPraise = isPraise;
    }

    public boolean isHotComment() {
        return isHotComment;
    }

    public void setHotComment(boolean isHotComment) {
        this.isHotComment = isHotComment;
    }

    public List<BlogReplyModel> getReplyList() {
        return replyList;
    }

    /**
     * Replaces the list object itself; the getters return the stored list, so changes made through
     * them change this model.
     */
    public void setReplyList(List<BlogReplyModel> replyList) {
        this.replyList = replyList;
    }

    public List<BlogPraiseModel> getPraiseList() {
        return praiseList;
    }

    public void setPraiseList(List<BlogPraiseModel> praiseList) {
        this.praiseList = praiseList;
    }

    public List<BlogPraiseModel> getForwardList() {
        return forwardList;
    }

    public void setForwardList(List<BlogPraiseModel> forwardList) {
        this.forwardList = forwardList;
    }

    public ArrayList<DBlogLabelModel> getLabelList() {
        return labelList;
    }

    public void setLabelList(ArrayList<DBlogLabelModel> labelList) {
        this.labelList = labelList;
    }

    public BlogModelV1.BaseBlogModel getBlogInfo() {
        return blogInfo;
    }

    public void setBlogInfo(BlogModelV1.BaseBlogModel blogInfo) {
        this.blogInfo = blogInfo;
    }

}

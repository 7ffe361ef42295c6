/*
 * Stores blog notification messages in a local ActiveAndroid table and tracks, for each user, the
 * time up to which they have been read. Each unread query keeps rows whose time is greater than
 * the value getLastQueryTime reads from SharedPreferences, so setReadAll moves the unread boundary
 * and every unread query follows it. Lists come back newest first and are capped at 100 rows.
 * clear empties the whole table for all users, while the read marks stay in preferences.
 */
package com.quaviro.sled.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.quaviro.sled.BaseApplication;

import java.io.Serializable;
import java.util.List;

@Table(name = "BlogNewsTipMessage")
public class BlogMessageModel extends Model implements Serializable{

    public static final int TIP_FORWARD=0;// 转发
    public static final int TIP_COMMENT=1;// 评论
    public static final int TIP_REPLYE=2; // 回复评论
    public static final int TIP_PRAISE=3; // 点赞
    public static final int TIP_AT=4; // @
    public static final int TIP_SHARE=5; // 分享
    public static final int TIP_PRAISE_REPLY=6; // 给评论点赞
    public static final int TIP_SHARE_COMMENT=8; // 分享的评论

    /**
     * Used both as the preferences file name and as the prefix of each per-user key, so user "u1"
     * is stored under "BlogNewsTipMessageQueryTime_u1".
     */
    private static final String TIPS_KEY = "BlogNewsTipMessageQueryTime";
    /**
     * Created when the class loads, so BaseApplication.Instance must already be set before any
     * member of this class is first used.
     */
    private static SharedPreferences sharedPreferences =
            BaseApplication.Instance.getSharedPreferences(TIPS_KEY, Context.MODE_PRIVATE);

    @Column(name = "msgId")
    private String msgId;
    @Column(name = "fromType")
    private int fromType=0;
    @Column(name = "blogId")
    private String blogId;
    @Column(name = "blogThumb")
    private String blogThumb;
    @Column(name = "blogBrief")
    private String blogBrief;
    @Column(name = "commentId")
    private String commentId;
    @Column(name = "fromId")
    private String fromId;
    @Column(name = "fromName")
    private String fromName;
    @Column(name = "actionType")
    private int actionType;
    @Column(name = "text")
    private String text;
    /**
     * Used for newest-first ordering and compared with the stored last-read time, so it must be in
     * the same units as the value passed to setReadAll.
     */
    @Column(name = "time")
    private long time;
    @Column(name = "srcCommentId")
    private String srcCommentId;
    @Column(name = "deleteState")
    private int deleteState;

    /**
     * Returns the 100 newest messages whether they are read or not; an empty table gives an empty
     * list.
     */
    public static List<BlogMessageModel> getMessageList(){
        return new Select()
                .from(BlogMessageModel.class)
                .orderBy("time desc")
                .limit(100)
                .execute();
    }

    /**
     * Like getMessageList but keeps only rows newer than the user's last-read time. With no mark
     * saved the boundary is 0, so every row with a positive time counts as unread.
     */
    public static List<BlogMessageModel> getUnreadMessageList(String userId){
        return new Select()
                .from(BlogMessageModel.class)
                .where("time>?",getLastQueryTime(userId))
                .orderBy("time desc")
                .limit(100)
                .execute();
    }

    /**
     * Runs two queries with the same filter. executeSingle returns the newest unread message, or
     * null when there is none, and count returns how many are unread, so (null, 0) means nothing
     * is new.
     */
    public static Pair<BlogMessageModel, Integer> getLastUnreadMessage(String userId) {
        BlogMessageModel message = new Select()
                .from(BlogMessageModel.class)
                .where("time>?",getLastQueryTime(userId))
                .orderBy("time desc")
                .executeSingle();
        int count=new Select()
                .from(BlogMessageModel.class)
                .where("time>?",getLastQueryTime(userId))
                .orderBy("time desc")
                .count();
        return new Pair<>(message, count);
    }

    /**
     * Runs a COUNT query with the same time filter as getUnreadMessageList.
     */
    public static int getUnreadMessageCount(String userId){
        return new Select()
                .from(BlogMessageModel.class)
                .where("time>?",getLastQueryTime(userId))
                .orderBy("time desc")
                .limit(100)
                .count();
    }

    /**
     * Afterwards every row with time up to and including this value counts as read, because the
     * queries use a strict greater-than. commit writes synchronously on the calling thread. A null
     * userId is concatenated as the text "null" and gets a key of its own.
     */
    public static void setReadAll(String userId,long time){
        sharedPreferences.edit().putLong(TIPS_KEY+"_"+userId,time).commit();
    }

    /**
     * Returns 0 when no mark has been saved for the user yet.
     */
    public static long getLastQueryTime(String userId){
        return sharedPreferences.getLong(TIPS_KEY+"_"+userId,0);
    }

    /**
     * Deletes every row for all users but leaves the read marks in preferences untouched.
     */
    public static void clear(){
        new Delete().from(BlogMessageModel.class).execute();
    }

    /** Takes the values of a blog message's JSON (keys named as the fields). */
    public void loadFromJSONObject(org.json.JSONObject json) throws Exception {
        // Any exception raised while filling the fields is passed on to the caller.
        com.quaviro.sled.db.ModelHelper.fill(this, json);
    }

    public String getBlogId() {
        return blogId;
    }

    public void setBlogId(String blogId) {
        this.blogId = blogId;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getBlogThumb() {
        return blogThumb;
    }

    public void setBlogThumb(String blogThumb) {
        this.blogThumb = blogThumb;
    }

    public String getBlogBrief() {
        return blogBrief;
    }

    public void setBlogBrief(String blogBrief) {
        this.blogBrief = blogBrief;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public int getFromType() {
        return fromType;
    }

    public void setFromType(int fromType) {
        this.fromType = fromType;
    }

    public String getSrcCommentId() {
        return srcCommentId;
    }

    public void setSrcCommentId(String srcCommentId) {
        this.srcCommentId = srcCommentId;
    }

    public int getDeleteState() {
        return deleteState;
    }

    public void setDeleteState(int deleteState) {
        this.deleteState = deleteState;
    }
}

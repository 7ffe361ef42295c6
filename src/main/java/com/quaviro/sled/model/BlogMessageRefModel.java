/*
 * Records in a local ActiveAndroid table which message ids have been linked to which blog ids. The
 * exists checks count matching rows, and insert saves one new pair.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;

@Table(name = "BlogMessageRef")
public class BlogMessageRefModel extends Model implements Serializable{

    @Column(name = "blogId")
    protected String blogId;

    @Column(name = "msgId")
    protected String msgId;

    /**
     * True when any message has been linked to the blog.
     */
    public static boolean isExistsWithBlog(String blogId){
        return new Select()
                .from(BlogMessageRefModel.class)
                .where("blogId=?",blogId)
                .count()>0;
    }

    /**
     * True only when a single row matches both ids.
     */
    public static boolean isExists(String blogId,String msgId){
        return new Select()
                .from(BlogMessageRefModel.class)
                .where("blogId=? and msgId=?",blogId,msgId)
                .count()>0;
    }

    /**
     * Saves without checking for duplicates, so calling it twice with the same pair stores two
     * rows; isExists can be used to guard it.
     */
    public static void insert(String blogId,String msgId){
        BlogMessageRefModel m=new BlogMessageRefModel();
        m.setBlogId(blogId);
        m.setMsgId(msgId);
        m.save();
    }

    public String getBlogId() {
        return blogId;
    }

    public void setBlogId(String blogId) {
        this.blogId = blogId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}

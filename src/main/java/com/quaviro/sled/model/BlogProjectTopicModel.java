/*
 * Maps a project or topic entry onto an ActiveAndroid table named Topic, with every stored value
 * kept as a String column, counts and times included. Callers fill it through the setters and read
 * it back through the getters. The blogAccount list has no @Column annotation, so it travels with
 * the object but is not one of the mapped columns. Equality and hashing look only at title.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;

import java.io.Serializable;
import java.util.ArrayList;

@Table(name = "Topic")
public class BlogProjectTopicModel extends Model implements Serializable {

    @Column(name = "topicId")
    @Key
    protected String topicId;
    @Column(name = "authorId")
    protected String authorId;
    @Column(name = "title")
    protected String title;
    @Column(name = "topicStartTime")
    protected String topicStartTime;
    @Column(name = "totalCount")
    protected String totalCount;
    @Column(name = "accountType")
    protected String accountType;
    @Column(name = "lastUpdateTime")
    protected String lastUpdateTime;
    @Column(name = "topicType")
    protected String topicType;
    @Column(name = "typeId")
    protected String typeId;
    @Column(name = "topicDescription")
    protected String topicDescription;
    @Column(name = "accountInstanceId")
    protected String accountInstanceId;
    /**
     * Starts as an empty list, but setBlogAccount can replace it with any list, including null, so
     * callers cannot assume it is non-null after a set.
     */
    protected ArrayList<String> blogAccount = new ArrayList<String>();

    public BlogProjectTopicModel() {

    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public ArrayList<String> getBlogAccount() {
        return blogAccount;
    }

    public void setBlogAccount(ArrayList<String> blogAccount) {
        this.blogAccount = blogAccount;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTopicStartTime() {
        return topicStartTime;
    }

    public void setTopicStartTime(String topicStartTime) {
        this.topicStartTime = topicStartTime;
    }

    public String getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(String totalCount) {
        this.totalCount = totalCount;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getTopicType() {
        return topicType;
    }

    public void setTopicType(String topicType) {
        this.topicType = topicType;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getTopicDescription() {
        return topicDescription;
    }

    public void setTopicDescription(String topicDescription) {
        this.topicDescription = topicDescription;
    }

    public String getAccountInstanceId() {
        return accountInstanceId;
    }

    public void setAccountInstanceId(String accountInstanceId) {
        this.accountInstanceId = accountInstanceId;
    }

    /**
     * Two topics are equal when their titles match, whatever their ids, authors or types: for
     * example topicId "a" and topicId "b" both titled "News" compare equal, and two null titles
     * also compare equal. An object of any other class, including a subclass, is never equal,
     * because getClass must match exactly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BlogProjectTopicModel that = (BlogProjectTopicModel) o;
        return this.title == null ? that.title == null : this.title.equals(that.title);
    }

    /**
     * Hashes title alone, which keeps it consistent with equals; a null title hashes to 0.
     * Changing title while the object is stored in a HashSet or used as a HashMap key leaves it
     * filed under its old hash.
     */
    @Override
    public int hashCode() {
        return title == null ? 0 : title.hashCode();
    }
}

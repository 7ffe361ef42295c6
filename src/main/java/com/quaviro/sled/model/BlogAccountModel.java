/*
 * Holds a microblog account as a row of the ActiveAndroid table BlogAccount and as a Serializable
 * object. Apart from setAccountInstanceId, which also fills a missing accountId, it is plain
 * fields with getters and setters. The follow and self markers are ints, not booleans.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import java.io.Serializable;

/**
 * A microblog account (a person's or a group's, accountInstanceId being the group id); isSelf marks
 * the logged-in user's own accounts (belongUserId).
 */
@Table(name = "BlogAccount")
public class BlogAccountModel extends Model implements Serializable {
    @Column(name = "accountId")
    protected String accountId;

    @Column(name = "accountName")
    protected String accountName;

    @Column(name = "accountType")
    protected int accountType;

    @Column(name = "accountImage")
    protected String accountImage;

    @Column(name = "accountBackground")
    protected String accountBackground;

    @Column(name = "accountInstanceId")
    protected String accountInstanceId;

    @Column(name = "blogCount")
    protected int blogCount;

    @Column(name = "followCount")
    protected int followCount;

    /**
     * Spelled funsCount in the field, the column and the accessors, and code that reads it must
     * use this spelling.
     */
    @Column(name = "funsCount")
    protected int funsCount;

    /**
     * isFollow and isSelf are stored as ints rather than booleans, and neither setter checks the
     * value.
     */
    @Column(name = "isFollow")
    protected int isFollow;

    @Column(name = "isSelf")
    protected int isSelf;

    @Column(name = "belongUserId")
    protected String belongUserId;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public String getAccountImage() {
        return accountImage;
    }

    public void setAccountImage(String accountImage) {
        this.accountImage = accountImage;
    }

    public String getAccountBackground() {
        return accountBackground;
    }

    public void setAccountBackground(String accountBackground) {
        this.accountBackground = accountBackground;
    }

    public String getAccountInstanceId() {
        return accountInstanceId;
    }

    /** Also the account's id when it has none yet: the blog service's account lists (resolveBlogAccountJson) carry only this one. */
    public void setAccountInstanceId(String accountInstanceId) {
        // Order matters: if the instance id is set first on a new object, accountId takes it, and
        // a later setAccountId overrides it. If setAccountId runs first, that value is kept here.
        this.accountInstanceId = accountInstanceId;
        // Only a null accountId is filled, so an empty string set earlier stays, and a null
        // instance id leaves accountId null. Example: on a new model, setAccountInstanceId("g1")
        // gives accountId "g1", and a later setAccountInstanceId("g2") changes only
        // accountInstanceId.
        if (accountId == null)
            accountId = accountInstanceId;
    }

    public int getBlogCount() {
        return blogCount;
    }

    public void setBlogCount(int blogCount) {
        this.blogCount = blogCount;
    }

    public int getFollowCount() {
        return followCount;
    }

    public void setFollowCount(int followCount) {
        this.followCount = followCount;
    }

    public int getFunsCount() {
        return funsCount;
    }

    public void setFunsCount(int funsCount) {
        this.funsCount = funsCount;
    }

    public int getIsFollow() {
        return isFollow;
    }

    public void setIsFollow(int isFollow) {
        this.isFollow = isFollow;
    }

    public int getIsSelf() {
        return isSelf;
    }

    public void setIsSelf(int isSelf) {
        this.isSelf = isSelf;
    }

    public String getBelongUserId() {
        return belongUserId;
    }

    public void setBelongUserId(String belongUserId) {
        this.belongUserId = belongUserId;
    }

}

/*
 * Keeps one entry linking a blog to an account and user name, with its relationId, in the
 * ActiveAndroid table tbl_blog_security. It also lets the entry pass between Android components as
 * a Parcelable. writeToParcel and the Parcel constructor must handle the four strings in the same
 * order, and CREATOR rebuilds instances through that constructor. Only these four fields travel
 * through a Parcel.
 */
package com.quaviro.sled.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "tbl_blog_security")
public class BlogSecurityModel extends Model implements Parcelable {

    /**
     * Required by the Parcelable contract; newArray only allocates, so every slot of the new array
     * is null.
     */
    public static final Creator<BlogSecurityModel> CREATOR = new Creator<BlogSecurityModel>() {
        @Override
        public BlogSecurityModel createFromParcel(Parcel source) {
            return new BlogSecurityModel(source);
        }

        @Override
        public BlogSecurityModel[] newArray(int size) {
            return new BlogSecurityModel[size];
        }
    };
    @Column(name = "relationId")
    String relationId;
    @Column(name = "blogId")
    String blogId;
    @Column(name = "accountId")
    String accountId;
    @Column(name = "userName")
    String userName;

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public String getBlogId() {
        return blogId;
    }

    public void setBlogId(String blogId) {
        this.blogId = blogId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes relationId, blogId, accountId, userName in that order. The reads in
     * BlogSecurityModel(Parcel) must keep the same order, or the values land in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.relationId);
        dest.writeString(this.blogId);
        dest.writeString(this.accountId);
        dest.writeString(this.userName);
    }

    public BlogSecurityModel() {
    }

    /**
     * Leaves relationId null; it is set only through setRelationId or by reading from a Parcel.
     */
    public BlogSecurityModel(String blogId, String accountId, String userName) {
        this.blogId = blogId;
        this.accountId = accountId;
        this.userName = userName;
    }

    protected BlogSecurityModel(Parcel in) {
        this.relationId = in.readString();
        this.blogId = in.readString();
        this.accountId = in.readString();
        this.userName = in.readString();
    }
}

/*
 * Holds one user shown in a blog's praise or forward list, built either from stored user records
 * or field by field. loadPraiseModelList turns a comma-separated id string into such entries.
 */
package com.quaviro.sled.model;

import com.quaviro.sled.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BlogPraiseModel implements Serializable {

    protected String userId;
    protected String userName;
    protected String icon;
    protected long publishTime;

    /**
     * Splits on commas, skips blank parts and the literal text "null", and keeps only ids for
     * which DUserModel.getUserById returns a user, so "a,,null,b" looks up only "a" and "b". Order
     * and repeats follow the input, and a null argument throws NullPointerException from split.
     */
    public static List<BlogPraiseModel> loadPraiseModelList(String userIds) {
        String[] praiseIds = userIds.split(",");
        List<BlogPraiseModel> praiseModelList = new ArrayList<BlogPraiseModel>();

        for (String userId : praiseIds) {
            if(!StringUtil.isNullOrWhiteSpace(userId) && !"null".equals(userId)) {
                DUserModel user = DUserModel.getUserById(userId);
                if(user != null) {
                    BlogPraiseModel praiseModel = BlogPraiseModel.loadfromUserModel(user);
                    praiseModelList.add(praiseModel);
                }
            }
        }
        return praiseModelList;
    }

    /**
     * Copies the id, name and avatar. publishTime is not taken from the user and stays 0.
     */
    public static BlogPraiseModel loadfromUserModel(DUserModel user) {
        BlogPraiseModel model = new BlogPraiseModel();
        model.userId = user.getUserId();
        model.userName = user.getName();
        model.icon = user.getAvatar();
        return model;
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }
}

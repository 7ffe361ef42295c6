package com.quaviro.sled.dao;

import android.content.Context;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.quaviro.sled.model.BlogAccountModel;

import java.util.List;

/**
 * The microblog accounts kept locally: the logged-in user's own accounts (isSelf 1, belongUserId
 * the user) and the accounts met in the blog.
 */
public class MicroblogOperateApi {

    private static String currentUserId() {
        try {
            return com.quaviro.sled.module.ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
        } catch (Exception e) {
            return null;
        }
    }

    /** The account with the given id (the user's own one first), or null. */
    public static BlogAccountModel getBlogAccountModel(String accountId) {
        BlogAccountModel own = new Select().from(BlogAccountModel.class)
                .where("accountId=? and isSelf=1", accountId).executeSingle();
        return own != null ? own : getBlogAccountModelByAccountId(accountId);
    }

    public static BlogAccountModel getBlogAccountModelByAccountId(String accountId) {
        return new Select().from(BlogAccountModel.class).where("accountId=?", accountId).executeSingle();
    }

    /** The account of a group (accountInstanceId is the group id), or null. */
    public static BlogAccountModel getBlogAccountModelByGroupId(String groupId) {
        return new Select().from(BlogAccountModel.class).where("accountInstanceId=?", groupId).executeSingle();
    }

    /** The user's own (personal) account, or null. */
    public static BlogAccountModel getMicroblogAccountByUserId(String userId) {
        return new Select().from(BlogAccountModel.class)
                .where("accountId=? and isSelf=1 and belongUserId=?", userId, userId).executeSingle();
    }

    /**
     * The account the user writes as: the stored own account with that type, or (when none is
     * stored yet) one made of the user's id and name.
     */
    public static BlogAccountModel getCurrentMicroblogAccount(String userId, String userName, int accountType) {
        BlogAccountModel model = new Select().from(BlogAccountModel.class)
                .where("isSelf=1 and belongUserId=? and accountType=?", userId, accountType).executeSingle();
        if (model == null) {
            model = new BlogAccountModel();
            model.setAccountId(userId);
            model.setAccountName(userName);
            model.setAccountType(accountType);
            model.setIsSelf(1);
            model.setBelongUserId(userId);
        }
        return model;
    }

    /** The logged-in user's own accounts. */
    public static List<BlogAccountModel> getSelfMicroblogAccount() {
        return new Select().from(BlogAccountModel.class)
                .where("isSelf=1 and belongUserId=?", currentUserId()).execute();
    }

    public static void deleteSelfMicroblogAccount(Context context, String userId) {
        new Delete().from(BlogAccountModel.class).where("isSelf=1 and belongUserId=?", userId).execute();
    }

    /** Stores the account (replacing the stored one with the same id of the same owner). */
    public static void saveMicroblogAccount(BlogAccountModel model) {
        if (model.getBelongUserId() == null)
            model.setBelongUserId(currentUserId());
        new Delete().from(BlogAccountModel.class)
                .where("accountId=? and belongUserId=?", model.getAccountId(), model.getBelongUserId()).execute();
        model.setMId(null);
        model.save();
    }
}

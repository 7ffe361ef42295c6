package com.quaviro.sled.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.extension.GsonFactory;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.model.ChatMsgHintModel;

/**
 * Remembers the conversation of the business center account (where the @me and approval hints
 * are shown), per logged-in user, in the app's preferences.
 */
public class ChatMsgHintBusinessCenterAccountManager {
    private static final String PREFS = "ChatMsgHintBusinessCenter";
    private static ChatMsgHintModel cached;
    private static String cachedUser;

    private static String userKey() {
        try {
            return com.quaviro.sled.module.ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
        } catch (Exception e) {
            return "";
        }
    }

    private static SharedPreferences prefs() {
        return BaseApplication.Instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The business center conversation, or null when none is known. */
    public static synchronized ChatMsgHintModel getBusinessCenterModel() {
        String user = userKey();
        if (cached != null && user.equals(cachedUser))
            return cached;
        String json = prefs().getString(user, null);
        cached = json == null ? null : GsonFactory.getGson().fromJson(json, ChatMsgHintModel.class);
        cachedUser = user;
        return cached;
    }

    public static synchronized void saveBusinessCenterModel(ChatMsgHintModel model) {
        String user = userKey();
        prefs().edit().putString(user, GsonFactory.getGson().toJson(model)).apply();
        cached = model;
        cachedUser = user;
    }
}

package com.quaviro.sled.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaviro.sled.BaseApplication;

/** The action tip shown in a chat (set by a light app for a conversation), kept per chat id. */
public class ChatActionTipSharedPref {
    protected static final String SP_NAME = "ChatActionTip";

    protected static SharedPreferences sp() {
        return BaseApplication.Instance.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getActionTip(String chatId) {
        if (chatId == null)
            return null;
        return sp().getString(chatId, null);
    }

    /** An empty or null tip removes it. */
    public static void setActionTip(String chatId, String tip) {
        if (chatId == null)
            return;
        if (tip == null || tip.length() == 0)
            sp().edit().remove(chatId).apply();
        else
            sp().edit().putString(chatId, tip).apply();
    }
}

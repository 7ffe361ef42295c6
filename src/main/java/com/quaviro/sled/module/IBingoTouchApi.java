package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.util.Method;

/**
 * The result callback receives Integer, Integer and Intent. updateTabBadge takes the badge number
 * as a String and reports a boolean.
 */
public interface IBingoTouchApi {

    /**
     * 启动bingotouch开发版入口页面
     * @param context
     * @param title
     */
    public void startBTDevelopActivity(Context context, String title);

    /**
     * 启动activity,并等待返回
     * @param activity
     * @param intent
     * @param callbackListener
     */
    public void startActivityForResult(Context activity, Intent intent, Method.Action3<Integer,Integer,Intent> callbackListener);

    /**
     * 更新tab上面的应用图标的小红点显示
     * @param activity
     * @param number
     */
    public boolean updateTabBadge(Activity activity, String number);
}

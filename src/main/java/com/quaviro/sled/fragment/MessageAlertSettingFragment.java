/*
 * Builds a list of switch rows for message alerts. Each row starts from one getter of the setting
 * API and passes every toggle to the matching setter. The API object is fetched once and shared by
 * all rows. No row here changes another row, so turning off system notifications leaves the other
 * switches as they are on screen.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quaviro.sled.module.ISettingApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;

/**
 * New-message alerts: system notifications, chat messages, mentions, sound and vibration.
 */
public class MessageAlertSettingFragment extends SimplePageFragment {

    @Override
    protected String getDefaultTitle() {
        return "新消息提醒";
    }

    @Override
    protected View createContentView(final Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        // Fetched once and captured by every listener below.
        final ISettingApi api = ModuleApiManager.getSettingApi();
        // Each switch shows the value read when the page is built. Later changes made elsewhere
        // appear only when the view is built again.
        createSwitchRow(context, list, "接收新消息通知", api.getSysNotifyState(context), new Method.Action1<Boolean>() {
            @Override
            public void invoke(Boolean on) {
                api.setSysNotifyState(context, on);
            }
        });
        createSwitchRow(context, list, "聊天消息通知", api.getChatMsgState(context), new Method.Action1<Boolean>() {
            @Override
            public void invoke(Boolean on) {
                api.setChatMsgState(context, on);
            }
        });
        // Mention alerts have their own getter and setter, separate from the chat message switch
        // above.
        createSwitchRow(context, list, "@我的消息提醒", api.getaPeopleState(context), new Method.Action1<Boolean>() {
            @Override
            public void invoke(Boolean on) {
                api.setaPeopleState(context, on);
            }
        });
        createSwitchRow(context, list, "声音", api.getSoundState(context), new Method.Action1<Boolean>() {
            @Override
            public void invoke(Boolean on) {
                api.setSoundState(context, on);
            }
        });
        createSwitchRow(context, list, "振动", api.getVibrateState(context), new Method.Action1<Boolean>() {
            @Override
            public void invoke(Boolean on) {
                api.setVibrateState(context, on);
            }
        });
        // Reminders for dynamic posts follow the same read-on-build, write-on-toggle pattern as
        // the rows above.
        createSwitchRow(context, list, "动态提醒", api.getDynamicRemindState(context), new Method.Action1<Boolean>() {
            @Override
            public void invoke(Boolean on) {
                api.setDynamicRemindState(context, on);
            }
        });
        return scroll[0];
    }
}

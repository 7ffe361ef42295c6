/*
 * Builds a scrolling list of settings rows, all driven by one setting API object fetched from
 * ModuleApiManager. The single switch row reads the communication mode when the page is built and
 * writes each toggle straight back through the API. Every other row opens a separate screen
 * through the API and passes the hosting activity. createListLayout hands back the scroll
 * container through a one-element array, and that container, not the inner list, is the page's
 * content view.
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
 * Function settings: communication mode, app lock, devices, data sync, chat history, network
 * diagnosis and phone number.
 */
public class FunctionFragment extends SimplePageFragment {

    @Override
    protected String getDefaultTitle() {
        return "功能设置";
    }

    @Override
    protected View createContentView(final Context context) {
        // createListLayout fills this one-slot array with the scrolling parent of the list it
        // returns. The page returns that parent so the rows can scroll.
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        // Fetched once and captured by every listener below, so all rows act on the same API
        // instance.
        final ISettingApi api = ModuleApiManager.getSettingApi();
        // The switch starts from the value read here, and each toggle passes the new state to the
        // API unchanged.
        createSwitchRow(context, list, "沟通模式", api.isCommunicationModeEnable(context), new Method.Action1<Boolean>() {
            @Override
            public void invoke(Boolean on) {
                api.setCommunicationModeEnable(context, on);
            }
        });
        createRow(context, list, "应用锁", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity2 is evaluated on each tap, so the activity hosting the page at that
                // moment is passed, not one captured when the row was built.
                api.goLockScreenSettingsActivity(getActivity2());
            }
        });
        createRow(context, list, "登录设备管理", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api.goBindDevicesActivity(getActivity2());
            }
        });
        createRow(context, list, "同步数据", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api.goSyncActivity(getActivity2());
            }
        });
        createRow(context, list, "清空聊天记录", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api.goClearChatFragment(getActivity2());
            }
        });
        createRow(context, list, "网络诊断", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api.goDiagnosisNetworkActivity(getActivity2());
            }
        });
        createRow(context, list, "更换手机号", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api.goReplacePhoneActivity(getActivity2());
            }
        });
        return scroll[0];
    }
}

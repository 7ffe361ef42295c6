/*
 * Shows the signed-in user's details as label and value rows, reading them once from the login
 * info when the view is built. A missing login, a missing user model or an exception leaves the
 * affected values null. Only the phone row and the change-password row respond to taps, each
 * opening a page of the settings module.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * The signed-in user's own card: name, account, department, phone and mail, with the entries to
 * change the password and the phone number.
 */
public class PersonalInfoFragment extends SimplePageFragment {

    @Override
    protected String getDefaultTitle() {
        return "个人信息";
    }

    @Override
    protected View createContentView(Context context) {
        // One-element array used as an out parameter: createListLayout puts the outer view in
        // scroll[0], which is returned as the page, and rows are added to list.
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        String name = null, loginId = null, org = null, mobile = null, email = null;
        try {
            LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
            if (loginInfo != null) {
                loginId = loginInfo.getLoginId();
                DUserModel user = loginInfo.getUserModel();
                if (user != null) {
                    name = user.getName();
                    org = user.getOrgName();
                    mobile = user.getMobile();
                    email = user.getEmail();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        createRow(context, list, "姓名", name, null);
        createRow(context, list, "账号", loginId, null);
        createRow(context, list, "部门", org, null);
        createRow(context, list, "手机", mobile, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModuleApiManager.getSettingApi().goReplacePhoneActivity(getActivity2());
            }
        });
        createRow(context, list, "邮箱", email, null);
        createRow(context, list, "修改密码", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModuleApiManager.getSettingApi().goChanagePwdActivity(getActivity2());
            }
        });
        return scroll[0];
    }
}

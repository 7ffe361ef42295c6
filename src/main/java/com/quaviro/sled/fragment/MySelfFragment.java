/*
 * Builds the "me" tab as one scrolling column: a header with a letter avatar, name and department,
 * groups of rows split by gaps, and a sign-out button at the bottom. The header and every row hand
 * off to the setting module API, looked up through ModuleApiManager on each click with the host
 * activity. fillUser reads the login info to fill the header when the view is built and again on
 * each resume, so profile changes show on return. Sign-out asks for confirmation first and then
 * calls the auth API's cancellation.
 */
package com.quaviro.sled.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ISettingApi;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * The "me" tab: the signed-in user's name and department, and the entries to the personal pages
 * and settings (each opens the page of the settings module); sign-out at the bottom.
 */
public class MySelfFragment extends SimplePageFragment {
    /**
     * Null until createContentView runs; fillUser checks them because onFragmentResume also calls
     * it.
     */
    protected TextView nameView;
    protected TextView orgView;

    @Override
    protected String getDefaultTitle() {
        return "我";
    }

    @Override
    protected View createContentView(Context context) {
        ScrollView scrollView = new ScrollView(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(0xFFFFFFFF);
        header.setPadding(dp(16), dp(16), dp(16), dp(16));
        TextView avatar = new TextView(context);
        avatar.setTextColor(0xFFFFFFFF);
        avatar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        avatar.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFF3A7BD5);
        // The oval drawable turns the square 60dp avatar view into a circle.
        avatar.setBackground(circle);
        header.addView(avatar, new LinearLayout.LayoutParams(dp(60), dp(60)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(14), 0, 0, 0);
        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        nameView.setTextColor(0xFF333333);
        orgView = new TextView(context);
        orgView.setTextColor(0xFF999999);
        texts.addView(nameView);
        texts.addView(orgView);
        // Zero width with weight 1 gives the name and department column all width left beside the
        // avatar.
        header.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingApi().goPersonalInfoActivity(getActivity2());
            }
        });
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerLp.bottomMargin = dp(12);
        list.addView(header, headerLp);

        // Called after nameView and orgView exist so it fills them; its returned name also feeds
        // the avatar letter.
        String userName = fillUser();
        // The avatar shows the first character of the name, so "Alice" gives "A"; a null or empty
        // name gives "?".
        avatar.setText(TextUtils.isEmpty(userName) ? "?" : userName.substring(0, 1));

        // These rows pass only a label and a click handler, with no value text.
        createRow(context, list, "我的动态", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingApi().goMyDynamicActivity(getActivity2());
            }
        });
        createRow(context, list, "扫一扫", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingApi().goScanActivity(getActivity2());
            }
        });
        // Each gap is a blank 12dp view that splits the rows into groups.
        addGap(context, list);
        createRow(context, list, "新消息提醒", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingApi().goMessageAlertSettingActivity(getActivity2());
            }
        });
        createRow(context, list, "功能设置", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingApi().goFunctionActivity(getActivity2());
            }
        });
        createRow(context, list, "字体大小", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingApi().goTextSizeSettingActivity(getActivity2());
            }
        });
        createRow(context, list, "多语言", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingApi().startChangeLanguageFragment(getActivity2());
            }
        });
        createRow(context, list, "修改密码", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingApi().goChanagePwdActivity(getActivity2());
            }
        });
        createRow(context, list, "清除缓存", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingApi().goClearCacheActivity(getActivity2());
            }
        });
        addGap(context, list);
        createRow(context, list, "意见反馈", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingApi().goAdvicesActivity(getActivity2());
            }
        });
        createRow(context, list, "关于", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingApi().goAboutActivity(getActivity2());
            }
        });
        addGap(context, list);
        TextView logout = new TextView(context);
        logout.setText("退出登录");
        logout.setGravity(Gravity.CENTER);
        logout.setTextColor(0xFFF43530);
        logout.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        logout.setBackgroundColor(0xFFFFFFFF);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogout();
            }
        });
        list.addView(logout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        return scrollView;
    }

    /**
     * Fetched again on every call rather than kept in a field.
     */
    protected ISettingApi settingApi() {
        return ModuleApiManager.getSettingApi();
    }

    protected void addGap(Context context, LinearLayout list) {
        list.addView(new View(context), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(12)));
    }

    /**
     * Shows the signed-in user's name and department; returns the name.
     */
    protected String fillUser() {
        String name = null;
        String org = null;
        // Any exception from the auth API is printed and the header then shows whatever was read
        // before it, or empty text.
        try {
            LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
            DUserModel user = loginInfo == null ? null : loginInfo.getUserModel();
            if (user != null) {
                name = user.getName();
                org = user.getOrgName();
            }
            // The login id stands in when there is no user name, including when the user model is
            // missing.
            if (TextUtils.isEmpty(name) && loginInfo != null) {
                name = loginInfo.getLoginId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null values are shown as empty text.
        if (nameView != null) nameView.setText(name == null ? "" : name);
        if (orgView != null) orgView.setText(org == null ? "" : org);
        // May return null; the avatar code handles that case.
        return name;
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Refreshes the header each time the tab is resumed.
        fillUser();
    }

    protected void confirmLogout() {
        new AlertDialog.Builder(getActivity2())
                .setMessage("确定要退出登录吗？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sign-out runs only on the positive button; the negative button has no
                        // listener and just closes the dialog.
                        ModuleApiManager.getAuthApi().cancellation(getActivity2());
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}

package com.quaviro.sled.fragment;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.contact.OnCallClickListener;
import com.quaviro.sled.contact.OnEmailClickListener;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.EmailToModel;
import com.quaviro.sled.module.ModuleApiManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Properties;

/**
 * A colleague's card ("userId" extra, from the local contacts; a user they lack, such as one of
 * another enterprise, comes from the server): name, unit and post, with the mobile and telephone
 * rows dialling the number and the e-mail row opening a mail to the address, and the button that opens the chat
 * with them. Where the caller asks ("isAllowCreateGroup", "addUserVisible"), it also creates a group with them and
 * opens adding a friend.
 */
public class ContactUserCardFragment extends SimplePageFragment {
    public static final String EXTRA_USER_ID = "userId";

    @Override
    protected String getDefaultTitle() {
        return "个人名片";
    }

    @Override
    protected View createContentView(Context context) {
        String userId = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_USER_ID);
        DUserModel user = userId == null ? null : DUserModel.getUserById(userId);
        android.view.ViewGroup[] scroll = new android.view.ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        if (user != null)
            show(context, list, user);
        else if (userId != null)
            ModuleApiManager.getContactApi().getUserByIdRemote(userId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(remote -> show(context, list, remote), e -> createRow(context, list, "用户不存在", null, null));
        else
            createRow(context, list, "用户不存在", null, null);
        return scroll[0];
    }

    protected void show(Context context, LinearLayout list, DUserModel user) {
        TextView name = new TextView(context);
        name.setText(user.getName());
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        name.setTextColor(0xFF333333);
        name.setGravity(Gravity.CENTER);
        name.setBackgroundColor(0xFFFFFFFF);
        name.setPadding(dp(16), dp(24), dp(16), dp(24));
        list.addView(name);
        createRow(context, list, "部门", user.getOrgName(), null);
        createRow(context, list, "职位", user.getPostDescription(), null);
        createRow(context, list, "手机", user.getMobile(), new OnCallClickListener(getActivity(), user.getMobile()));
        createRow(context, list, "电话", user.getTelephone(), new OnCallClickListener(getActivity(), user.getTelephone()));
        EmailToModel to = new EmailToModel();
        to.setAddress(user.getEmail());
        to.setName(user.getName());
        createRow(context, list, "邮箱", user.getEmail(), new OnEmailClickListener(context, to));
        createButton(context, list, "发消息", v -> ModuleApiManager.getMsgCenterApi()
                .goToActivityChat(context, user.getECode(), user.getUserId(), user.getName(), 1));
        if (getIntent().getBooleanExtra("isAllowCreateGroup", false))
            createButton(context, list, "发起群聊", v -> {
                Properties properties = new Properties();
                properties.setProperty("userIds", user.getUserId());
                ModuleApiManager.getContactApi().createGroup(context, false, properties, null);
            });
        if (getIntent().getBooleanExtra("addUserVisible", false))
            createButton(context, list, "添加好友", v -> ModuleApiManager.getContactApi().startAddFriend(context));
    }
}

/*
 * createContentView reads the account id from the intent and builds an empty list. It then passes
 * a lookup to ContactApi.background: the local DAccountModel record if one exists, otherwise the
 * result of syncAccountData. The result goes to show, which fills the shared list field with rows
 * and the chat button. A failure adds a single not-found row instead. The list field is set before
 * the lookup starts because both callbacks write into it.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.module.ContactApi;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * A service account's card ("accountId" extra; one the local contacts lack comes from the server): its name, code
 * and description, and the button that opens its chat.
 */
public class ContactAccountCardFragment extends SimplePageFragment {
    protected LinearLayout list;

    @Override
    protected String getDefaultTitle() {
        return "服务号名片";
    }

    @Override
    protected View createContentView(Context context) {
        final String accountId = getIntent() == null ? null : getIntent().getStringExtra("accountId");
        ViewGroup[] scroll = new ViewGroup[1];
        list = createListLayout(context, scroll);
        ContactApi.background(() -> {
            DAccountModel account = DAccountModel.getById(accountId);
            return account != null ? account : ModuleApiManager.getContactApi().syncAccountData(accountId);
        }).subscribe(this::show, e -> createRow(list.getContext(), list, "服务号不存在", null, null));
        return scroll[0];
    }

    protected void show(final DAccountModel account) {
        final Context context = getActivity2();
        // When getActivity2 gives no activity, show adds nothing, so a late result builds no rows.
        if (context == null)
            return;
        // The first row is enlarged to 18 and carries the name, with the follow state on its
        // right.
        createRow(context, list, account.getName(), account.isFollow() ? "已关注" : "未关注", null)[0].setTextSize(18);
        createRow(context, list, "账号", account.getCode(), null);
        createRow(context, list, "简介", account.getDescription(), null);
        createButton(context, list, "进入服务号", v -> ModuleApiManager.getMsgCenterApi()
                .goToActivityChat(context, account.getECode(), account.getAccountId(), account.getName(), 5));
    }
}

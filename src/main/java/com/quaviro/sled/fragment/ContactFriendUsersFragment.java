/*
 * createContentView runs the friend query on the calling thread and adds one row per friend, with
 * the enterprise name on the right. When no row was added, it adds a placeholder row. Each row's
 * listener captures its own user, so a tap opens that user's card.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * The user's friends (users of other enterprises, from the local contacts); a friend opens the user's card.
 */
public class ContactFriendUsersFragment extends SimplePageFragment {

    @Override
    protected String getDefaultTitle() {
        return "常用好友";
    }

    @Override
    protected View createContentView(final Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        for (final DUserModel user : DUserModel.getFriendQuery(null).queryList())
            createRow(context, list, user.getName(), user.getEName(), v -> ModuleApiManager.getContactApi().startContactUserCardActivity(context, user.getUserId()));
        if (list.getChildCount() == 0)
            createRow(context, list, "暂无好友", null, null);
        return scroll[0];
    }
}

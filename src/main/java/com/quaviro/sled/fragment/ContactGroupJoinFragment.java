/*
 * The invites extra picks one of two server lists, and the same flag picks the title. Each list
 * goes to its own show method, which turns every entry into a row through addRow, or adds a
 * placeholder when the list is empty. A failed request goes to showError. Because addRow attaches
 * the join action, public groups and invitations are joined the same way, by group id alone.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.GroupInviteModel;
import com.quaviro.sled.module.ContactApi;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.List;

/**
 * Groups to join, from the server: the public groups, or with the "invites" extra the groups the user is invited
 * to. A tap joins the group and opens its chat.
 */
public class ContactGroupJoinFragment extends SimplePageFragment {
    protected LinearLayout list;

    @Override
    protected String getDefaultTitle() {
        return getIntent() != null && getIntent().getBooleanExtra("invites", false) ? "群邀请" : "加入群";
    }

    @Override
    protected View createContentView(Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        list = createListLayout(context, scroll);
        // The extra is read the same way as in the title, so both agree; a missing intent means
        // the public list.
        if (getIntent() != null && getIntent().getBooleanExtra("invites", false))
            ContactApi.background(() -> ContactApi.result(ContactService.Instance.getGroupInvites())).subscribe(this::showInvites, this::showError);
        else
            ContactApi.background(() -> ContactApi.result(ContactService.Instance.getPublicGroups())).subscribe(this::showGroups, this::showError);
        return scroll[0];
    }

    protected void showGroups(List<DGroupModel> groups) {
        for (DGroupModel group : groups)
            addRow(group.getName(), "加入", group.getGroupId());
        if (groups.isEmpty())
            createRow(list.getContext(), list, "暂无可加入的群", null, null);
    }

    protected void showInvites(List<GroupInviteModel> invites) {
        for (GroupInviteModel invite : invites)
            addRow(invite.getSenderName() + "邀请你加入" + invite.getGroupName(), "同意", invite.getGroupId());
        if (invites.isEmpty())
            createRow(list.getContext(), list, "暂无群邀请", null, null);
    }

    protected void addRow(String text, String action, final String groupId) {
        // joinGroup gets no enterprise code here, only the group id. The context is taken from
        // getActivity2 at tap time.
        createRow(list.getContext(), list, text, action, v -> ModuleApiManager.getContactApi().joinGroup(getActivity2(), null, groupId));
    }

    protected void showError(Throwable e) {
        createRow(list.getContext(), list, com.quaviro.sled.exception.CustomException.formatMessage(e, "加载失败"), null, null);
    }
}

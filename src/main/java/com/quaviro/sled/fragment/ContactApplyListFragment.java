/*
 * One background call fetches both lists and packs them into an Object array: applies at index 0
 * and invites at index 1. The success callback relies on that order when it casts them back. show
 * then adds one row per apply and one InviteRecordViewHolder view per invite. It adds a
 * placeholder row only when both lists are empty. An error in either request shows one row with
 * the formatted message, and neither list is drawn.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quaviro.contact.view.viewholder.InviteRecordViewHolder;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.model.ApplyFriendUserModel;
import com.quaviro.sled.model.InviteRecordModel;
import com.quaviro.sled.module.ContactApi;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.List;

/**
 * The requests to the user, from the server: friend requests (a tap agrees, and the new friend is synced into the
 * contacts) and the invitations of enterprises (InviteRecordViewHolder rows, whose button joins the enterprise).
 */
public class ContactApplyListFragment extends SimplePageFragment {
    protected LinearLayout list;

    @Override
    protected String getDefaultTitle() {
        return "新的朋友";
    }

    @Override
    protected View createContentView(Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        list = createListLayout(context, scroll);
        ContactApi.background(() -> new Object[]{ContactApi.result(ContactService.Instance.getFriendApplies()),
                ContactApi.result(ContactService.Instance.getEnterpriseInvites())})
                .subscribe(r -> show((List<ApplyFriendUserModel>) r[0], (List<InviteRecordModel>) r[1]),
                        e -> createRow(list.getContext(), list, CustomException.formatMessage(e, "加载失败"), null, null));
        return scroll[0];
    }

    protected void show(List<ApplyFriendUserModel> applies, List<InviteRecordModel> invites) {
        if (getActivity2() == null)
            return;
        for (final ApplyFriendUserModel apply : applies) {
            final android.widget.TextView[] row = createRow(getActivity2(), list, apply.getTargetUserName() + "：" + apply.getContent(), "同意", null);
            ((View) row[0].getParent()).setOnClickListener(v -> ContactApi.background(() -> {
                ContactApi.result(ContactService.Instance.friendApprove(apply.getTargetUserId()));
                ModuleApiManager.getContactApi().syncUserData();
                return true;
            }).subscribe(r -> row[1].setText("已同意"), e -> toast(CustomException.formatMessage(e, "操作失败"))));
        }
        for (InviteRecordModel invite : invites) {
            InviteRecordViewHolder holder = new InviteRecordViewHolder(getActivity2());
            holder.setModel(invite);
            list.addView(holder.itemView);
        }
        if (applies.isEmpty() && invites.isEmpty())
            createRow(getActivity2(), list, "暂无新的请求", null, null);
    }
}

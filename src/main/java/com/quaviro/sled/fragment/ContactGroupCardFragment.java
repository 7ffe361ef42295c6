/*
 * createContentView fetches the group and its members in one background call, packed into an
 * Object array with the group at index 0 and the members at index 1. The success callback casts
 * them back and passes them to show. show decides from the member list whether the signed-in user
 * belongs to the group. That flag picks the send or join button and gates the background row.
 * chooseChatBackground opens the picture selector, uploads the picked file, stores the returned
 * path for the group and posts a ChatBackgroundModel event.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.GroupUserModel;
import com.quaviro.sled.module.ContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.CommonEventBus;
import com.quaviro.sled.util.UserSettingUtil;

import java.util.ArrayList;

import java.util.List;

/**
 * A group's card ("groupId" extra, from the server): its name and members (a member opens the user's card), its
 * bulletins, and the button that opens the group's chat, or for one who is not in the group, joins it. Opened from
 * the chat ("canSetChatBackground"), it also sets the chat's background picture.
 */
public class ContactGroupCardFragment extends SimplePageFragment {
    protected LinearLayout list;

    @Override
    protected String getDefaultTitle() {
        return "群名片";
    }

    @Override
    protected View createContentView(Context context) {
        final String groupId = getIntent() == null ? null : getIntent().getStringExtra("groupId");
        ViewGroup[] scroll = new ViewGroup[1];
        list = createListLayout(context, scroll);
        ContactApi.background(() -> new Object[]{ContactService.getGroupByGroupId(groupId).blockingFirst(),
                ContactApi.result(ContactService.Instance.getGroupUsers(groupId, null, 1, 500, false))})
                .subscribe(r -> show((DGroupModel) r[0], (List<GroupUserModel>) r[1]),
                        e -> createRow(list.getContext(), list, "群不存在", null, null));
        return scroll[0];
    }

    protected void show(final DGroupModel group, List<GroupUserModel> members) {
        final Context context = getActivity2();
        if (context == null)
            return;
        createRow(context, list, group.getName(), "群聊", null)[0].setTextSize(18);
        createRow(context, list, "群成员", members.size() + "人", null);
        boolean isMember = false;
        for (final GroupUserModel member : members) {
            // The |= keeps the flag true once any member's id equals the signed-in user's id. The
            // loop still runs on and adds every member row instead of stopping at the match.
            isMember |= member.getUserId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
            // The owner is labelled as owner in place of the unit name.
            createRow(context, list, member.getName(), member.isOwner() ? "群主" : member.getOrgName(),
                    v -> ModuleApiManager.getContactApi().startContactUserCardActivity(context, member.getUserId()));
        }
        createRow(context, list, "群公告", null, v -> ModuleApiManager.getContactApi().startBulletinListActivity(context, group.getGroupId()));
        // The background row needs both membership and the caller's canSetChatBackground extra,
        // which defaults to false.
        if (isMember && getIntent().getBooleanExtra("canSetChatBackground", false))
            createRow(context, list, "设置聊天背景", null, v -> chooseChatBackground(group.getGroupId()));
        if (isMember)
            createButton(context, list, "发消息", v -> ModuleApiManager.getMsgCenterApi()
                    .goToActivityChat(context, group.getECode(), group.getGroupId(), group.getName(), 2));
        else
            createButton(context, list, "加入群", v -> ModuleApiManager.getContactApi().joinGroup(context, group.getECode(), group.getGroupId()));
    }

    /** A picture of the album, uploaded, becomes the background of the group's chat (the chat is told). */
    protected void chooseChatBackground(final String groupId) {
        startActivityForResult(ModuleApiManager.getDiskApi().getPicSelectorIntent(getActivity2()), getBaseActivity().new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                // A result other than RESULT_OK, a missing intent, or an absent or empty file list
                // ends the handler with no upload.
                final ArrayList<FileModel> files = resultCode != Activity.RESULT_OK || data == null ? null : (ArrayList<FileModel>) data.getSerializableExtra("fileData");
                if (files == null || files.isEmpty())
                    return;
                // Only the first picked file is read, whole, into memory, and its bytes are
                // uploaded inside the background callable. The value the upload returns is the
                // path stored for the group.
                ContactApi.background(() -> HttpRequestClient.uploadFile(java.nio.file.Files.readAllBytes(new java.io.File(files.get(0).getFilePath()).toPath())))
                        .subscribe(filePath -> {
                            // The setting is saved before the event is posted, so a listener that
                            // reads it on the ChatBackgroundModel event finds the new path.
                            UserSettingUtil.setChatBackgroudImage(groupId, filePath);
                            CommonEventBus.getInstance().post(new CommonEventBus.ChatBackgroundModel(2, groupId));
                            toast("聊天背景已设置");
                        }, e -> toast(CustomException.formatMessage(e, "设置失败")));
            }
        });
    }
}

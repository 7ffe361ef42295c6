/*
 * Turns group control messages into summary text and local side effects: members joining, being
 * removed or leaving, dismissal, renames, transfers, admin changes and bulletin deletion.
 * onProcess hands control-type messages to processGroupCtr. That method wraps processGroupCtrCore,
 * so a parse or lookup exception leaves the raw content as the message keyword instead of
 * escaping. The core method parses the JSON content and switches on its integer cmd. It writes the
 * display text into the message keyword, and may delete the local group, leave a location-sharing
 * session, broadcast GROUP_SINGLE_CHANGED, or start a delayed background resync. Unless a branch
 * returns early, it then marks the message read, saves it, and updates visibility and the unread
 * count.
 */
package com.quaviro.sled.apns.processor;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.LocationShare.LocationShareHelper;
import com.quaviro.sled.LocationShare.SingleLocationShareService;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DLocationShareSessionModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.GroupInviteModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.TopMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.MessageHelper;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends ProcessorBase; the instance path only adds control-message handling, while the static
 * methods can be called directly with any context and message.
 */
public class GroupProcessor extends ProcessorBase {
    private final String Tag = "GroupProcessor";
    public GroupProcessor(Context context) {
        super(context);
    }

    @Override
    public boolean onProcess(final MessageModel msg) {
        // When processCommon reports the message as handled, neither the group handling nor the
        // base processing runs, and false is returned.
        if (processCommon(mContext, msg)){
            return false;
        }

        // 控制消息
        if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_CTRL){
            // The result of the control processing is ignored here; the message goes on to the
            // base processor either way, and onProcess returns false on both paths.
            processGroupCtr(mContext, msg);
        }

        // Runs after control handling, so the base class receives the message after any keyword
        // and read-flag changes made above.
        super.onProcess(msg);
        return false;
    }

    /**
     * Returns the visibility chosen by processGroupCtrCore, or true when it throws; in that case
     * the content is written back through updateMsgContent and is also set and persisted as the
     * keyword, so the chat shows the unparsed text instead of losing the message.
     */
    public static boolean processGroupCtr(Context context, MessageModel msg){
        try {
            LogPrint.debug("ctrl msg content: " + msg.getContent());
            return processGroupCtrCore(context, msg);
        }catch (Exception ex){
            ex.printStackTrace();
            MessageOperateApi.updateMsgContent(msg);
            msg.setKeyword(msg.getContent());
            MessageOperateApi.updateMsgKeyword(msg);
            return true;
        }
    }

    /**
     * Starts a one-off thread that waits 3 seconds, then refreshes user data and then all group
     * data with syncGroupData(false); failures are only printed. Callers return at once, so the
     * refresh runs detached from the message handling, with no ordering beyond the delay.
     */
    protected static void sleepSyncIncrement() {
        new Thread() {
            public void run() {
                try {
                    sleep(3000); //等待3秒再同步
                    ModuleApiManager.getContactApi().syncUserData();
                    ModuleApiManager.getContactApi().syncGroupData(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }catch (Throwable tr) {
                    tr.printStackTrace();
                }
            };
        }.start();
    }

    /**
     * Same delay and user refresh as sleepSyncIncrement, but the group sync is chosen by whether
     * groupId is stored locally.
     */
    protected static void sleepSyncGroup(final String groupId) {
        new Thread() {
            public void run() {
                try {
                    sleep(3000); //等待3秒再同步
                    ModuleApiManager.getContactApi().syncUserData();
                    // Looked up after the 3-second sleep, so a group saved in the meantime counts
                    // as present.
                    DGroupModel dGroup = DGroupModel.getById(groupId);
                    if (dGroup == null){
                        ModuleApiManager.getContactApi().syncGroupData(groupId); //本地不存在的群聊，单独获取该群
                    }else{
                        // Known group: a general group refresh, the same as sleepSyncIncrement.
                        ModuleApiManager.getContactApi().syncGroupData(false);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }catch (Throwable tr) {
                    tr.printStackTrace();
                }
            };
        }.start();
    }

    /**
     * Decodes msg.getContent() as JSON, switches on its cmd field, and returns whether the message
     * should be visible; JSON errors propagate to processGroupCtr. Case bodies either break to the
     * shared read/save/visibility step at the end or return early, which skips that step entirely.
     */
    public static boolean processGroupCtrCore(final Context context, MessageModel msg) throws Exception {
        // Starts as visible. Cases 7, 9, 10 and 12 set it false, case 8 sets it false when it
        // produced no text, case 13 sets it true, and the default branch takes the answer from
        // processUnkonwMsg.
        boolean isVisible = true;
        JSONObject json = new JSONObject(msg.getContent());
        // getInt throws when cmd is missing or cannot be converted to an int, which sends the
        // message to processGroupCtr's fallback.
        int cmd = json.getInt("cmd");
        String logionUserId = null;
        try {
            // The current user id comes from the auth API; if that call chain throws, the id saved
            // in shared preferences is used instead.
            logionUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId();
        } catch (Exception e) {
            e.printStackTrace();
            logionUserId = SharedPrefManager.getInstance(context).getLoginUserId();
        }
        // Normalised so that the logionUserId.equals(...) calls below do not throw on a null
        // receiver.
        if (logionUserId == null)
            logionUserId = "";

        switch(cmd) {
            case 0 : // 加入群聊
            {
                msg.setKeyword("");
                // Collects the summary lines; later sections append to it with a newline
                // separator.
                StringBuilder str = new StringBuilder();
                String fromName = msg.getFromName();
                // fromName becomes the localised "you" when the current user sent the message; it
                // is used only by the self-join and list-join texts.
                if (msg.getFromId().equals(logionUserId)){
                    fromName = UITools.getLocaleTextResource(R.string.you);
                }

                String joinedUsersString = JsonUtil.getString(json, "params");
                String toJoinUsersString = JsonUtil.getString(json, "toJoinUsers");
                // Passing null as the default lets the code below detect that joinType was absent.
                Integer joinType = JsonUtil.getInteger(json, "joinType", null);

                // Infers the join type when joinType is absent: a params array of exactly one
                // entry whose raw text contains the sender's id counts as a self-join (1),
                // anything else as a list join (0). Example: sender u7 with params
                // [{"user_id":"u7","user_name":"Ann"}] gives 1; the same sender with two entries
                // gives 0. The containment is a substring test on the raw JSON, not a comparison
                // of user_id.
                if (joinType == null && joinedUsersString != null){
                    JSONArray jsonArray = new JSONArray(joinedUsersString);
                    if (jsonArray != null && jsonArray.length() == 1 && joinedUsersString.contains(msg.getFromId())){
                        joinType = 1;
                    }else{
                        joinType = 0;
                    }
                }
                // Still null only when params is absent as well; the list-join branch then shows
                // nothing unless pending applicants are listed.
                if (joinType == null){
                    joinType = 0;
                }


                // Join by code and join by invitation read only the first params entry, the user
                // who joined; any further entries are ignored.
                if (joinType == 3){ //通过码加入
                    JSONArray jsonArray = new JSONArray(joinedUsersString);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    String inviteUserId = jsonObject.getString("user_id");
                    String inviteUserName = jsonObject.getString("user_name");

                    if (inviteUserId.equals(logionUserId)){
                        str.append(UITools.getLocaleTextResource(R.string.group_invite_success_for_receiver));
                    }else{
                        str.append(StringUtil.format(UITools.getLocaleTextResource(R.string.__joined_group_by_code), inviteUserName));
                    }
                }else if (joinType == 2){ //邀请加入
                    JSONArray jsonArray = new JSONArray(joinedUsersString);
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    String inviteUserId = jsonObject.getString("user_id");
                    String inviteUserName = jsonObject.getString("user_name");

                    // Three views of one invitation: the inviter sees the invitee's name, the
                    // invitee sees the receiver success text, and everyone else sees both the
                    // inviter's and the invitee's names.
                    if (msg.getFromId().equals(logionUserId)) { //邀请人
                        str.append(StringUtil.format(UITools.getLocaleTextResource(R.string.group_invite_success_for_sender), inviteUserName));
                    }else if (logionUserId.equals(inviteUserId) ) { //被邀请人
                        str.append(UITools.getLocaleTextResource(R.string.group_invite_success_for_receiver));
                    } else { //其他成员
                        str.append(StringUtil.format(UITools.getLocaleTextResource(R.string.group_invite_success_for_normal), msg.getFromName(), inviteUserName));
                    }
                }else if (joinType == 1){ //自己加入
                    // The joiner sees the receiver success text; other members see the joiner's
                    // name, or the localised "you" substitution from above.
                    if (logionUserId.equals(msg.getFromId())) {
                        str.append(UITools.getLocaleTextResource(R.string.group_invite_success_for_receiver));
                    }else{
                        str.append(StringUtil.format(UITools.getLocaleTextResource(R.string.join_a_group), fromName));
                    }
                }else {
                    // List join: names every added user except the current user, who is
                    // represented by the localised "you" instead.
                    if (!TextUtils.isEmpty(joinedUsersString)) {
                        boolean containSelf = false;
                        ArrayList<String> joinedNames = new ArrayList<>();

                        JSONArray jsonArray = new JSONArray(joinedUsersString);
                        int len = jsonArray.length();
                        if (len > 0) {
                            for (int i = 0; i < len; i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String userId = jsonObject.getString("user_id");
                                String userName = jsonObject.getString("user_name");

                                // Each entry either sets containSelf or adds a name; repeated
                                // entries for the current user only set the flag again.
                                if (logionUserId.equals(userId)) {
                                    containSelf = true;
                                } else {
                                    joinedNames.add(userName);
                                }
                            }
                            String joinedNamesString;
                            // Example: entries for the current user, Bob and Cy give "you" + "and"
                            // + "Bob、Cy", with both localised words lowercased; entries for only
                            // Bob and Cy give "Bob、Cy".
                            if (containSelf) {
                                joinedNamesString = UITools.getLocaleTextResource(R.string.you).toLowerCase();
                                if (!joinedNames.isEmpty())
                                    joinedNamesString += UITools.getLocaleTextResource(R.string.and).toLowerCase() + ArrayUtil.join(joinedNames, "、");
                            } else
                                joinedNamesString = ArrayUtil.join(joinedNames, "、");

                            if (msg.getFromId().equals(logionUserId) && containSelf) { //自己发出且包含自己时显示受邀成功
                                str.append(UITools.getLocaleTextResource(R.string.group_invite_success_for_receiver));
                            } else {
                                // Otherwise added_to_the_group is filled with the sender (or
                                // "you") and the joined names.
                                str.append(StringUtil.format(UITools.getLocaleTextResource(R.string.added_to_the_group), fromName, joinedNamesString));
                            }
                        }
                    }

                    // 申请加入群聊显示
                    if (msg.getFromId().equals(logionUserId) && !TextUtils.isEmpty(toJoinUsersString)){
                        // Pending applicants are listed only to the sender of the message.
                        ArrayList<String> toJoinNames = new ArrayList<>();
                        JSONArray jsonArray = new JSONArray(toJoinUsersString);
                        int len = jsonArray.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // getString throws when user_id is missing, so a malformed entry
                            // aborts processing into processGroupCtr's fallback.
                            jsonObject.getString("user_id");
                            String userName = jsonObject.getString("user_name");
                            toJoinNames.add(userName);
                        }
                        if (!toJoinNames.isEmpty()){
                            // A newline separates this line from any join text already built.
                            if (!TextUtils.isEmpty(str))
                                str.append("\n");
                            String toJoinNamesString = ArrayUtil.join(toJoinNames, "、");
                            str.append(StringUtil.format(UITools.getLocaleTextResource(R.string.invite_user_join_group_and_wait), toJoinNamesString));
                        }
                    }
                }

                msg.setKeyword(str.toString());

                // The resync is keyed on toId, while the broadcast below uses talkWithId;
                // sleepSyncGroup fetches just this group when it is not stored locally.
                sleepSyncGroup(msg.getToId());

                // The local broadcast carries the groupId extra so receivers can tell which
                // group's data changed.
                Intent intent = new Intent(DGroupModel.GROUP_SINGLE_CHANGED);
                intent.putExtra("groupId", msg.getTalkWithId());
                CMBaseApplication.Instance.sendLocalBroadcast(intent);
                break;
            }
            case 1 : // 移出群聊
            {
                // params holds a JSON object encoded as a string; each field falls back to an
                // empty string when absent.
                JSONObject paramsJSONObject = new JSONObject(json.getString("params"));

                String beRemovedUserId = "";
                if(paramsJSONObject.has("user_id")){
                    beRemovedUserId = paramsJSONObject.getString("user_id");
                }

                String beRemovedUserName = "";
                if(paramsJSONObject.has("user_name")){
                    beRemovedUserName = paramsJSONObject.getString("user_name");
                }

                String groupId = "";
                if(paramsJSONObject.has("group_id")){
                    groupId = paramsJSONObject.getString("group_id");
                }

                // Looked up before any deletion below, so null means the group was not stored
                // locally when the message arrived.
                DGroupModel groupModel = DGroupModel.getById(groupId);

                // When the current user is removed while a location-sharing session in this
                // conversation is running and joined, the user leaves it both through the APN
                // leave handler and through usersLeave with the logged-in user model.
                if (beRemovedUserId.equals(logionUserId)){
                    if (DLocationShareSessionModel.isRunning(msg.getTalkWithType(), SingleLocationShareService.createLocalSessionId(msg.getTalkWithId())) &&
                            //含有共享位置会话且， 自己已参加都需要进行本地的离开共享
                            DLocationShareSessionModel.isJoin(msg.getTalkWithType(), SingleLocationShareService.createLocalSessionId(msg.getTalkWithId()))
                    ){
                        LocationShareHelper.handleAPNLocationShareLeave(msg.getTalkWithType(), msg.getTalkWithId(), logionUserId);

                        List<DUserModel> userModels = new ArrayList<>();
                        userModels.add(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel());
                        LocationShareHelper.usersLeave(msg.getTalkWithType(), msg.getTalkWithId(), userModels);
                    }
                }else{
                    // For another removed user only that user leaves the session, represented by a
                    // DUserModel built from the id and name in params.
                    if (DLocationShareSessionModel.isRunning(msg.getTalkWithType(), SingleLocationShareService.createLocalSessionId(msg.getTalkWithId())) &&
                            //含有共享位置会话且， 自己已参加都需要进行本地的离开共享
                            DLocationShareSessionModel.isJoin(msg.getTalkWithType(), SingleLocationShareService.createLocalSessionId(msg.getTalkWithId()))
                            ){
                        DUserModel user = new DUserModel();
                        user.setUserId(beRemovedUserId);
                        user.setName(beRemovedUserName);

                        LocationShareHelper.usersLeave(msg.getTalkWithType(), msg.getTalkWithId(), Collections.singletonList(user));
                    }
                }

                // Three outcomes. Another user removed from a group not stored locally returns
                // visible without broadcasting. The current user being removed, or an owner or
                // admin viewing the change, updates the keyword and broadcasts. An ordinary member
                // seeing someone else removed only resyncs and returns without a keyword. Both
                // early returns skip the read/save step.
                if (!beRemovedUserId.equals(logionUserId) && groupModel==null){
                    //别人被踢出群，自己不在群中，那么就不需要更新群信息
                    return isVisible;
                }else if (groupModel==null || (logionUserId.equals(groupModel.getOwnerId()) || groupModel.isAdmin(logionUserId)) || beRemovedUserId.equals(logionUserId)) {
                    if(beRemovedUserId.equals(logionUserId)) {
                        // Removal of the current user: the group id is recorded as invalid, and
                        // the local group and its invites are deleted.
                        SharedPrefManager.getInstance(context).saveInvalidGroupId(groupId);
                        msg.setKeyword(UITools.getLocaleTextResource(R.string.you_has_existed_group));
                        DGroupModel.delete(groupId);
                        GroupInviteModel.deleteByGroupId(groupId);
                    } else{
                        // Only another user's removal resyncs; the self-removal path deletes the
                        // group locally instead.
                        sleepSyncIncrement();
                        msg.setKeyword(StringUtil.format(UITools.getLocaleTextResource(R.string.who_has_existed_group), beRemovedUserName));
                    }

                    Intent intent = new Intent(DGroupModel.GROUP_SINGLE_CHANGED);
                    intent.putExtra("groupId", msg.getTalkWithId());
                    CMBaseApplication.Instance.sendLocalBroadcast(intent);
                }else {
                    sleepSyncIncrement();
                    return isVisible;
                }
                break;
            }
            case 2 : // 批量移出群聊
            {
                // params is either a JSON array of removed users or a single JSON object; its
                // first character decides which parser is used.
                String params = json.getString("params");
                String beRemoveUserId = null;
                String beRemoveUserName = null;
                String groupId = null;
                DGroupModel dGroup = null;
                // Set only in the array form; the single-object form handles the current user
                // inline.
                boolean removeMe = false;

                if (params.startsWith("[")){
                    JSONArray jsonArray = new JSONArray(params);
                    ArrayList<String> otherUserNames = new ArrayList<>();
                    ArrayList<DUserModel> otherUserds = new ArrayList<>();
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // The group id and group lookup come from the first entry only; group_id
                        // on later entries is ignored.
                        if(i == 0){
                            groupId = "";
                            if (jsonObject.has("group_id")){
                                groupId = jsonObject.getString("group_id");
                            }
                            // Read before the deletion further down, so dGroup stays non-null for
                            // a locally stored group, and the broadcast at the end can still fire
                            // when the current user was removed.
                            dGroup = DGroupModel.getById(groupId);
                        }

                        beRemoveUserId = "";
                        if (jsonObject.has("user_id")){
                            beRemoveUserId = jsonObject.getString("user_id");
                        }

                        beRemoveUserName = "";
                        if (jsonObject.has("user_name")){
                            beRemoveUserName = jsonObject.getString("user_name");
                        }


                        // The current user only sets removeMe; everyone else is collected both as
                        // a name and as a DUserModel for the location-sharing leave.
                        if (beRemoveUserId.equals(logionUserId)) {
                            removeMe = true;
                        }else{
                            otherUserNames.add(beRemoveUserName);
                            DUserModel userModel = new DUserModel();
                            userModel.setName(beRemoveUserName);
                            userModel.setUserId(beRemoveUserId);
                            otherUserds.add(userModel);
                        }
                    }
                    // Example: removing Bob, Cy and the current user gives otherNames "Bob、Cy" and
                    // removeMe true.
                    String otherNames = ArrayUtil.join(otherUserNames, "、");

                    // The sender sees you_already_have_out_of_group with the other names; no
                    // location-sharing leave or local deletion happens on this path.
                    if (msg.getFromId().equals(logionUserId)) {
                        msg.setKeyword(StringUtil.format(UITools.getLocaleTextResource(R.string.you_already_have_out_of_group), otherNames));
                    }else{
                        if (DLocationShareSessionModel.isRunning(msg.getTalkWithType(), SingleLocationShareService.createLocalSessionId(msg.getTalkWithId())) &&
                                //含有共享位置会话且， 自己已参加都需要进行本地的离开共享
                                DLocationShareSessionModel.isJoin(msg.getTalkWithType(), SingleLocationShareService.createLocalSessionId(msg.getTalkWithId()))
                                ){
                            // Only the other removed users leave the session here; the current
                            // user's own leave is handled inside the removeMe branch.
                            LocationShareHelper.usersLeave(msg.getTalkWithType(), msg.getTalkWithId(), otherUserds);
                        }
                        if (removeMe) {
                            // Same local cleanup as a single removal of the current user: group
                            // and invites deleted, id recorded as invalid.
                            DGroupModel.delete(groupId);
                            GroupInviteModel.deleteByGroupId(groupId);
                            SharedPrefManager.getInstance(context).saveInvalidGroupId(groupId);

                            String msgContent = UITools.getLocaleTextResource(R.string.you).toLowerCase();
                            if (!TextUtils.isEmpty(otherNames)) {
                                msgContent += UITools.getLocaleTextResource(R.string.and) + otherNames;
                            }
                            // The keyword shown is you_were_kicked_out_of_the_group_by, filled
                            // with the sender's name.
                            msgContent = StringUtil.format(UITools.getLocaleTextResource(R.string.you_were_kicked_out_of_the_group_by), msg.getFromName());
                            msg.setKeyword(msgContent);

                            //如果含有共享位置会话且， 自己是被移除人的，那么做退出共享
                            if (DLocationShareSessionModel.isRunning(msg.getTalkWithType(), SingleLocationShareService.createLocalSessionId(msg.getTalkWithId())) &&
                                //含有共享位置会话且， 自己已参加都需要进行本地的离开共享
                                DLocationShareSessionModel.isJoin(msg.getTalkWithType(), SingleLocationShareService.createLocalSessionId(msg.getTalkWithId()))
                            ){
                                // This leave uses the auth API's user id directly, not
                                // logionUserId.
                                LocationShareHelper.handleAPNLocationShareLeave(msg.getTalkWithType(), msg.getTalkWithId(), ModuleApiManager.getAuthApi().getLoginInfo().getUserId());

                                List<DUserModel> userModels = new ArrayList<>();
                                userModels.add(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel());
                                LocationShareHelper.usersLeave(msg.getTalkWithType(), msg.getTalkWithId(), userModels);
                            }
                        }else if (dGroup!=null && (logionUserId.equals(dGroup.getOwnerId()) || dGroup.isAdmin(logionUserId))){
                            msg.setKeyword(StringUtil.format(UITools.getLocaleTextResource(R.string.who_already_have_out_of_group), msg.getFromName(), otherNames));
                        }else {
                            msg.setKeyword(StringUtil.format(UITools.getLocaleTextResource(R.string.who_has_existed_group), otherNames));
                        }
                    }
                    // The array form always resyncs, whichever branch set the keyword.
                    sleepSyncIncrement();
                }else{
                    // Object form: one removed user. The sender and other observers resync, while
                    // a removed current user deletes the group locally without resyncing.
                    JSONObject paramsJSONObject = new JSONObject(params);
                    beRemoveUserId = "";
                    if (paramsJSONObject.has("user_id")){
                        beRemoveUserId = paramsJSONObject.getString("user_id");
                    }

                    beRemoveUserName = "";
                    if (paramsJSONObject.has("user_name")){
                        beRemoveUserName = paramsJSONObject.getString("user_name");
                    }

                    groupId = "";
                    if (paramsJSONObject.has("group_id")){
                        groupId = paramsJSONObject.getString("group_id");
                    }

                    dGroup = DGroupModel.getById(groupId);

                    if (msg.getFromId().equals(logionUserId)) {
                        msg.setKeyword(StringUtil.format(UITools.getLocaleTextResource(R.string.you_already_have_out_of_group), beRemoveUserName));
                        sleepSyncIncrement();
                    }else if (beRemoveUserId.equals(logionUserId)) {
                        DGroupModel.delete(groupId);
                        GroupInviteModel.deleteByGroupId(groupId);

                        SharedPrefManager.getInstance(context).saveInvalidGroupId(groupId);

                        // Current user removed by someone else: the keyword names the sender and
                        // the localised lowercase "you".
                        msg.setKeyword(StringUtil.format(UITools.getLocaleTextResource(R.string.who_already_have_out_of_group), msg.getFromName(), UITools.getLocaleTextResource(R.string.you).toLowerCase()));
                    }else{
                        sleepSyncIncrement();
                        msg.setKeyword(StringUtil.format(UITools.getLocaleTextResource(R.string.who_has_existed_group), beRemoveUserName));
                    }
                }
                // Whenever no local group was found, this ends without broadcasting and without
                // the read/save step. Otherwise it broadcasts for owners, admins, or when removeMe
                // was set, and returns early for anyone else.
                if (dGroup == null && logionUserId == null || dGroup == null){
                    //别人被踢出群，自己不在群中，那么就不需要更新群信息
                    return isVisible;
                }else if (logionUserId == null || (logionUserId.equals(dGroup.getOwnerId()) || dGroup.isAdmin(logionUserId)) || removeMe) {
                    Intent intent = new Intent(DGroupModel.GROUP_SINGLE_CHANGED);
                    intent.putExtra("groupId", msg.getTalkWithId());
                    CMBaseApplication.Instance.sendLocalBroadcast(intent);
                } else {
                    return isVisible;
                }
                break;
            }
            case 3 : // 解散群聊
            {
                // Dismissal applies to every recipient: the keyword, the local deletion and the
                // invalid-id record do not depend on who sent it.
                JSONObject paramsJSONObject = new JSONObject(json.getString("params"));
                String groupId = "";
                if (paramsJSONObject.has("group_id")){
                    groupId = paramsJSONObject.getString("group_id");
                }

                // fromName is replaced by the localised "you" when the current user dismissed the
                // group.
                String fromName = msg.getFromName();

                if (msg.getFromId().equals(logionUserId) ){
                    fromName = UITools.getLocaleTextResource(R.string.you);
                }

                msg.setKeyword(StringUtil.format(UITools.getLocaleTextResource(R.string.who_broke_up_group), fromName));

                DGroupModel.delete(groupId);
                GroupInviteModel.deleteByGroupId(groupId);
                SharedPrefManager.getInstance(context).saveInvalidGroupId(groupId);

                Intent intent = new Intent(DGroupModel.GROUP_SINGLE_CHANGED);
                intent.putExtra("groupId", msg.getTalkWithId());
                CMBaseApplication.Instance.sendLocalBroadcast(intent);

                // A running, joined location-sharing session is ended, the sender is recorded as
                // leaving, and the local share is closed, in that order.
                if (DLocationShareSessionModel.isRunning(msg.getTalkWithType(), SingleLocationShareService.createLocalSessionId(msg.getTalkWithId())) &&
                        //含有共享位置会话且， 自己已参加都需要进行本地的离开共享
                        DLocationShareSessionModel.isJoin(msg.getTalkWithType(), SingleLocationShareService.createLocalSessionId(msg.getTalkWithId()))
                        ){
                    LocationShareHelper.handleAPNLocationShareEnd(msg.getTalkWithType(), msg.getTalkWithId());
                    LocationShareHelper.handleAPNLocationShareLeave(msg.getTalkWithType(), msg.getTalkWithId(), msg.getFromId());

                    LocationShareHelper.locationShareEnd(msg.getTalkWithType(), msg.getTalkWithId());
                }
                break;
            }
            case 4 : // 加入群聊
            {
                msg.setKeyword("");
                StringBuilder str = new StringBuilder();
                String fromName = msg.getFromName();

                // Unlike case 0, the joined users come from joinedUsers and there is no joinType
                // distinction; usernames is a comma-separated string, not JSON.
                String joinedUsersString = JsonUtil.getString(json, "joinedUsers");
                String toJoinUsersString = JsonUtil.getString(json, "toJoinUsers");
                String usernamesString = JsonUtil.getString(json, "usernames");

                if (!TextUtils.isEmpty(joinedUsersString)) {
                    boolean containSelf = false;
                    ArrayList<String> joinedNames = new ArrayList<>();

                    JSONArray jsonArray = new JSONArray(joinedUsersString);
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String userId = jsonObject.getString("user_id");
                        String userName = jsonObject.getString("user_name");
                        // Entries for the sender are skipped, so a sender who also appears in the
                        // list is not named.
                        if (msg.getFromId().equals(userId)) //忽略发送者
                            continue;
                        if (logionUserId.equals(userId)) {
                            containSelf = true;
                        } else {
                            joinedNames.add(userName);
                        }
                    }

                    if (msg.getFromId().equals(logionUserId))
                        fromName = UITools.getLocaleTextResource(R.string.you);

                    // Text appears only if someone other than the sender joined. Example: the
                    // current user plus Bob give "you" + "and" + "Bob"; here only "you" is
                    // lowercased, while case 0 also lowercases "and".
                    if (containSelf || !joinedNames.isEmpty()){
                        String j = "";
                        if (containSelf){
                            if (joinedNames.isEmpty()){
                                j = UITools.getLocaleTextResource(R.string.you).toLowerCase();
                            }else{
                                j = UITools.getLocaleTextResource(R.string.you).toLowerCase()+UITools.getLocaleTextResource(R.string.and);
                            }
                        }
                        if (!joinedNames.isEmpty()) {
                            String joinedNamesString = ArrayUtil.join(joinedNames, "、");
                            j += joinedNamesString;
                        }
                        str.append(StringUtil.format(UITools.getLocaleTextResource(R.string.added_to_the_group), fromName, j));
                    }
                }
                // 申请加入群聊显示
                if (msg.getFromId().equals(logionUserId) && !TextUtils.isEmpty(toJoinUsersString)){
                    // Same pending-applicant listing as case 0, again shown only to the sender.
                    ArrayList<String> toJoinNames = new ArrayList<>();
                    JSONArray jsonArray = new JSONArray(toJoinUsersString);
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Throws when user_id is missing, aborting into the fallback.
                        jsonObject.getString("user_id");
                        String userName = jsonObject.getString("user_name");
                        toJoinNames.add(userName);
                    }
                    if (!toJoinNames.isEmpty()){
                        if (!TextUtils.isEmpty(str))
                            str.append("\n");
                        String toJoinNamesString = ArrayUtil.join(toJoinNames, "、");
                        str.append(StringUtil.format(UITools.getLocaleTextResource(R.string.invite_user_join_group_and_wait), toJoinNamesString));
                    }
                }
                if (!TextUtils.isEmpty(usernamesString)){
                    // Example: "Ann,Bob" splits into Ann and Bob and is joined as "Ann、Bob";
                    // spaces around commas stay part of the names.
                    String[] usernames = usernamesString.split(",");
                    ArrayList<String> uninstallNames = new ArrayList<>();
                    for (String value : usernames){
                        uninstallNames.add(value);
                    }
                    if (!uninstallNames.isEmpty()){
                        // This check uses the auth API's user id instead of logionUserId and
                        // tolerates a null fromId; only the sender sees the
                        // some_user_not_install_may_not_receive_msg line.
                        if (msg.getFromId() != null && msg.getFromId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
                            if (!TextUtils.isEmpty(str))
                                str.append("\n");
                            String uninstallNamesString = ArrayUtil.join(uninstallNames, "、");
                            str.append(StringUtil.format(UITools.getLocaleTextResource(R.string.some_user_not_install_may_not_receive_msg), uninstallNamesString));
                        }
                    }
                }
                msg.setKeyword(str.toString());

                // A plain resync here, not sleepSyncGroup as in case 0.
                sleepSyncIncrement();
                break;
            }
            case 5 : // 修改群名
            {
                // The new name is taken from the message's talkWithName, not from the JSON; a null
                // name leaves an empty keyword and skips every update.
                String groupNewName = msg.getTalkWithName();
                if (groupNewName != null){
                    String fromName = msg.getFromName();
                    if (msg.getFromId().equals(logionUserId)) {
                        fromName = UITools.getLocaleTextResource(R.string.you);
                    }
                    msg.setKeyword(StringUtil.format(UITools.getLocaleTextResource(R.string.who_modify_group_named), fromName, groupNewName));
                    // Renames the conversation in stored messages, then the local group record
                    // when present; the broadcast below is sent even when no local group exists.
                    MessageOperateApi.updateMsgTalkWithName(msg.getTalkWithId(),groupNewName);
                    DGroupModel group = DGroupModel.getById(msg.getTalkWithId());
                    if (group != null){
                        group.setName(groupNewName);
                        group.save();
                    }
                            Intent intent = new Intent(DGroupModel.GROUP_SINGLE_CHANGED);
                            intent.putExtra("groupId", msg.getTalkWithId());
                            CMBaseApplication.Instance.sendLocalBroadcast(intent);

                    sleepSyncIncrement();
                }else{
                    msg.setKeyword("");
                }
                break;
            }
            case 6 : // 转让群聊
            {
                // The resync starts before parsing, so it runs even when parsing fails or the
                // transfer does not involve the current user.
                sleepSyncIncrement();
                JSONObject paramsJSONObject = new JSONObject(json.getString("params"));

                String fromName = msg.getFromName();

                //被转让者
                String userId = paramsJSONObject.getString("user_id");
                String toName = paramsJSONObject.getString("user_name");

                // Compares with the auth API's user id directly; unlike the lookup at the top
                // there is no shared-preferences fallback, so an exception here goes to
                // processGroupCtr. Transfers between two other users return visible early,
                // skipping the read/save step and leaving the keyword unchanged.
                if (ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(msg.getFromId())
                    || ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(userId)
                ) {
                    if (msg.getFromId().equals(logionUserId)) {
                        fromName = UITools.getLocaleTextResource(R.string.you);
                    }
                    // Example: the current user handing the group to Bob gives
                    // who_transfered_the_group with "you" and Bob; Bob himself sees the sender's
                    // name and "you".
                    if (userId.equals(logionUserId)) {
                        toName = UITools.getLocaleTextResource(R.string.you);
                    }
                    msg.setKeyword(StringUtil.format(UITools.getLocaleTextResource(R.string.who_transfered_the_group), fromName, toName));
                }else {
                    //与自己无关的转让不做处理
                    return isVisible;
                }
                break;
            }
            // Hidden; it only triggers a resync.
            case 7 :
                isVisible = false;
                sleepSyncIncrement();
                break;
            case 8 : // 设置/取消管理员
            {
                // The resync starts before parsing; getJSONArray throws when any of the four
                // arrays is missing, which sends the message to the fallback.
                sleepSyncIncrement();

                JSONObject paramsJSONObject = new JSONObject(json.getString("params"));
                JSONArray add = paramsJSONObject.getJSONArray("add");
                JSONArray addNames = paramsJSONObject.getJSONArray("addNames");

                JSONArray remove = paramsJSONObject.getJSONArray("remove");
                JSONArray removeNames = paramsJSONObject.getJSONArray("removeNames");

                String str = "";

                // Another member's action: text appears only when the current user's id is in add
                // or remove. remove is checked second, so an id present in both arrays ends with
                // the cancel text.
                if (!logionUserId.equals(msg.getFromId())){//别人操作
                    //发送人昵称
                    String fromUserName = msg.getFromName();

                    String adminId = "";

                    for (int i = 0; i < add.length(); i++) {
                        adminId = add.getString(i);
                        if (logionUserId.equals(adminId)) {
                            str = StringUtil.format(UITools.getLocaleTextResource(R.string.set_you_as_admin), fromUserName);
                            break;
                        }
                    }

                    for (int i = 0; i < remove.length(); i++) {
                        adminId = remove.getString(i);
                        if (logionUserId.equals(adminId)) {
                            str = StringUtil.format(UITools.getLocaleTextResource(R.string.have_cancel_your_admin_status), fromUserName);
                            break;
                        }
                    }
                }else{//自己操作
                    // Own action: added names are joined with "、", so addNames ["Ann","Bob"] gives
                    // "Ann、Bob". Removals form a second line, prefixed with a newline only when an
                    // add line already exists.
                    StringBuilder addNameSb = new StringBuilder();
                    int addLength = addNames == null? 0 : addNames.length();
                    for (int i = 0 ; i < addLength; i++){
                        String name = addNames.getString(i);
                        addNameSb.append(name);
                        if (addLength > 1 && i != addLength-1){
                            addNameSb.append("、");
                        }
                    }
                    if (!TextUtils.isEmpty(addNameSb.toString())){
                        str += StringUtil.format(UITools.getLocaleTextResource(R.string.you_set_who_as_admin), addNameSb.toString());
                    }

                    StringBuilder removeNameSb = new StringBuilder();
                    int removeLength = removeNames == null? 0 : removeNames.length();
                    for (int i = 0; i < removeLength; i++){
                        String name = removeNames.getString(i);
                        removeNameSb.append(name);
                        if (removeLength > 1 && i != removeLength-1){
                            removeNameSb.append("、");
                        }
                    }
                    if (removeNames != null) {
                        if (removeNames.length() > 0) {
                            if (!TextUtils.isEmpty(removeNameSb.toString())) {
                                str += (TextUtils.isEmpty(str) ? "" : "\n") + StringUtil.format(UITools.getLocaleTextResource(R.string.you_canceled_who_admin_status), removeNameSb.toString());
                            }
                        }
                    }
                }

                // Empty text hides the message; this happens when someone else's change did not
                // touch the current user, or when the current user's own change carried no names.
                if (!TextUtils.isEmpty(str)){
                    msg.setKeyword(str);
                }else{
                    isVisible = false;
                }

                break;
            }
            case 9 : // 删除群公告
            {
                // Hidden; each params entry removes the TopMessageModel rows whose ref id is its
                // bulletinId and broadcasts ACTION_BULLETIN_DELETE with that id.
                isVisible = false;
                JSONArray paramsArray = new JSONArray(json.getString("params"));
                int length = paramsArray.length();
                for (int i = 0; i < length; i++){
                    JSONObject paramsObject = paramsArray.getJSONObject(i);
                    String id = paramsObject.getString("bulletinId");
                    TopMessageModel.deleteWithRefId(id);

                    Intent intent = new Intent(CommonStatic.ACTION_BULLETIN_DELETE);
                    intent.putExtra("id",id);
                    CMBaseApplication.Instance.sendLocalBroadcast(intent);
                }

                // 群公告数量减1
                DGroupModel groupModel = DGroupModel.getById(msg.getTalkWithId());
                // The stored count drops by one per message; it is left alone when it is already
                // zero or when the group is not stored locally.
                if (groupModel != null){
                    int bulletinCount = groupModel.getBulletinCount();
                    if (bulletinCount > 0){
                        groupModel.setBulletinCount(bulletinCount - 1);
                        groupModel.save();
                    }
                }
                break;
            }
            case 10 :
            {
                // Hidden; getString throws when params lacks groupId, so a malformed message goes
                // to the fallback instead of resyncing.
                isVisible = false;
                JSONObject paramsObject = new JSONObject(json.getString("params"));
                paramsObject.getString("groupId");
                sleepSyncIncrement();
                break;
            }
            case 12:
                // Hidden resync, the same as case 7.
                isVisible = false;
                sleepSyncIncrement();
                break;
            case 13: // 应用消息摘要
                // The visible text comes from the message's app brief; no JSON field beyond cmd is
                // read.
                isVisible = true;
                msg.setKeyword(msg.getAppBrief());
                break;

            default:
                // Unknown commands: MessageHelper.processUnkonwMsg decides visibility.
                isVisible = MessageHelper.processUnkonwMsg(msg);
                break;
        }
        // Shared finish for all cases that break: each message that reaches this point is stored
        // as read.
        msg.setIsRead(BaseMessageModel.TRUE);
        msg.save();

        // Visibility is pushed to the message center and the conversation's unread count is
        // recalculated only when visibility changed or the message has the unknown type, so most
        // control messages avoid the reload.
        if (msg.getIsVisible() != isVisible || msg.getMsgType() == BaseMessageModel.MSG_TYPE_UNKONW){
            ModuleApiManager.getMsgCenterApi().setMessageVisible(msg, isVisible);
            ChatConversationManager.getInstance().reloadUnreadCount(msg.getTalkWithId());
        }
        return isVisible;
    }
}

/*
 * Turns private control messages into local side effects: the message content is JSON whose
 * integer "cmd" selects an action such as resyncing contacts, switching enterprise, logging out a
 * disabled account, updating group invites or friend state, toggling PC presence, or sending
 * device notice broadcasts. onProcess lets processCommon claim the message first, sends
 * control-type messages to the static processPrivateCtr and then runs base processing.
 * processPrivateCtr runs two switches in order: the first only for messages addressed to the
 * logged-in user, the second for any addressee. The flag unkonwForSelfCmd carries the first
 * switch's verdict on unrecognised commands into the second. Slower sync work starts on new
 * threads that log their failures, and unless an exception intervenes the message is then saved
 * and its visibility reconciled with the message center.
 */
package com.quaviro.sled.apns.processor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.activeandroid.content.ContentProvider;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.apns.APNSMessageProcessor;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.ApplyFriendUserModel;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.GroupInviteModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.MessageHelper;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.AppUpgradeManager;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.EnterpriseUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.RandomGUID;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UserSettingUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.functions.Consumer;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The processor is bound to one application Context; processPrivateCtr is public and static, so it
 * can be called without an instance and with needSendBr chosen by the caller.
 */
public class PrivateProcessor extends ProcessorBase {

    /**
     * These values are compared against the integer "cmd" field of a control message's JSON
     * content. CMD_SYNC_SELF, CMD_CHANGE_ECODE, CMD_DISABLED and the two group-invite codes are
     * acted on only in the first switch of processPrivateCtr, which runs just for messages
     * addressed to the logged-in user. CMD_FRIEND_APPLY_APPROVE, CMD_FRIEND_REMOVE and the codes
     * from 22 to 26 are handled in the second switch for any addressee.
     */
    protected final static int CMD_SYNC_SELF = 14;
    protected final static int CMD_FRIEND_APPLY_APPROVE = 16;
    protected final static int CMD_FRIEND_REMOVE = 17;
    protected final static int CMD_CHANGE_ECODE = 18;
    protected final static int CMD_DISABLED = 19;

    /**
     * Group-invite codes: 20 sets status 3 on the one matching local invite, and 21 copies a
     * status from params onto every local invite for the group.
     */
    protected final static int CMD_REVOKE_GROUP_INVITE = 20;
    protected final static int CMD_AGREE_GROUP_INVITE = 21;

    /**
     * PC presence codes either set a stored flag (22 on, 23 and 24 off) or resync user settings
     * (25), and each then notifies APNSMessageProcessor. Code 26 instead makes the message itself
     * visible, with its app brief as keyword.
     */
    protected final static int CMD_PC_ONLINE = 22;
    protected final static int CMD_PC_OFFLINE = 23;
    protected final static int CMD_PC_OFFLINE_FORCE = 24;
    protected final static int CMD_PC_MUTE_WHEN_PC_ONLINE = 25;
    protected final static int CMD_COMMON = 26;

    /**
     * The Context given to the constructor; every call passes it to processCommon and
     * processPrivateCtr.
     */
    Context mContext;

    public PrivateProcessor(Context appContext) {
        super(appContext);
        mContext = appContext;
    }

    /**
     * Returns false on every path; the visibility result of processPrivateCtr is not used here.
     */
    @Override
    public boolean onProcess(MessageModel msg) {
        // When the shared handling in processCommon claims the message, neither the control
        // handling nor base processing runs.
        if (processCommon(mContext, msg)) {
            return false;
        }

        // Only control-type messages are parsed as commands. needSendBr is true here, which lets
        // device commands 2 to 4 send their broadcasts.
        if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_CTRL)
            processPrivateCtr(mContext,msg,true);

        // Base processing runs after the control handling, so it sees any keyword set and the save
        // made by processPrivateCtr.
        super.onProcess(msg);

        return false;
    }

    /**
     * Parses msg content as JSON, dispatches on its "cmd" value and returns the message's
     * visibility flag as read after handling; needSendBr only gates commands 2 to 4. An exception
     * thrown on the calling thread, such as malformed JSON or a missing required key read with
     * getString, is caught and logged. The save and visibility update are then skipped and the
     * flag is returned unchanged. Work already started on background threads can still fail later
     * without affecting the return value.
     */
    public static boolean processPrivateCtr(Context context, 
                                            MessageModel msg,
                                            boolean needSendBr) {
        try {
            JSONObject json = new JSONObject(msg.getContent());
            int cmd = json.getInt("cmd");
            LogPrint.debug("cmd->" + cmd);
            // isVisible starts false, and only CMD_COMMON or MessageHelper.processUnkonwMsg can
            // turn it true.
            boolean isVisible = false;
            boolean unkonwForSelfCmd = false;

            // The first switch applies only when the recipient id equals the logged-in user's id.
            // For any other addressee unkonwForSelfCmd stays false, so an unknown command stays
            // hidden.
            if (ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(msg.getToId())) {
                switch (cmd) {
                    case CMD_SYNC_SELF:

                        SharedPrefManager.getInstance(BaseApplication.Instance);

                        // The sync runs off the calling thread, and its order matters. User data
                        // is synced before the local DUserModel is reread. The login info receives
                        // that fresh model before its ECode drives the enterprise sync, and the
                        // context-change broadcast goes last. If no local user is found, getECode
                        // throws on null, the throwable is logged and no broadcast is sent.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {

                                    ModuleApiManager.getContactApi().syncUserData();
                                    DUserModel userModel = DUserModel.getUserById(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
                                    ModuleApiManager.getAuthApi().getLoginInfo().setUserModel(userModel);
                                    ModuleApiManager.getContactApi().getSelfEnterpriseSync(userModel.getECode());
                                    com.quaviro.sled.BaseApplication.Instance.sendLocalBroadcast(new Intent("action_user_context_change"));
                                } catch (Throwable e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        }.start();

                        break;
                    case CMD_CHANGE_ECODE:
                        try {

                            // Nothing happens while CommonStatic.isRequestEnterpriseChanging is
                            // true.
                            if(CommonStatic.isRequestEnterpriseChanging || !ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(msg.getToId()))
                                break;
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    try {
                                        // Params are read inside the thread from the captured
                                        // json. Any exception while reading them or switching
                                        // enterprise is caught and logged here and never reaches
                                        // the outer handler.
                                        JSONObject params = JsonUtil.getJSONObject(json, "params");
                                        String targetECode = JsonUtil.getString(params, "targetECode");
                                        String sourceECode = JsonUtil.getString(params, "sourceECode");
                                        JsonUtil.getString(params, "sourceEptName");
                                        String targetEptName = JsonUtil.getString(params, "targetEptName");
                                        JsonUtil.getInteger(params, "type").intValue();

                                        // The switch to targetECode and the logout happen only
                                        // when sourceECode matches the ECode stored in
                                        // SharedPrefManager, as judged by
                                        // StringUtil.isEqualsNoCaseEmptyOrNull. A command naming
                                        // another source enterprise is ignored.
                                        if(StringUtil.isEqualsNoCaseEmptyOrNull(sourceECode, SharedPrefManager.getInstance(CMBaseApplication.Instance).getECode()))
                                            EnterpriseUtil.changeEnterpriseAndLogout(targetECode, targetEptName);
                                    }catch (Exception e){
                                        ThrowableExtension.printStackTrace(e);
                                    }
                                }
                            }.start();
                        }catch (Exception e){
                            ThrowableExtension.printStackTrace(e);
                        }
                        break;
                    case CMD_DISABLED:
                        try {
                            // The login id is read now and captured by the dialog factory, which
                            // builds its message text later.
                            final String loginId = ModuleApiManager.getAuthApi().getLoginInfo().getLoginId();
                            // logoutAction first hands showLoginAlertDialog a factory that builds
                            // an OK-only reminder dialog for a given Context, then logs out. Both
                            // outcomes of the remote lookup below share it.
                            Method.Action logoutAction = new Method.Action() {
                                @Override
                                public void invoke() {
                                    ModuleApiManager.getAuthApi().showLoginAlertDialog(new Method.Func1<Context, AlertDialog>() {
                                                 @Override
                                                 public AlertDialog invoke(Context context) {
                                                     return new AlertDialog.Builder(context)
                                                             .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                                 @Override
                                                                 public void onClick(DialogInterface dialog, int which) {
                                                                     dialog.dismiss();
                                                                 }
                                                             })
                                                             .setTitle(R.string.reminder)
                                                             .setMessage(UITools.getString(R.string.account_disable_please_contact_admin, loginId))
                                                             .create();
                                                 }
                                             }
                                    );
                                    ModuleApiManager.getAuthApi().logout();
                                }
                            };
                            // The account state is checked remotely before acting. Logout happens
                            // when the fetched user is not enabled or when the lookup reports an
                            // error; an enabled user stays logged in.
                            ModuleApiManager.getContactApi().getUserByIdRemote(ModuleApiManager.getAuthApi().getLoginInfo().getUserId()).
                                    subscribe(new Consumer<DUserModel>() {
                                        @Override
                                        public void accept(DUserModel userModel) throws Exception {
                                            if(!userModel.isEnable()){
                                                logoutAction.invoke();
                                            }
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Exception {
                                            logoutAction.invoke();
                                        }
                                    });
                        }catch (Throwable throwable){
                            ThrowableExtension.printStackTrace(throwable);
                        }
                        break;
                    case CMD_REVOKE_GROUP_INVITE:
                        // groupId is required: getString throws when it is missing, which jumps to
                        // the outer catch without saving msg. Only the single invite found for
                        // this group id, the sender id and the current user id is updated, and
                        // nothing changes when none exists.
                        JSONObject params3 = JsonUtil.getJSONObject(json, "params");
                        final String groupId = params3.getString("groupId");

                        GroupInviteModel groupInviteModel = GroupInviteModel.getSingle(groupId, msg.getFromId(), ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
                        if (groupInviteModel != null) {
                            groupInviteModel.setStatus(3);
                            groupInviteModel.save();
                        }
                        break;
                    case CMD_AGREE_GROUP_INVITE:
                        JSONObject params4 = JsonUtil.getJSONObject(json, "params");
                        final String groupId2 = params4.getString("groupId");
                        // The status from params is applied to every local invite for this group
                        // and the current user, and then the group is resynced in the background.
                        // An empty list skips the loop but still starts the sync.
                        int status = JsonUtil.getInteger(params4, "status");

                        List<GroupInviteModel> dataList = GroupInviteModel.getByGroupId(groupId2, ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
                        for (GroupInviteModel model : dataList) {
                            model.setStatus(status);
                            model.save();
                        }

                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    ModuleApiManager.getContactApi().syncGroupData(groupId2);
                                } catch (Exception exception) {
                                    ThrowableExtension.printStackTrace(exception);
                                } catch (Throwable throwable) {
                                    ThrowableExtension.printStackTrace(throwable);
                                }
                            }
                        }.start();
                        break;
                    default:
                        // These are numeric commands without constants. Command 0 is accepted with
                        // no action, so it does not count as unknown.
                        if (cmd == 0) {
                        } else if (cmd == 1) {
                            // Command 1 checks for an upgrade on the calling thread. The
                            // last-check time is reset to 0 when no info comes back; otherwise it
                            // is set to now before the alert is tried.
                            AppUpgradeManager.UpgradeInfo upgradeInfo = AppUpgradeManager.getRemoteUpgradeInfo();
                            if (upgradeInfo == null) {
                                CMBaseActivity.setLastCheckUpgradeTime(0);
                            } else {
                                CMBaseActivity.setLastCheckUpgradeTime(System.currentTimeMillis());
                                AppUpgradeManager.tryShowAlert(upgradeInfo);
                            }
                        } else if (cmd == 2 || cmd == 3 || cmd == 4) {
                            // Commands 2 to 4 act only when params.deviceId equals this device's
                            // generated id and needSendBr is true. Otherwise they do nothing but
                            // are still counted as recognised.
                            JSONObject params2 = JsonUtil.getJSONObject(json, "params");
                            String deviceId = params2.getString("deviceId");
                            LogPrint.debug("deviceId->" + deviceId);
                            if (DeviceUniqueIdFactory.generateDeviceUniqueId(context).equals(deviceId)) {
                                if (needSendBr) {
                                    if (cmd == 2) {
                                        // Command 2 with type 1 or 2 sends a dedicated broadcast:
                                        // type 2 maps to the password-change unbind action and
                                        // type 1 to the other-device-bind action. A missing type
                                        // defaults to -1, which falls through to the generic path
                                        // below.
                                        int type = JsonUtil.getInteger(params2, "type", Integer.valueOf(-1));
                                        if (type == 1 || type == 2) {
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    super.run();
                                                    String action = type == 2 ? "action_change_password_unbind_toast" : "action_other_device_bind_toast";
                                                    try {
                                                        // A device status of 1 suppresses the broadcast. If
                                                        // the status query throws, the broadcast is still
                                                        // sent from the catch.
                                                        if (HttpRequestClient.getDeviceStatus() != 1)
                                                            CMBaseApplication.Instance.sendLocalBroadcast(new Intent(action));
                                                    } catch (Throwable e) {
                                                        ThrowableExtension.printStackTrace(e);
                                                        CMBaseApplication.Instance.sendLocalBroadcast(new Intent(action));
                                                    }
                                                }
                                            }.start();

                                            // This break leaves the first switch, so the generic
                                            // broadcast thread below is not started for type 1 or
                                            // 2. For example, cmd 2 with type 2 sends only
                                            // "action_change_password_unbind_toast", while cmd 2
                                            // with type 5 reaches the thread below and sends
                                            // "action_unbind_toast".
                                            break;
                                        }
                                    }
                                    // On the generic path each command sends one broadcast: 2
                                    // unbind, 3 forbid-load, 4 device-lost. The broadcast is
                                    // skipped when the device status is 1 and sent anyway when the
                                    // status query fails.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            super.run();
                                            try {
                                                if (HttpRequestClient.getDeviceStatus() == 1)
                                                    return;
                                                if (cmd == 2)
                                                    CMBaseApplication.Instance.sendLocalBroadcast(new Intent("action_unbind_toast"));
                                                else if (cmd == 3)
                                                    CMBaseApplication.Instance.sendLocalBroadcast(new Intent("action_forbid_load_toast"));
                                                else if (cmd == 4)
                                                    CMBaseApplication.Instance.sendLocalBroadcast(new Intent("action_device_lost_toast"));
                                            } catch (Throwable e) {
                                                ThrowableExtension.printStackTrace(e);
                                                if (cmd == 2)
                                                    CMBaseApplication.Instance.sendLocalBroadcast(new Intent("action_unbind_toast"));
                                                else if (cmd == 3)
                                                    CMBaseApplication.Instance.sendLocalBroadcast(new Intent("action_forbid_load_toast"));
                                                else if (cmd == 4)
                                                    CMBaseApplication.Instance.sendLocalBroadcast(new Intent("action_device_lost_toast"));
                                            }
                                        }
                                    }.start();
                                }
                            }
                        } else if (cmd == 6) {
                            // Command 6 resyncs friend company data in the background.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        ModuleApiManager.getContactApi().syncFriendCompanyData(true);
                                    } catch (Throwable e) {
                                        ThrowableExtension.printStackTrace(e);
                                    }
                                }
                            }.start();
                        } else if (cmd == 7) {
                            // Command 7 carries a JSON array of names in "params", parsed from
                            // that value's text. Each known name starts its own sync thread,
                            // "account" and "serviceNo" both resync account data, and unknown
                            // names are skipped. For example, ["user","msgStick","x"] starts two
                            // threads, one for user data and one for message-center data. A
                            // repeated name starts a repeated sync.
                            JSONArray jsonArray = new JSONArray(json.getString("params"));
                            int jsonArrayCount = jsonArray.length();
                            for (int i = 0; i < jsonArrayCount; i++) {
                                String type = jsonArray.getString(i);
                                if ("user".equals(type)) {
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            try {
                                                ModuleApiManager.getContactApi().syncUserData();
                                            } catch (Throwable e) {
                                                ThrowableExtension.printStackTrace(e);
                                            }
                                        }
                                    }.start();
                                } else if ("group".equals(type)) {
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            try {
                                                ModuleApiManager.getContactApi().syncGroupData(true);
                                            } catch (Throwable e) {
                                                ThrowableExtension.printStackTrace(e);
                                            }
                                        }
                                    }.start();
                                } else if ("organization".equals(type)) {
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            try {
                                                ModuleApiManager.getContactApi().syncOrganizationData(true);
                                            } catch (Throwable e) {
                                                ThrowableExtension.printStackTrace(e);
                                            }
                                        }
                                    }.start();
                                } else if ("account".equals(type) || "serviceNo".equals(type)) {
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            try {
                                                ModuleApiManager.getContactApi().syncAccountData(true);
                                            } catch (Throwable e) {
                                                ThrowableExtension.printStackTrace(e);
                                            }
                                        }
                                    }.start();
                                } else if ("service".equals(type)) {
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            try {
                                                ModuleApiManager.getDiscoveryApi().syncService();
                                            } catch (Throwable e) {
                                                ThrowableExtension.printStackTrace(e);
                                            }
                                        }
                                    }.start();
                                } else if ("msgStick".equals(type)) {
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            try {
                                                ModuleApiManager.getMsgCenterApi().syncData();
                                            } catch (Throwable e) {
                                                ThrowableExtension.printStackTrace(e);
                                            }
                                        }
                                    }.start();
                                }
                            }

                        } else {
                            // Any other cmd reaching here is marked unknown, which only affects
                            // visibility if the second switch also has no case for it. For
                            // example, cmd 16 addressed to the user sets this flag, but the
                            // CMD_FRIEND_APPLY_APPROVE case then runs and leaves isVisible false.
                            unkonwForSelfCmd = true;
                        }
                }
            }

            // These commands are handled whoever the message is addressed to
            switch (cmd) {
                case CMD_FRIEND_APPLY_APPROVE:
                    // approverId and approverName are required, since getString throws when either
                    // is missing and the rest is skipped. approve defaults to true when it is
                    // absent.
                    JSONObject params = JsonUtil.getJSONObject(json, "params");
                    boolean approve = JsonUtil.getBoolean(params, "approve", Boolean.valueOf(true));
                    final String approverId = params.getString("approverId");
                    String approverName = params.getString("approverName");

                    // For every addressee, user data is resynced in the background and then
                    // observers of the approver's DUserModel URI are notified. The notification
                    // sits outside the try, so it happens even when the sync fails.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                ModuleApiManager.getContactApi().syncUserData();
                            } catch (Throwable e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                            com.quaviro.sled.BaseApplication.Instance.getContentResolver().notifyChange(ContentProvider.createDUri(DUserModel.class, approverId), null);
                        }
                    }.start();

                    // Local records and the synthetic chat line are only written when the current
                    // user is the recipient.
                    if (ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(msg.getToId())) {
                        if (approve) {
                            // An approval adds one local apply record for the approver unless one
                            // already exists. The record is marked as not received and dated with
                            // the control message's send time.
                            if (!ApplyFriendUserModel.isExists(approverId)) {
                                ApplyFriendUserModel applyFriendUserModel = new ApplyFriendUserModel();
                                applyFriendUserModel.setTargetUserId(approverId);
                                applyFriendUserModel.setTargetUserName(approverName);
                                applyFriendUserModel.setContent(StringUtil.format(UITools.getLocaleTextResource(R.string.accept_your_friend_invitation), approverName));
                                applyFriendUserModel.setReceiver(false);
                                applyFriendUserModel.setCreatedDate(new Date(msg.getSendTime()));
                                applyFriendUserModel.save();
                            }

                            // The approver is marked as a friend only when a local DUserModel for
                            // that id exists.
                            DUserModel userModel = DUserModel.getUserById(approverId);
                            if (userModel != null) {
                                userModel.setFriend(true);
                                userModel.save();
                            }
                            // A synthetic text message from the approver to the current user is
                            // built and fed to MessageService as if it had been received. It is
                            // marked received, read and sent, gets a fresh MD5-based RandomGUID
                            // id, and is timestamped one unit after the control message. For
                            // example, a sendTime of 1000 gives 1001 for both send and created
                            // time.
                            MessageModel autoMsg = new MessageModel();
                            RandomGUID randomGUID = new RandomGUID();
                            autoMsg.setMsgId(randomGUID.valueAfterMD5);
                            autoMsg.setSendTime(msg.getSendTime() + 1);
                            autoMsg.setCreatedTime(msg.getSendTime() + 1);
                            autoMsg.setIsReceived(BaseMessageModel.TRUE);
                            autoMsg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SUCCESS);
                            autoMsg.setIsRead(BaseMessageModel.TRUE);
                            // Recipient fields come from the login info's user model. A null model
                            // there would throw and end handling in the outer catch.
                            autoMsg.setToId(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId());
                            autoMsg.setToName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
                            autoMsg.setToType(BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
                            autoMsg.setFromId(approverId);
                            autoMsg.setFromName(approverName);
                            autoMsg.setFromType(BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
                            autoMsg.setTalkWithId(approverId);
                            autoMsg.setTalkWithName(approverName);
                            autoMsg.setTalkWithType(BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
                            autoMsg.setMsgType(BaseMessageModel.MSG_TYPE_TEXT);
                            autoMsg.setContent(UITools.getLocaleTextResource(R.string.i_agree_request_now_can_chat));
                            // The keyword is generated last, from the filled-in message and the
                            // current user id.
                            autoMsg.setKeyword(BaseMessageModel.generateKeyword(autoMsg, ModuleApiManager.getAuthApi().getLoginInfo().getUserId()));
                            MessageService.getClient().receiveMessage(autoMsg);
                        } else {
                            // A refusal removes any apply record for the approver and injects the
                            // same kind of synthetic message with the refusal text. The user's
                            // friend flag is left unchanged.
                            if (ApplyFriendUserModel.isExists(approverId)) {
                                ApplyFriendUserModel.remove(approverId);
                            }

                            MessageModel autoMsg = new MessageModel();
                            RandomGUID randomGUID = new RandomGUID();
                            autoMsg.setMsgId(randomGUID.valueAfterMD5);
                            autoMsg.setSendTime(msg.getSendTime() + 1);
                            autoMsg.setCreatedTime(msg.getSendTime() + 1);
                            autoMsg.setIsReceived(BaseMessageModel.TRUE);
                            autoMsg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SUCCESS);
                            autoMsg.setIsRead(BaseMessageModel.TRUE);
                            autoMsg.setToId(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId());
                            autoMsg.setToName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
                            autoMsg.setToType(BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
                            autoMsg.setFromId(approverId);
                            autoMsg.setFromName(approverName);
                            autoMsg.setFromType(BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
                            autoMsg.setTalkWithId(approverId);
                            autoMsg.setTalkWithName(approverName);
                            autoMsg.setTalkWithType(BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
                            autoMsg.setMsgType(BaseMessageModel.MSG_TYPE_TEXT);
                            autoMsg.setContent(UITools.getLocaleTextResource(R.string.other_refused_your_friend_request));
                            autoMsg.setKeyword(BaseMessageModel.generateKeyword(autoMsg, ModuleApiManager.getAuthApi().getLoginInfo().getUserId()));
                            MessageService.getClient().receiveMessage(autoMsg);
                        }
                    }
                    break;
                case CMD_FRIEND_REMOVE:
                    // The removed user id is taken from the message's talk-with id, not from
                    // params. The apply record is removed, and the local user, if present, is
                    // unmarked as friend and its content URI notified. User data is then resynced
                    // in the background for any addressee.
                    String removeId = msg.getTalkWithId();
                    ApplyFriendUserModel.remove(removeId);
                    DUserModel userModel = DUserModel.getUserById(removeId);
                    if (userModel != null) {
                        userModel.setFriend(false);
                        userModel.save();
                        Uri uri = userModel.createContentProviderUri();
                        com.quaviro.sled.BaseApplication.Instance.getContentResolver().notifyChange(uri, null);
                    }
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                ModuleApiManager.getContactApi().syncUserData();
                            } catch (Exception exception) {
                                ThrowableExtension.printStackTrace(exception);
                            } catch (Throwable throwable) {
                                ThrowableExtension.printStackTrace(throwable);
                            }
                        }
                    }.start();
                    break;
                case CMD_COMMON:
                    // The message's app brief becomes its keyword, and the message is flagged to
                    // be shown.
                    msg.setKeyword(msg.getAppBrief());
                    isVisible = true;
                    break;
                case CMD_PC_ONLINE: {
                    // The flag is stored before APNSMessageProcessor is told that PC presence
                    // changed.
                    UserSettingUtil.setPcOnline(true);
                    APNSMessageProcessor.getInstance(com.quaviro.sled.BaseApplication.Instance).setPcOnlineChanged();
                }
                break;
                case CMD_PC_MUTE_WHEN_PC_ONLINE: {
                    // User settings are synced in the background, and only after that is the
                    // change signalled. If the sync throws, no signal is sent.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                UserSettingUtil.syncUserSetting();
                                APNSMessageProcessor.getInstance(com.quaviro.sled.BaseApplication.Instance).setPcOnlineChanged();
                            } catch (Throwable e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                    }.start();
                }
                break;
                case CMD_PC_OFFLINE:
                case CMD_PC_OFFLINE_FORCE: {
                    // A normal PC offline and a forced one clear the flag in the same way.
                    UserSettingUtil.setPcOnline(false);
                    APNSMessageProcessor.getInstance(com.quaviro.sled.BaseApplication.Instance).setPcOnlineChanged();
                }
                break;
                default:
                    // Only commands unknown to both switches can become visible, as decided by
                    // MessageHelper.processUnkonwMsg. Unknown commands for other addressees stay
                    // hidden.
                    if (unkonwForSelfCmd)
                        isVisible = MessageHelper.processUnkonwMsg(msg);
                    break;
            }

            // The message is saved on every path that reaches here, before its visibility is
            // compared.
            msg.save();
            // The message center and the conversation's unread count are updated when the computed
            // visibility differs from the stored flag, and always for messages of MSG_TYPE_UNKONW.
            // For example, a CMD_COMMON message stored as invisible becomes visible here, and the
            // unread count for its talk-with id is reloaded.
            if (msg.getIsVisible() != isVisible || msg.getMsgType() == BaseMessageModel.MSG_TYPE_UNKONW) {
                ModuleApiManager.getMsgCenterApi().setMessageVisible(msg, isVisible);
                ChatConversationManager.getInstance().reloadUnreadCount(msg.getTalkWithId());
            }
        }catch (Exception exception){
            ThrowableExtension.printStackTrace(exception);
        }

        // Returns the flag as read after any update above. When an exception skipped that update,
        // it is whatever msg held on entry or was set on it before the failure.
        return msg.getIsVisible();
    }
}

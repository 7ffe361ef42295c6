/*
 * Receives pushed message models, handles each one on a single background handler thread and
 * routes it by conversation kind to a lazily created processor for that kind. All five processors
 * share two listeners. The before-save listener stamps the message, handles read receipts and
 * saves it, then runs the side effects for bulletins, receipts, auto answers, @ mentions, location
 * sharing, calls and schedules. The finish listener refreshes the conversation, tracks offline
 * batches and queues visible messages for notification. Queued messages wait in tempMsgList, which
 * is also the lock shared with the notification handler; each new entry restarts a one second
 * timer on the push thread, and when it fires the whole batch is broadcast and notified.
 */
package com.quaviro.sled.apns;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Update;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.LocationShare.LocationShareHelper;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.apns.processor.AccountProcessor;
import com.quaviro.sled.apns.processor.GroupProcessor;
import com.quaviro.sled.apns.processor.OrgProcessor;
import com.quaviro.sled.apns.processor.PrivateProcessor;
import com.quaviro.sled.apns.processor.ProcessInterface;
import com.quaviro.sled.apns.processor.SystemProcessor;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.fragment.MessageCenterFragment;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.BlogMessageModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DChatConversationTagModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DMessageModel_Table;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DReadReceiptMessage;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.SystemConfigModel;
import com.quaviro.sled.model.TopMessageModel;
import com.quaviro.sled.model.message.FileMessageContent;
import com.quaviro.sled.model.message.VideoCallMessageContent;
import com.quaviro.sled.model.message.VoiceCallMessageContent;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.MessageHelper;
import com.quaviro.sled.plugin.ChatRtcPlugin;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.util.AutoAnswerManager;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.utils.MessageNotificationManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apaches.commons.lang.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton obtained through getInstance. Its work runs on two static handler threads that outlive
 * any one instance, so destory drops only the instance and not the threads.
 */
public class APNSMessageProcessor {

    /**
     * Built on the first getInstance call and kept until destory; while it is set, the context
     * passed on later calls is ignored.
     */
    private static APNSMessageProcessor instance;
    private Context mContext = null;
    /**
     * Every runnable posted by process runs on this one thread, so incoming messages are handled
     * one at a time in the order they were posted.
     */
    protected static HandlerThread messageProcessThread = new HandlerThread("MessageProcessor");
    protected static Looper messageProcessLooper;
    protected static Handler messageProcessHandler;
    /**
     * Hosts notifyHandler, so notification flushes and the delayed cancel runnables run here, off
     * the message-processing thread.
     */
    protected static HandlerThread pushProcessThread;
    protected static Looper pushProcessLooper;
    protected static Handler pushProcessHandler;

    /**
     * Set while the finish listener sees offline messages and cleared by the first online message
     * after them; while it is set, setPcOnlineChanged defers its broadcast.
     */
    protected boolean isReceivingOfflineMsg = false;
    /**
     * Records that a PC online change arrived during an offline batch, so that one broadcast can
     * be sent when the batch ends.
     */
    protected boolean isPcOnlineChangedFlag = false;

    private MessageNotificationManager messageNotificationManager;
    /**
     * Messages waiting for the next notification flush. It doubles as the monitor that keeps
     * message processing and the flush in notifyHandler from running at the same time.
     */
    private List<MessageModel> tempMsgList;
    /**
     * Cache key set to "1" in processAtMsg when the login user is named directly in a message's @
     * list.
     */
    public static final String MSG_AT_FOR_NOTIFY_KEY = "MSG_AT_FOR_NOTIFY_KEY";

    static {
        // Each thread is started before getLooper is called, because HandlerThread.getLooper
        // returns null for a thread that isn't started. This block runs before any instance
        // exists, so pushProcessLooper is already set when the notifyHandler field initializer
        // needs it.
        messageProcessThread.start();
        messageProcessLooper = messageProcessThread.getLooper();
        messageProcessHandler = new Handler(messageProcessLooper);

        pushProcessThread = new HandlerThread("PushProcessor");
        pushProcessThread.start();
        pushProcessLooper = pushProcessThread.getLooper();
        pushProcessHandler = new Handler(pushProcessLooper);
    }

    /**
     * Reached only through getInstance; creates the notification manager used by the flush and the
     * cancel methods, and the empty batch list.
     */
    private APNSMessageProcessor(Context context) {
        this.mContext = context;
        messageNotificationManager = new MessageNotificationManager();
        tempMsgList = new ArrayList<>();
    }

    /**
     * Creates the singleton on the first call with that context; later calls return the same
     * object whatever context they pass, until destory clears it.
     */
    public static APNSMessageProcessor getInstance(Context ctx) {
        if (instance == null) {
            instance = new APNSMessageProcessor(ctx);
        }
        return instance;
    }

    /**
     * After this, the next getInstance builds a fresh instance with an empty batch and with
     * processors that are created again on first use; the static threads keep running.
     */
    public static void destory() {
        instance = null;
    }

    /**
     * Queues the message on the processing thread and returns false at once, before any work is
     * done, so the return value says nothing about the outcome. Failures inside the runnable are
     * printed and swallowed.
     */
    public boolean process(final MessageModel bean) {
        LogPrint.debug("process", "APNSMessageProcessor to string"+toString());
        messageProcessHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LogPrint.debug("lock before");
                    // Holding tempMsgList for the whole dispatch means a flush waiting on the push
                    // thread can't read or clear the batch while the finish listener is adding to
                    // it. addOneMsgToNotifyList re-enters the same monitor on this thread, which
                    // Java allows.
                    synchronized (tempMsgList) {
                        LogPrint.debug("locked");
                        // A talk-with type outside these five cases matches no branch, so no
                        // processor runs, but the service intent below is still sent.
                        switch (bean.getTalkWithType()) {
                            case BaseMessageModel.TALK_WITH_TYPE_SYS:
                                processSystem(bean);
                                break;
                            case BaseMessageModel.TALK_WITH_TYPE_PRIVATE:
                                processPrivate(bean);
                                break;
                            case BaseMessageModel.TALK_WITH_TYPE_GROUP:
                                processGroup(bean);
                                break;
                            case BaseMessageModel.TALK_WITH_TYPE_ORG:
                                processOrg(bean);
                                break;
                            case BaseMessageModel.TALK_WITH_TYPE_ACCOUNT:
                                processAccount(bean);
                                // Only account messages are also handed, as a stored-model copy,
                                // to the business center API after their processor returns.
                                ModuleApiManager.getBusinessCenterApi().getHasAtOrApproval(bean.toDModel());
                                break;
                        }
                        // Started for every message that reaches this point, carrying only its
                        // msgId; an exception thrown by a processor skips it.
                        Intent serviceIntent = new Intent(CommonStatic.ACTION_APNS_SEND_RPNTF_SERVICE);
                        serviceIntent.setPackage(BaseApplication.Instance.getPackageName());
                        serviceIntent.putExtra("msgId", bean.getMsgId());
                        CMBaseApplication.Instance.startService(serviceIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return false;
    }

    /**
     * Runs on the push thread after one second. That is the same thread as the notification flush,
     * so a cancel can't interleave with a flush in progress.
     */
    public void cancelNotification() {
        notifyHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        messageNotificationManager.cancelNotification();
                    }
                }
                , 1000);
    }

    /**
     * Same delayed push-thread cancel, limited to one conversation id; processReadOnScreen calls
     * it once for each conversation whose messages became read.
     */
    public void cancelNotification(final String chatId) {
        notifyHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        messageNotificationManager.cancelNotification(chatId);
                    }
                }
                , 1000);
    }

    /**
     * Same delayed push-thread cancel, limited to the given category id.
     */
    public void cancelNotificationByCategoryId(final String categoryId) {
        notifyHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        messageNotificationManager.cancelNotificationByCategoryId(categoryId);
                    }
                }
                , 1000);
    }

    /**
     * Handles the server's response to a message this user sent. The stored send status is
     * updated, and the receipt ids of an RPT message are applied, before the local broadcast goes
     * out, so receivers that reload from the database see the new state.
     */
    public void processSendResult(final Context context, MessageModel msg) {
        Intent chatIntent = new Intent(CommonStatic.ACTION_SEND_MSG_RESPONSE);
        chatIntent.putExtra("msgId", msg.getMsgId());
        chatIntent.putExtra("result", msg.getSendStatus());
        chatIntent.putExtra("sendTime", msg.getSendTime());
        chatIntent.putExtra("from", "send_success");
        MessageOperateApi.updateMsgSendStatus(msg.getMsgId(), msg.getSendStatus());
        processRptMsg(msg);
        CMBaseApplication.Instance.sendLocalBroadcast(chatIntent);
    }

    /**
     * For an RPT message the content is a comma separated list of message ids, and each matching
     * row gets receipt_status 3. For example, "a1,a2" runs two updates. Ids aren't trimmed, so
     * "a1, a2" looks for " a2". A null content throws inside the try, and nothing is updated.
     */
    protected void processRptMsg(MessageModel msg) {
        if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_RPT) {
            String content = msg.getContent();
            try {
                String[] msgIds = content.split(",");
                for (String id : msgIds) {
                    new Update(MessageModel.class)
                            .set("receipt_status=?", 3)
                            .where("msg_id=?", id)
                            .execute();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stores or refreshes the pinned record for a bulletin message whose JSON content carries
     * bulletinId and title, with optional actionParams, isImportant and isUpdate. A missing
     * bulletinId or title throws before anything is saved and is only printed.
     */
    public void processBulletinMsg(MessageModel msg) {
        if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_BULLETIN) {
            String msgContent = msg.getContent();
            try {
                JSONObject jsonObject = new JSONObject(msgContent);
                String bulletinId = jsonObject.getString("bulletinId");
                boolean isRead = false;
                // Lookup order: first by this msgId, which means the message was seen before and
                // nothing is counted again; then by bulletin id, keeping that record's read state;
                // otherwise a new record. The group or organization bulletin count goes up by one
                // only when no record has this msgId.
                TopMessageModel topMessageModel = TopMessageModel.getByMsgId(msg.getMsgId());
                if (topMessageModel == null) {
                    topMessageModel = TopMessageModel.getByRefId(bulletinId);
                    if (topMessageModel == null) {
                        topMessageModel = new TopMessageModel();
                        topMessageModel.setMsgId(msg.getMsgId());
                    } else {
                        isRead = topMessageModel.isReaded();
                    }
                    if (msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP) {
                        DGroupModel groupModel = DGroupModel.getById(msg.getTalkWithId());
                        if (groupModel != null) {
                            groupModel.setBulletinCount(groupModel.getBulletinCount() + 1);
                            groupModel.save();
                        }
                    } else if (msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ORG) {
                        DOrganizationModel orgModel = DOrganizationModel.getById(msg.getTalkWithId());
                        if (orgModel != null) {
                            orgModel.setBulletinCount(orgModel.getBulletinCount() + 1);
                            orgModel.save();
                        }
                    }
                }
                // Rows with this bulletin id are deleted before the merged model is saved below.
                new Delete().from(TopMessageModel.class).where("refId=?", bulletinId).execute();
                String actionParams = jsonObject.optString("actionParams");
                boolean showBrief = msg.getIsVisible();
                boolean isImportant = JsonUtil.getBoolean(jsonObject, "isImportant");
                // An important bulletin first clears the important mark on the stored records,
                // leaving the one saved below as the marked one.
                if (isImportant) {
                    TopMessageModel.resetImportant();
                }
                topMessageModel.setReaded(isRead);
                topMessageModel.setActionParams(actionParams);
                topMessageModel.setCreatedDate(new Date());
                topMessageModel.setTalkWithId(msg.getTalkWithId());
                topMessageModel.setRefId(bulletinId);
                topMessageModel.setTitle(jsonObject.getString("title"));
                topMessageModel.setImportant(isImportant);
                topMessageModel.setUpdate(JsonUtil.getBoolean(jsonObject, "isUpdate"));
                topMessageModel.save();

                // Update bulletins get no NEW_BULLETIN tag. handleBeforSaveMsg also marks them
                // invisible before the save, so showBrief is false for them as well.
                if (!topMessageModel.isUpdate() && showBrief) {
                    DChatConversationTagModel tagModel = new DChatConversationTagModel();
                    tagModel.setKey("NEW_BULLETIN");
                    tagModel.setValue(DChatConversationTagModel.VALUE_NEW_BULLETIN);
                    tagModel.setRefMsgId(msg.getMsgId());
                    tagModel.setSendTime(msg.getSendTime());
                    ChatConversationManager.getInstance().addTag(msg.getTalkWithId(), tagModel);
                }
                // Sent for updates too, carrying the saved model.
                Intent intent = new Intent(CommonStatic.ACTION_BULLETIN_ADD);
                intent.putExtra("model", topMessageModel);
                CMBaseApplication.Instance.sendLocalBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For a complex message whose JSON type is the app auto-answer type, the action_param of every
     * element in contents is collected in order and registered for the conversation. For example,
     * two contents elements give a two-item list. A missing action_param in any element throws,
     * and nothing is registered for that message.
     */
    public void processAutoAnswerMsg(MessageModel msg) {
        if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_COMPLEX) {
            try {
                String msgContent = msg.getContent();
                JSONObject jsonObject = new JSONObject(msgContent);
                int type = jsonObject.getInt("type");
                String actionParam;
                if (type == BaseMessageModel.MSG_TYPE_APP_AUTO_ANSWER) {
                    JSONArray contents = jsonObject.getJSONArray("contents");
                    List<String> actionParamList = new ArrayList<>();
                    int len = contents.length();
                    for (int i = 0; i < len; i++) {
                        actionParam = contents.getJSONObject(i).getString("action_param");
                        actionParamList.add(actionParam);
                    }
                    AutoAnswerManager.getInstance().add(msg.getTalkWithId(), actionParamList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tags the conversation when an unread message from someone else mentions the login user. Read
     * messages and the user's own messages return before any tagging. The regex split also trims
     * spaces around commas, so "u1 , u2" yields u1 and u2. The ALL test is a substring test on the
     * whole list. setAt(true) is what the notification flush checks when it picks the message that
     * allows a push.
     */
    public void processAtMsg(MessageModel msg) {
        if (msg.getIsRead() == BaseMessageModel.TRUE) {
            return;
        }
        try {
            DUserModel loginUser = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
            if (loginUser.getUserId().equals(msg.getFromId())) {
                return;
            }
            String username = loginUser.getName();
            // The check matches the user's id against the comma separated atUserIds entries. A direct @ of the user takes
            // precedence over "ALL", and only a direct @ sets the cache flag for notify.
            if (!TextUtils.isEmpty(msg.getAtUserIds()) && Arrays.asList(msg.getAtUserIds().split("\\s*,\\s*")).contains(loginUser.getUserId())) {
                DChatConversationTagModel tagModel = new DChatConversationTagModel();
                tagModel.setKey("AT_ME");
                tagModel.setValue(DChatConversationTagModel.VALUE_AT_ME);
                tagModel.setRefMsgId(msg.getMsgId());
                tagModel.setSendTime(msg.getSendTime());
                ChatConversationManager.getInstance().addTag(msg.getTalkWithId(), tagModel);
                CMBaseApplication.aCache.put(MSG_AT_FOR_NOTIFY_KEY, "1");
                msg.setAt(true);
            } else if (!TextUtils.isEmpty(msg.getAtUserIds()) && msg.getAtUserIds().contains("ALL")) {
                DChatConversationTagModel tagModel = new DChatConversationTagModel();
                tagModel.setKey("AT_ALL");
                tagModel.setValue(DChatConversationTagModel.VALUE_AT_ALL);
                tagModel.setRefMsgId(msg.getMsgId());
                tagModel.setSendTime(msg.getSendTime());
                ChatConversationManager.getInstance().addTag(msg.getTalkWithId(), tagModel);
                msg.setAt(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a read-receipt message whose JSON content may carry readMsgIds, cmd (default -1),
     * lastSendTime, toType and toId. A non-blank readMsgIds list takes the per-id path. Otherwise
     * cmd 98 marks blog messages read, and any other cmd marks a conversation read up to
     * lastSendTime.
     */
    public void processReadedMsg(MessageModel msg) {
        if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_READED) {
            try {
                JSONObject content = new JSONObject(msg.getContent());
                String[] readMsgIds = null;
                String readMsgIdsString = JsonUtil.getString(content, "readMsgIds");
                if (!StringUtil.isNullOrWhiteSpace(readMsgIdsString)) {
                    readMsgIds = readMsgIdsString.split(",");
                }
                int cmd = JsonUtil.getInteger(content, "cmd", -1);
                if (!ArrayUtils.isEmpty(readMsgIds)) {
                    processReadedWithMsgIds(msg, cmd, readMsgIds);
                } else {
                    long lastSendTime = JsonUtil.getLong(content, "lastSendTime");

                    // The blog read-all and its broadcast happen only when the receipt time is
                    // newer than the stored last query time; for example, a stored 5000 with a
                    // lastSendTime of 4000 does nothing.
                    if (cmd == 98) {
                        String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
                        long localTime = BlogMessageModel.getLastQueryTime(userId);
                        if (lastSendTime > localTime) {
                            BlogMessageModel.setReadAll(userId, lastSendTime);
                            Intent intent = new Intent(CommonStatic.ACTION_READED_BLOG_MSG);
                            CMBaseApplication.Instance.sendLocalBroadcast(intent);
                        }
                    }else{
                        int toType = JsonUtil.getInteger(content, "toType");
                        String toId = JsonUtil.getString(content, "toId");
                        processReadedWithLastSendTime(msg, cmd, toType, toId, lastSendTime);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The ids are first marked read through the message center API. For cmd 1, only the first id
     * is deleted locally and announced. Otherwise, for cmd 2 or when receipts are on for all
     * messages, the ids found locally are loaded, unknown ids are skipped, and each is marked read
     * on screen with specifyId true. The cmd 1 branch is taken even when the global receipt flag
     * is set.
     */
    protected void processReadedWithMsgIds(MessageModel msg, int cmd, String[] readMsgIds) {
        ModuleApiManager.getMsgCenterApi().setMessageReadedWithMsgIds(readMsgIds);
        if (cmd == 1) {
            String readMsgId = readMsgIds[0];
            MessageHelper.deleteMsg(readMsgId);
            Intent intent = new Intent(CommonStatic.ACTION_DELETE_AFTER_READ_MESSAGE_READED);
            intent.putExtra("msgId", readMsgId);
            BaseApplication.Instance.sendLocalBroadcast(intent);
        } else if (cmd == 2
                || ATCompileUtil.ATMessageCenter.IS_NEED_RECEIPT_FOR_ALL_MSG) {
            if (msg.getFromId().equals(msg.getToId())) {
                //客户端自己发的已读回执不处理
                return;
            }
            List<DMessageModel> forReadedMsgs = new ArrayList<>();
            for (String readMsgId : readMsgIds) {
                DMessageModel forReadedMsg = DMessageModel.getById(readMsgId);
                if (forReadedMsg != null) {
                    forReadedMsgs.add(forReadedMsg);
                }
            }
            processReadOnScreen(msg, forReadedMsgs, true);
        }
    }

    /**
     * Marks the conversation with toId read up to lastSendTime. It then loads every message sent
     * from or to toId at or before that time that is still unread on screen. For example, with
     * lastSendTime 1000, messages at 900 and 1000 are loaded and one at 1100 is not. specifyId is
     * false, so send statuses are left alone.
     */
    protected void processReadedWithLastSendTime(MessageModel msg, int cmd, int toType, String toId, long lastSendTime) {
        //已读表
        ModuleApiManager.getMsgCenterApi().setTargetTalkWithIdMessageReadedWithTime(toId, lastSendTime);

        ConditionGroup g = ConditionGroup.clause();
        g.or(DMessageModel_Table.from_id.eq(toId));
        g.or(DMessageModel_Table.to_id.eq(toId));
        List<DMessageModel> forReadedMsgs = new Select()
                .from(DMessageModel.class)
                .where(g)
                .and(DMessageModel_Table.send_time.lessThanOrEq(new Date(lastSendTime)))
                .and(DMessageModel_Table.is_readed_on_screen.eq(BaseMessageModel.IS_READ_ON_SCREEN_UNREAD))
                .queryList();
        processReadOnScreen(msg, forReadedMsgs, false);
    }

    /**
     * Applies a receipt to each loaded message and ends by cancelling notifications once per
     * distinct conversation. An empty list returns before anything, so no cancel is scheduled. For
     * example, three messages in two conversations give three refresh broadcasts and two cancels.
     */
    protected void processReadOnScreen(MessageModel msg, List<DMessageModel> forReadedMsgs, boolean specifyId) {
        if (forReadedMsgs.isEmpty()) {
            return;
        }
        List<String> readedTalkWithIdList = new ArrayList<>();
        for (DMessageModel forReadedMsg : forReadedMsgs) {
            if (!readedTalkWithIdList.contains(forReadedMsg.getTalkWithId())) {
                readedTalkWithIdList.add(forReadedMsg.getTalkWithId());
            }
            String readMsgId = forReadedMsg.getMsgId();
            // A receipt that names a message id sets that message's send status to success; the
            // time-based path leaves the status as it is.
            if(specifyId && forReadedMsg.getSendStatus() != BaseMessageModel.MSG_SEND_STATUS_SUCCESS){
                forReadedMsg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SUCCESS);
            }
            // For the login user's own messages in a group or organization, a per-reader receipt
            // row keyed by message id and receipt sender is reused or created, marked read and
            // saved with the receipt's send time. No read-on-screen flag is set on the message in
            // this branch.
            if (forReadedMsg.getFromId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
                if (forReadedMsg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP
                        || forReadedMsg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ORG) {
                    DReadReceiptMessage recReceiptMessageModel = DReadReceiptMessage.getSingle(readMsgId, msg.getFromId());
                    if (recReceiptMessageModel == null) {
                        recReceiptMessageModel = new DReadReceiptMessage();
                        recReceiptMessageModel.setMsgId(readMsgId);
                        recReceiptMessageModel.setUserId(msg.getFromId());
                        recReceiptMessageModel.setUserName(msg.getFromName());
                        recReceiptMessageModel.setCreateTime(new Date(msg.getSendTime()));
                    }
                    recReceiptMessageModel.setReaded(true);
                    recReceiptMessageModel.setReadTime(new Date(msg.getSendTime()));
                    recReceiptMessageModel.save();
                } else {
                    // In a one-to-one chat, when an own file message first becomes read, a
                    // separate history entry is saved and broadcast. The entry's keyword is built
                    // from the file name and it carries the receipt's send time. The unread check
                    // stops a repeated receipt from adding a second entry.
                    if (forReadedMsg.getIsReadOnScreen() == BaseMessageModel.IS_READ_ON_SCREEN_UNREAD
                            && forReadedMsg.getMsgType() == BaseMessageModel.MSG_TYPE_FILE) {
                        FileMessageContent fileMessageContent = (FileMessageContent) forReadedMsg.getMessageContent();
                        MessageModel messageModel = LinkMessageClient.createMsgModelStatic(forReadedMsg.getTalkWithCompany(), forReadedMsg.getTalkWithId(), forReadedMsg.getTalkWithName(), forReadedMsg.getTalkWithType(), 0, "");
                        DMessageModel msgEntity = messageModel.toDModel();
                        msgEntity.initHistory();
                        msgEntity.setKeyword(UITools.getString(R.string.file_received__, new Object[]{fileMessageContent.getFileName()}));
                        msgEntity.setSendTime(new Date(msg.getSendTime()));
                        ModuleApiManager.getMsgCenterApi().saveMessage(msgEntity);
                        Intent sendMsgIntent = new Intent(CommonStatic.ACTION_SEND_MSG);
                        sendMsgIntent.putExtra("msg", msgEntity);
                        BaseApplication.Instance.sendLocalBroadcast(sendMsgIntent);
                    }
                    // The user's own messages are marked read on screen but, unlike messages from
                    // others, not played.
                    forReadedMsg.setReadOnScreen(BaseMessageModel.IS_READ_ON_SCREEN_READED);
                    forReadedMsg.save();
                }
            } else {
                // Messages from others are marked both read on screen and played.
                forReadedMsg.setReadOnScreen(BaseMessageModel.IS_READ_ON_SCREEN_READED);
                forReadedMsg.setPlayed(true);
                forReadedMsg.save();
            }
            // Each message gets its own refresh broadcast, whichever branch it took.
            Intent intent = new Intent(CommonStatic.ACTION_REFRESH_ONE_MSG);
            intent.putExtra("msgId", readMsgId);
            BaseApplication.Instance.sendLocalBroadcast(intent);
        }
        for (String talkWithId : readedTalkWithIdList) {
            cancelNotification(talkWithId);
        }
    }

    /**
     * Reacts to a location-sharing message by its JSON cmd. 1 starts a session with the share id
     * and send time, 2 records a join and broadcasts, 3 only broadcasts, 4 records a leave and
     * broadcasts, and 5 ends the session with the whole content. Any other cmd does nothing. A
     * null message or another type returns at once.
     */
    private void processLocationShared(final MessageModel msg) {
        if (msg == null || msg.getMsgType() != BaseMessageModel.MSG_TYPE_SHARED_LOCATION) {
            return;
        }
        try {
            JSONObject content = new JSONObject(msg.getContent());
            int cmd = JsonUtil.getInteger(content, "cmd");
            String sessionId = JsonUtil.getString(content, "loc_share_id");
            Intent intent = null;
            switch (cmd) {
                //开启
                case 1:
                    LocationShareHelper.handleAPNLocationShareStart(
                            msg.getTalkWithType(),
                            msg.getTalkWithId(),
                            sessionId,
                            msg.getFromId(),
                            msg.getSendTime()
                    );
                    break;
                //新人加入
                case 2:
                    LocationShareHelper.handleAPNLocationShareJsoin(
                            msg.getTalkWithType(),
                            msg.getTalkWithId(),
                            msg.getFromId()
                    );
                    // The labelled block is a plain block, and nothing breaks to the label. The
                    // broadcast carries the raw content with the sender's id and name, the same as
                    // for cmd 3.
                    one_Loc_share_broadcast:
                    {
                        intent = new Intent("broadcast_receiver_intent_filter_flag");
                        intent.putExtra("content", msg.getContent());
                        intent.putExtra("userId", msg.getFromId());
                        intent.putExtra("userName", msg.getFromName());
                        BaseApplication.Instance.sendLocalBroadcast(intent);
                    }
                    break;
                //发送定位
                case 3:
                    intent = new Intent("broadcast_receiver_intent_filter_flag");
                    intent.putExtra("content", msg.getContent());
                    intent.putExtra("userId", msg.getFromId());
                    intent.putExtra("userName", msg.getFromName());
                    BaseApplication.Instance.sendLocalBroadcast(intent);
                    break;
                //离开 隐身
                case 4:
                    LocationShareHelper.handleAPNLocationShareLeave(
                            msg.getTalkWithType(),
                            msg.getTalkWithId(),
                            msg.getFromId()
                    );
                    one_Loc_share_broadcast2:
                    {
                        intent = new Intent("broadcast_receiver_intent_filter_flag");
                        intent.putExtra("content", msg.getContent());
                        intent.putExtra("userId", msg.getFromId());
                        intent.putExtra("userName", msg.getFromName());
                        BaseApplication.Instance.sendLocalBroadcast(intent);
                    }
                    break;
                //结束
                case 5:
                    LocationShareHelper.handleAPNLocationShareEnd(
                            msg,
                            content,
                            msg.getTalkWithType(),
                            msg.getTalkWithId(),
                            sessionId,
                            msg.getSendTime()
                    );
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a schedule message to the schedule module. cmd 0 or 2 inserts or updates from the
     * schedule object, cmd 1 deletes by the scheduleIds string, and other values do nothing. A
     * missing cmd or field throws inside the try and is only printed. The current activity is
     * passed as the context.
     */
    private void processSchedule(final MessageModel msg) {
        if (msg == null || msg.getMsgType() != BaseMessageModel.MSG_TYPE_SCHEDULE) {
            return;
        }
        try {
            JSONObject content = new JSONObject(msg.getContent());
            int cmd = content.getInt("cmd");
            if (cmd == 0
                    || cmd == 2) {
                JSONObject scheduleObject = content.getJSONObject("schedule");
                ModuleApiManager.getScheduleApi().insertOrUpdateNaturalSchedules(
                        BaseApplication.currentActivity,
                        scheduleObject
                );
            } else if (cmd == 1) {
                String scheduleIds = content.getString("scheduleIds");
                ModuleApiManager.getScheduleApi().deleteNaturalSchedules(
                        BaseApplication.currentActivity,
                        scheduleIds
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drives the RTC plugin from a video-call message, and only when a video server key is
     * configured and the type matches. Commands are split by sender. When the login user sent the
     * message, only accept and reject are acted on. When someone else did, invite, accept, reject,
     * forced and cancelled mute or just-look, room removal, camera and speaker state and end are
     * handled. Throwable is caught, so bad JSON or an empty users array is printed and dropped.
     */
    private void processVideoCall(final MessageModel msg) {
        if (StringUtil.isNullOrWhiteSpace(SystemConfigModel.getVideoServerAgoraKey())) {
            //没有视频会议服务器
            return;
        }
        if (msg.getMsgType() != BaseMessageModel.MSG_TYPE_VIDEO_CALL) {
            return;
        }
        try {
            JSONObject content = new JSONObject(msg.getContent());
            int cmd = content.getInt("cmd");
            String videoSessionId = JsonUtil.getString(content, "videoSessionId");
            // Commands the login user sent reach the plugin only for accept and reject, with the
            // user's own id as the sender.
            if (ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(msg.getFromId())) {
                //处理接收方（自己） 发出的命令
                switch (cmd) {
                    //视频邀请#接受
                    case VideoCallMessageContent.CMD_ACCEPT:
                        // videoUserId is optional; when it is absent the plugin receives null
                        // instead of a string.
                        Integer videoUserId1 = JsonUtil.getInteger(content, "videoUserId", null);
                        ChatRtcPlugin.getChatRtcApi().receiveVideoCallRepAgree(
                                videoSessionId,
                                msg.getFromId(),
                                videoUserId1 != null ? videoUserId1.toString() : null
                        );
                        break;
                    //视频邀请#拒绝
                    case VideoCallMessageContent.CMD_REJECT:
                        Boolean isUserClick = JsonUtil.getBoolean(content, "isUserClick");
                        ChatRtcPlugin.getChatRtcApi().receiveVideoCallRepReject(
                                videoSessionId,
                                msg.getFromId(),
                                isUserClick
                        );
                        break;
                }
            } else {
                //处理发送方（自己），接收对方发送的命令
                switch (cmd) {
                    //视频邀请
                    case VideoCallMessageContent.CMD_INVITE:
                        // The invite passes this message's id along with the session id, and only
                        // the invite case refreshes the message afterwards.
                        ChatRtcPlugin.getChatRtcApi().receiveVideoCallInvite(videoSessionId, msg.getMsgId());
                        msg.refresh();
                        break;
                    //视频邀请#接受
                    case VideoCallMessageContent.CMD_ACCEPT:
                        Integer videoUserId1 = JsonUtil.getInteger(content, "videoUserId", null);
                        ChatRtcPlugin.getChatRtcApi().receiveVideoCallRepAgree(
                                videoSessionId,
                                msg.getFromId(),
                                videoUserId1 != null ? videoUserId1.toString() : null
                        );
                        break;
                    //视频邀请#拒绝
                    case VideoCallMessageContent.CMD_REJECT:
                        Boolean isUserClick = JsonUtil.getBoolean(content, "isUserClick");
                        ChatRtcPlugin.getChatRtcApi().receiveVideoCallRepReject(
                                videoSessionId,
                                msg.getFromId(),
                                isUserClick
                        );
                        break;
                    //视频静音*
                    case VideoCallMessageContent.CMD_FORCE_MUTE:
                        //静音
                        String usersString = JsonUtil.getString(content, "users");
                        // users is a JSON array held as a string, and only the first element's
                        // userId is used. For example, [{"userId":"u7"},{"userId":"u9"}] targets
                        // u7 alone. An empty array throws and is caught below.
                        JsonArray users = new JsonParser().parse(usersString).getAsJsonArray();
                        String userId = users.get(0).getAsJsonObject().get("userId").getAsString();
                        ChatRtcPlugin.getChatRtcApi().forceMuteSomeOne(
                                videoSessionId,
                                userId,
                                true
                        );
                        break;
                    //视频关闭*
                    case VideoCallMessageContent.CMD_FORCE_JUST_LOOK:
                        //顾盼打开
                        String usersString2 = JsonUtil.getString(content, "users");
                        JsonArray users2 = new JsonParser().parse(usersString2).getAsJsonArray();
                        String userId2 = users2.get(0).getAsJsonObject().get("userId").getAsString();
                        ChatRtcPlugin.getChatRtcApi().forceJustLookSomeOne(
                                videoSessionId,
                                userId2,
                                true
                        );
                        break;
                    //踢人*
                    case VideoCallMessageContent.CMD_OUT_ROOM:
                        String usersString3 = JsonUtil.getString(content, "users");
                        JsonArray users3 = new JsonParser().parse(usersString3).getAsJsonArray();
                        String userId3 = users3.get(0).getAsJsonObject().get("userId").getAsString();
                        ChatRtcPlugin.getChatRtcApi().outRoom(videoSessionId, userId3);
                        break;
                    //取消视频静音*
                    case VideoCallMessageContent.CMD_CANCEL_FORCE_MUTE:
                        //取消静音
                        String usersString5 = JsonUtil.getString(content, "users");
                        JsonArray users5 = new JsonParser().parse(usersString5).getAsJsonArray();
                        String userId5 = users5.get(0).getAsJsonObject().get("userId").getAsString();
                        ChatRtcPlugin.getChatRtcApi().forceMuteSomeOne(
                                videoSessionId,
                                userId5,
                                false
                        );
                        break;
                    //取消视频关闭*
                    case VideoCallMessageContent.CMD_CANCEL_FORCE_JUST_LOOK:
                        //取消顾盼
                        String usersString6 = JsonUtil.getString(content, "users");
                        JsonArray users6 = new JsonParser().parse(usersString6).getAsJsonArray();
                        String userId6 = users6.get(0).getAsJsonObject().get("userId").getAsString();
                        ChatRtcPlugin.getChatRtcApi().forceJustLookSomeOne(
                                videoSessionId,
                                userId6,
                                false
                        );
                        break;
                    //改变自己的视频开关状态
                    case VideoCallMessageContent.CMD_SET_CAMERA_OPEN:
                        Boolean isOpen = JsonUtil.getBoolean(content, "isOpen");
                        ChatRtcPlugin.getChatRtcApi().setCameraOpen(
                                videoSessionId,
                                msg.getFromId(),
                                isOpen
                        );
                        break;
                    //改变自己的视频麦克风状态
                    case VideoCallMessageContent.CMD_SET_SPEAK_OPEN:
                        Boolean isOpen2 = JsonUtil.getBoolean(content, "isOpen");
                        ChatRtcPlugin.getChatRtcApi().setSpeakOpen(
                                videoSessionId,
                                msg.getFromId(),
                                isOpen2
                        );
                        break;
                    case VideoCallMessageContent.CMD_END:
                        ChatRtcPlugin.getChatRtcApi().endSession(msg.getFromId(), videoSessionId);
                        break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Voice-call counterpart of processVideoCall, gated by the same video server key and split by
     * sender in the same way. There are no camera or just-look commands. Invite, accept and reject
     * use the voice variants of the plugin calls, while mute, room removal, speaker state and end
     * share the methods the video calls use.
     */
    private void processVoiceCall(final MessageModel msg) {
        if (StringUtil.isNullOrWhiteSpace(SystemConfigModel.getVideoServerAgoraKey())) {
            //没有视频会议服务器
            return;
        }
        if (msg.getMsgType() != BaseMessageModel.MSG_TYPE_VOICE_CALL) {
            return;
        }
        try {
            JSONObject content = new JSONObject(msg.getContent());
            int cmd = content.getInt("cmd");
            String videoSessionId = JsonUtil.getString(content, "videoSessionId");
            if (ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(msg.getFromId())) {
                //处理接收方（自己） 发出的命令
                switch (cmd) {
                    //语音邀请#接受
                    case VoiceCallMessageContent.CMD_ACCEPT:
                        Integer videoUserId1 = JsonUtil.getInteger(content, "videoUserId", null);
                        ChatRtcPlugin.getChatRtcApi().receiveVoiceCallRepAgree(
                                videoSessionId,
                                msg.getFromId(),
                                videoUserId1 != null ? videoUserId1.toString() : null
                        );
                        break;
                    //语音邀请#拒绝
                    case VoiceCallMessageContent.CMD_REJECT:
                        Boolean isUserClick = JsonUtil.getBoolean(content, "isUserClick");
                        ChatRtcPlugin.getChatRtcApi().receiveVoiceCallRepReject(
                                videoSessionId,
                                msg.getFromId(),
                                isUserClick
                        );
                        break;
                }
            } else {
                //处理发送方（自己），接收对方发送的命令
                switch (cmd) {
                    //语音邀请
                    case VoiceCallMessageContent.CMD_INVITE:
                        ChatRtcPlugin.getChatRtcApi().receiveVoiceCallInvite(videoSessionId, msg.getMsgId());
                        msg.refresh();
                        break;
                    //语音邀请#接受
                    case VoiceCallMessageContent.CMD_ACCEPT:
                        Integer videoUserId1 = JsonUtil.getInteger(content, "videoUserId", null);
                        ChatRtcPlugin.getChatRtcApi().receiveVoiceCallRepAgree(
                                videoSessionId,
                                msg.getFromId(),
                                videoUserId1 != null ? videoUserId1.toString() : null
                        );
                        break;
                    //语音邀请#拒绝
                    case VoiceCallMessageContent.CMD_REJECT:
                        Boolean isUserClick = JsonUtil.getBoolean(content, "isUserClick");
                        ChatRtcPlugin.getChatRtcApi().receiveVoiceCallRepReject(
                                videoSessionId,
                                msg.getFromId(),
                                isUserClick
                        );
                        break;
                    //语音静音*
                    case VoiceCallMessageContent.CMD_FORCE_MUTE:
                        //静音
                        String usersString = JsonUtil.getString(content, "users");
                        // Same users format as in video calls: only the first element's userId is
                        // used.
                        JsonArray users = new JsonParser().parse(usersString).getAsJsonArray();
                        String userId = users.get(0).getAsJsonObject().get("userId").getAsString();
                        ChatRtcPlugin.getChatRtcApi().forceMuteSomeOne(
                                videoSessionId,
                                userId,
                                true
                        );
                        break;
                    //语音踢人*
                    case VoiceCallMessageContent.CMD_OUT_ROOM:
                        String usersString3 = JsonUtil.getString(content, "users");
                        JsonArray users3 = new JsonParser().parse(usersString3).getAsJsonArray();
                        String userId3 = users3.get(0).getAsJsonObject().get("userId").getAsString();
                        ChatRtcPlugin.getChatRtcApi().outRoom(videoSessionId, userId3);
                        break;
                    //取消语音静音*
                    case VoiceCallMessageContent.CMD_CANCEL_FORCE_MUTE:
                        //取消静音
                        String usersString5 = JsonUtil.getString(content, "users");
                        JsonArray users5 = new JsonParser().parse(usersString5).getAsJsonArray();
                        String userId5 = users5.get(0).getAsJsonObject().get("userId").getAsString();
                        ChatRtcPlugin.getChatRtcApi().forceMuteSomeOne(
                                videoSessionId,
                                userId5,
                                false
                        );
                        break;
                    //改变自己的语音麦克风状态
                    case VoiceCallMessageContent.CMD_SET_SPEAK_OPEN:
                        Boolean isOpen2 = JsonUtil.getBoolean(content, "isOpen");
                        ChatRtcPlugin.getChatRtcApi().setSpeakOpen(
                                videoSessionId,
                                msg.getFromId(),
                                isOpen2
                        );
                        break;
                    case VoiceCallMessageContent.CMD_END:
                        ChatRtcPlugin.getChatRtcApi().endSession(msg.getFromId(), videoSessionId);
                        break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 由Processor.process()方法调用,用来处理一些公共的逻辑
     */
    protected void handleBeforSaveMsg(MessageModel messageModel) {
        // Runs in the before-save listener just before saving. An update bulletin is made
        // invisible, which keeps it out of the notification queue in the finish listener and stops
        // processBulletinMsg from adding a NEW_BULLETIN tag. Bad JSON is printed, and the message
        // is saved unchanged.
        try {
            if (messageModel.getMsgType() == BaseMessageModel.MSG_TYPE_BULLETIN) {
                if (JsonUtil.getBoolean(new JSONObject(messageModel.getContent()), "isUpdate")) {
                    messageModel.setIsVisible(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the deferred PC-online broadcast once and clears the flag, so several changes during
     * one offline batch produce a single broadcast.
     */
    protected void handleWhenOffLineComplete() {
        if (isPcOnlineChangedFlag) {
            isPcOnlineChangedFlag = false;
            BaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_PC_ONLINE_CHANGED));
        }
    }

    /**
     * Outside an offline batch the broadcast goes out at once; during one it is only recorded.
     */
    public void setPcOnlineChanged() {
        if (isReceivingOfflineMsg) {
            isPcOnlineChangedFlag = true;
        } else {
            BaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_PC_ONLINE_CHANGED));
        }
    }

    /**
     * Debounces notification flushes. Each call removes the pending flush, adds the message and
     * schedules a new flush one second later, so a burst produces one flush about a second after
     * its last message. For example, three messages 300 ms apart flush once, roughly a second
     * after the third. Once the batch holds more than 50 messages, the 51st and later trigger an
     * immediate flush instead.
     */
    private void addOneMsgToNotifyList(MessageModel bean) {
        LogPrint.debug("addOneMsgToNotifyList: ");
        synchronized (tempMsgList) {
            notifyHandler.removeMessages(0);
            tempMsgList.add(bean);
            Message msg = notifyHandler.obtainMessage();
            msg.what = 0;
            if (tempMsgList.size() > 50) {//防止出现消息堆积后的提示信息堆积
                notifyHandler.sendMessage(msg);
            } else {
                notifyHandler.sendMessageDelayed(msg, 1000);
            }
        }
    }

    /**
     * Created when the instance is built, on the push looper that the static block set up. The
     * auth API is read once at that point and reused by every flush.
     */
    private Handler notifyHandler = new Handler(pushProcessLooper) {
        IAuthApi authApi = ModuleApiManager.getAuthApi();

        // Handles one batch under the tempMsgList lock, so it waits while a message is being
        // processed. It walks the batch once to collect ids, notification candidates, read times,
        // ring level and shake. It then sends the broadcasts and the notification, and finally
        // clears the batch.
        @Override
        public void handleMessage(Message msg) {
            synchronized (tempMsgList) {
                try {
                    int size = tempMsgList.size();
                    if (size > 0) {
                        String[] idArray = new String[size];
                        boolean showNotify = false;
                        HashMap<String, Long> lastSendTimeForReaded = new HashMap<>();

                        Map<String, MessageModel> notifyMessageList = new HashMap<>();
                        boolean hasShakeMsg = false;

                        // -1 means no ring level yet. Complex messages can raise it, and a graded
                        // account message sets it to the maximum.
                        int ringLevel = -1;
                        for (int i = 0; i < size; i++) {
                            MessageModel tmpMsg = tempMsgList.get(i);
                            idArray[i] = tmpMsg.getMsgId();
                            // Only unread messages from someone else, while a user is logged in,
                            // can cause a notification.
                            if (tmpMsg.getIsRead() == BaseMessageModel.FALSE && authApi.isLogin() && !tmpMsg.getFromId().equals(authApi.getLoginInfo().getUserId())) {
                                String currTalkWithId = MessageCenterFragment.currTalkWithId;
                                // The user counts as not viewing this chat when no chat is open,
                                // when the open id doesn't contain this talkWithId, or when the
                                // open id ends with onPause; for example, an open id of g1onPause
                                // still notifies for g1.
                                if (currTalkWithId == null || !currTalkWithId.contains(tmpMsg.getTalkWithId()) || currTalkWithId.endsWith("onPause")) {// 没有停留在聊天界面
                                    showNotify = true;
                                    // Skipped here: control messages, own messages, private and
                                    // group chats when chat notifications are off, and non-account
                                    // messages when system notifications are off. showNotify is
                                    // already true, and continue also skips the shake, grade,
                                    // read-time, control-message and ring-level steps below for
                                    // this message.
                                    if (tmpMsg.getMsgType() == BaseMessageModel.MSG_TYPE_CTRL || tmpMsg.getFromId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())
                                            || (!ModuleApiManager.getSettingApi().getChatMsgState(BaseApplication.Instance)
                                            && (tmpMsg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_PRIVATE || tmpMsg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP))
                                            || (!ModuleApiManager.getSettingApi().getSysNotifyState(BaseApplication.Instance) && tmpMsg.getTalkWithType() != BaseMessageModel.TALK_WITH_TYPE_ACCOUNT)) {
                                        continue;
                                    }
                                    // Keeps one candidate per conversation, the one with the
                                    // latest send time. For example, sends at 100 and 200 in g1
                                    // keep the 200 one, and an equal time keeps the earlier entry.
                                    MessageModel mapMsg = notifyMessageList.get(tmpMsg.getTalkWithId());
                                    if (mapMsg == null) {
                                        notifyMessageList.put(tmpMsg.getTalkWithId(), tmpMsg);
                                    } else if (tmpMsg.getSendTime() > mapMsg.getSendTime()) {
                                        notifyMessageList.put(tmpMsg.getTalkWithId(), tmpMsg);
                                    }
                                }
                                if (tmpMsg.getMsgType() == BaseMessageModel.MSG_TYPE_SHAKE) {
                                    hasShakeMsg = true;
                                }
                            }
                            // A graded account message forces the ring level to the maximum; when
                            // no activity is active, its id is also cached under GRADE_MSG_ID_KEY.
                            if (tmpMsg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT) {
                                int tmpGrade = DAccountModel.getGrade(tmpMsg.getTalkWithId());
                                if (tmpGrade > 0) {
                                    ringLevel = Integer.MAX_VALUE;
                                    if (!CMBaseActivity.isActive) {
                                        CMBaseApplication.aCache.put("GRADE_MSG_ID_KEY", tmpMsg.getMsgId());
                                    }
                                }
                            }


                            // Messages that arrive already read raise their conversation's read
                            // time to their send time, except group control messages and the
                            // user's own messages. The largest time per conversation is applied
                            // after the loop.
                            if (tmpMsg.getIsRead() == BaseMessageModel.TRUE
                                    && (tmpMsg.getMsgType() != BaseMessageModel.MSG_TYPE_CTRL || tmpMsg.getTalkWithType() != BaseMessageModel.TALK_WITH_TYPE_GROUP)
                                    && !tmpMsg.getFromId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
                                Long sendTime = lastSendTimeForReaded.get(tmpMsg.getTalkWithId());
                                if (sendTime == null || (sendTime < tmpMsg.getSendTime())) {
                                    lastSendTimeForReaded.put(tmpMsg.getTalkWithId(), tmpMsg.getSendTime());
                                }
                            }

                            // Unread group control messages are marked read and saved here, and
                            // the conversation's messages are then reloaded.
                            if (tmpMsg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP && tmpMsg.getMsgType() == BaseMessageModel.MSG_TYPE_CTRL && tmpMsg.getIsRead() == BaseMessageModel.FALSE) {
                                tmpMsg.setIsRead(BaseMessageModel.TRUE);
                                tmpMsg.save();
                                ChatConversationManager.getInstance().reloadMsg(tmpMsg.getTalkWithType(), tmpMsg.getTalkWithId());
                            }

                            // A complex message may carry ringLevel, and the highest value in the
                            // batch wins; for example, 2 then 5 gives 5. Content that can't be
                            // parsed is printed and skipped.
                            if (tmpMsg.getMsgType() == BaseMessageModel.MSG_TYPE_COMPLEX) {
                                try {
                                    JSONObject msgObject = new JSONObject(tmpMsg.getContent());
                                    Integer tmpRingLevel = JsonUtil.getInteger(msgObject, "ringLevel", null);
                                    if (tmpRingLevel != null && tmpRingLevel > ringLevel) {
                                        ringLevel = tmpRingLevel;
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                        for (Map.Entry<String, Long> entry : lastSendTimeForReaded.entrySet()) {
                            String talkWithId = entry.getKey();
                            Long sendTime = entry.getValue();
                            ModuleApiManager.getMsgCenterApi().setTargetTalkWithIdMessageReadedWithTime(talkWithId, sendTime);
                        }

                        // The id array holds every message in the batch, including those skipped
                        // for notification.
                        Intent intent = new Intent(CommonStatic.ACTION_RECEIVE_ONE_MSG);
                        intent.putExtra("msg_list", idArray);
                        CMBaseApplication.Instance.sendLocalBroadcast(intent);
                        // the stored history is trimmed when too long (at most once per five minutes)
                        ModuleApiManager.getMsgCenterApi().clearHistoryMessageWhenTooMuch();
                        // Scans the batch from newest to oldest. An @ message ends the scan at
                        // once, even in a no-notify conversation. Otherwise the newest message
                        // from a conversation not marked no-notify is chosen. If every message is
                        // in a no-notify conversation and none is an @, nothing is pushed. The
                        // chosen message only gates the push; the notification is built from the
                        // whole per-conversation map.
                        if (showNotify) {
                            MessageModel lastNotifyMsgModel = null;
                            for (int i = size - 1; i >= 0; i--) {
                                MessageModel tmpMsgModel = tempMsgList.get(i);
                                if (tmpMsgModel.isAt()) {
                                    lastNotifyMsgModel = tmpMsgModel;
                                    break;
                                }
                                DChatConversationModel chatConversationModel = ChatConversationManager.getInstance().find(tmpMsgModel.getTalkWithId());
                                if (chatConversationModel != null && chatConversationModel.isNoNotify()) {
                                    continue;
                                }
                                lastNotifyMsgModel = tmpMsgModel;
                                break;
                            }

                            if (lastNotifyMsgModel != null) {
                                messageNotificationManager.pushNotification(notifyMessageList, ringLevel);
                            }

                        }
                        if (hasShakeMsg) {
                            // With a repeat index of -1, the off/on pattern plays once and does
                            // not repeat.
                            long[] vibrate = {100, 200, 100, 300};   // 停止 开启 停止 开启
                            Vibrator vibrator = (Vibrator) BaseApplication.Instance.getSystemService(BaseApplication.Instance.VIBRATOR_SERVICE);
                            vibrator.vibrate(vibrate, -1);
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                // The batch is cleared after the try, so a failure partway through still drops
                // those messages rather than carrying them into the next flush.
                tempMsgList.clear();
            }
        }
    };

    /**
     * Shared by all five processors and run before a message is stored. It marks the message as
     * sent successfully and stamps its creation time and keyword. It handles any read receipt the
     * message carries, creates a receipt record for the user's own group messages that need one,
     * and marks messages the user sent to themselves as read. Then it saves. The side effects run,
     * and false is returned, only when the save reports success; a failed save skips them and
     * returns true.
     */
    private ProcessInterface.BeforProcessListener beforProcessListener = new ProcessInterface.BeforProcessListener() {

        @Override
        public boolean process(MessageModel receiverMsg) {
            String currLoginUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
            receiverMsg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SUCCESS);
            receiverMsg.setCreatedTime(System.currentTimeMillis());
            int msgType = receiverMsg.getMsgType();
            if (msgType == BaseMessageModel.MSG_TYPE_AUDIO
                    || msgType == BaseMessageModel.MSG_TYPE_VIDEO
                    || msgType == BaseMessageModel.MSG_TYPE_VOICE) {

            }
            String keyword = MessageModel.generateKeyword(receiverMsg, currLoginUserId);
            receiverMsg.setKeyword(keyword);

            // Read receipts are handled before the save, whatever its outcome.
            processReadedMsg(receiverMsg);

            if ((receiverMsg.isNeedReadReceipt() || ATCompileUtil.ATMessageCenter.IS_NEED_RECEIPT_FOR_ALL_MSG)
                    && receiverMsg.getFromId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())
                    && receiverMsg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP) {
                // The receipt record is built from a stored-model copy of the message.
                MessageHelper.createRecReceiptMessageModel(receiverMsg.toDModel());
            }
            //自己发给自己，直接设为已读
            if (receiverMsg.getFromId().equals(receiverMsg.getToId()) && receiverMsg.getFromId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
                receiverMsg.setIsRead(BaseMessageModel.TRUE);
            }

            handleBeforSaveMsg(receiverMsg);
            // Most handlers below check the message type themselves and catch their own errors.
            // processAtMsg instead acts on any unread message from someone else that has an @
            // list.
            if(ModuleApiManager.getMsgCenterApi().saveMessage(receiverMsg)){
                // 处理特殊消息，存储公告信息
                processRptMsg(receiverMsg);
                processBulletinMsg(receiverMsg);
                processAutoAnswerMsg(receiverMsg);
                processAtMsg(receiverMsg);
                processLocationShared(receiverMsg);
                processVideoCall(receiverMsg);
                processVoiceCall(receiverMsg);
                processSchedule(receiverMsg);
                return false;
            }
            return true;
        }
    };

    /**
     * Shared by all five processors and run after a message is handled. It refreshes the
     * conversation's last message and tracks whether an offline batch is in progress. It queues
     * the message for notification when allowed and sends two local broadcasts.
     */
    private ProcessInterface.FinishProcessListener finishProcessListener = new ProcessInterface.FinishProcessListener() {

        @Override
        public void process(MessageModel bean) {
            ChatConversationManager.getInstance().refreshLastMessage(bean.getTalkWithId());
            // An offline message opens or continues the batch, and the first online message after
            // one closes it and releases a deferred PC-online broadcast. A batch with no online
            // message after it keeps that broadcast pending.
            if (bean.isOffLineMsg()) {
                isReceivingOfflineMsg = true;
            } else {
                if (isReceivingOfflineMsg) {
                    isReceivingOfflineMsg = false;
                    handleWhenOffLineComplete();
                }
            }

            // Type 66 messages and invisible messages are never queued for notification, but the
            // unread-changed and received broadcasts below are still sent for them.
            if (bean.getMsgType() != BaseMessageModel.MSG_TYPE_CANCEL && bean.getIsVisible()) {
                addOneMsgToNotifyList(bean);
            }
            // Both broadcasts go out for every finished message, whether or not it was queued.
            Intent msgIntent = new Intent("com.quaviro.action.BT_BROADCAST");
            msgIntent.putExtra("key", "link_unreadMessageChanged");
            msgIntent.putExtra("talkWithType", bean.getTalkWithType());
            msgIntent.putExtra("talkWithId", bean.getTalkWithId());
            msgIntent.putExtra("msgId", bean.getMsgId());
            CMBaseApplication.Instance.sendLocalBroadcast(msgIntent);
            Intent receiveIntent = new Intent("com.quaviro.action.BT_BROADCAST");
            receiveIntent.putExtra("key", "link_receiveMessage");
            CMBaseApplication.Instance.sendLocalBroadcast(receiveIntent);
        }
    };

    /**
     * Each processor is created on first use, on the processing thread, with the shared listeners
     * attached; the same pattern repeats for the other kinds below.
     */
    private ProcessInterface systemProcessor = null;

    private boolean processSystem(MessageModel bean) {
        if (systemProcessor == null) {
            systemProcessor = new SystemProcessor(mContext);
            systemProcessor.setBeforProcessListener(beforProcessListener);
            systemProcessor.setFinishProcessListener(finishProcessListener);
        }
        // process ignores this return value.
        return systemProcessor.process(bean);
    }

    /**
     * Created on the first private message and reused until destory drops the instance.
     */
    private ProcessInterface privateProcessor = null;

    private boolean processPrivate(MessageModel bean) {
        if (privateProcessor == null) {
            privateProcessor = new PrivateProcessor(mContext);
            privateProcessor.setBeforProcessListener(beforProcessListener);
            privateProcessor.setFinishProcessListener(finishProcessListener);
        }
        return privateProcessor.process(bean);
    }

    /**
     * Created on the first group message and reused until destory drops the instance.
     */
    private ProcessInterface groupProcessor = null;

    private boolean processGroup(MessageModel bean) {
        if (groupProcessor == null) {
            groupProcessor = new GroupProcessor(mContext);
            groupProcessor.setBeforProcessListener(beforProcessListener);
            groupProcessor.setFinishProcessListener(finishProcessListener);
        }
        return groupProcessor.process(bean);
    }

    /**
     * Created on the first organization message and reused until destory drops the instance.
     */
    private ProcessInterface orgProcessor = null;

    private boolean processOrg(MessageModel bean) {
        if (orgProcessor == null) {
            orgProcessor = new OrgProcessor(mContext);
            orgProcessor.setBeforProcessListener(beforProcessListener);
            orgProcessor.setFinishProcessListener(finishProcessListener);
        }
        return orgProcessor.process(bean);
    }

    /**
     * Created on the first account message and reused until destory drops the instance.
     */
    private ProcessInterface accountProcessor = null;

    private boolean processAccount(MessageModel bean) {
        if (accountProcessor == null) {
            accountProcessor = new AccountProcessor(mContext);
            accountProcessor.setBeforProcessListener(beforProcessListener);
            accountProcessor.setFinishProcessListener(finishProcessListener);
        }
        return accountProcessor.process(bean);
    }

}

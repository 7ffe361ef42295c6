/*
 * Implements the message-center module interface. Send methods build an outgoing MessageModel with
 * the sender taken from the logged-in user and the recipient and talk-with fields set from the
 * target, hand its D-model to MessageHelper.saveAndSendMessage, and then open the chat screen.
 * Read-state methods mark messages read in the database, recount the matching conversation held by
 * ChatConversationManager, and end with notifyMessageReaded, which updates the launcher badge and
 * sends a local broadcast. The isCan* methods decide whether the current user may chat with users,
 * groups, organizations or accounts, and write a localized reason into an OObject when the answer
 * is no. Other methods build intents, sync pinned conversations from the server, and pass sharing,
 * notification and receipt work to helper classes.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.message.view.fragment.ChatFragment;
import com.quaviro.message.view.fragment.ChatResourcesFragment;
import com.quaviro.message.view.fragment.SearchMessageListFragment;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.LocationShare.LocationShareHelper;
import com.quaviro.sled.activity.ChatFragmentInstanceActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.apns.APNSMessageProcessor;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.fragment.MessageCenterFragment;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DMsgStickModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DeleteAfterReadMessageModel;
import com.quaviro.sled.model.EmailInboxModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.SystemConfigModel;
import com.quaviro.sled.model.message.FileMessageContent;
import com.quaviro.sled.module.empty.EmptyApi;
import com.quaviro.sled.msg.clean.HistoryMessageCleaner;
import com.quaviro.sled.msgctr.MessageHelper;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.BitmapUtils;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.RandomGUID;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.utils.ChatActionTipSharedPref;
import com.quaviro.sled.utils.MessageNotificationManager;
import com.quaviro.sled.utils.ShareToChatUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.JsonObject;

import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.activation.MimeType;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口实现
 */
public class MessageCenterApi extends EmptyApi implements IMessageCenterApi {

    /**
     * Reports the module as enabled without any check.
     */
    @Override
    public boolean isEnable() {
        return true;
    }

    /**
     * Returns an empty string, not null.
     */
    @Override
    public String getModuleName() {
        return "";
    }

    /**
     * Starts the chat screen with the intent and extras built by makeChatIntent.
     */
    @Override
    public void goToActivityChat(Context activity, String company, String id, String name, int type) {
        Intent intent = makeChatIntent(activity, company, id, name, type);
        activity.startActivity(intent);
    }

    /**
     * Same as the Context overload, plus a "showUnreadCount" boolean extra on the intent.
     */
    @Override
    public void goToActivityChat(Activity activity, String company, String id, String name, int type, boolean showUnReadCount) {
        Intent intent = makeChatIntent(activity, company, id, name, type);
        intent.putExtra("showUnreadCount", showUnReadCount);
        activity.startActivity(intent);
    }

    /**
     * Reports success without doing any work.
     */
    @Override
    public boolean syncAppMessageData() {
        return true;
    }

    @Override
    public void setAppMsgIcon(ImageView imageView, String msgCode) {
    }

    @Override
    public void emailNotify(Context context, List<EmailInboxModel> list) {
        for (int i = 0; i < list.size(); i++) {
        }
    }

    /**
     * Non-empty content wins and is sent as text, and pathArr is then ignored. Otherwise a MIME
     * type and at least one path are needed, and only the first path is used. Primary type "image"
     * goes to sendImgMessage. Any other primary type sends a file message, but only if that path
     * exists locally; if not, nothing is sent. Example: content "", mimeType image/png and paths
     * [a, b] send a as an image, and b is never read.
     */
    @Override
    public void sendMsg(Activity activity, String company, String id, String name, int targetType, String content, List<String> pathArr, MimeType mimeType) {
        if (!TextUtils.isEmpty(content)) {
            sendTxtMessage(activity, company, id, name, targetType, content);
        } else if (mimeType != null) {
            if (pathArr != null && pathArr.size() > 0) {
                String type = mimeType.getPrimaryType();
                if (type != null) {
                    LogPrint.debug("type: " + type);
                    if (type.equals("image")) {
                        sendImgMessage(activity, company, id, name, targetType, pathArr.get(0));
                    } else {
                        String path = pathArr.get(0);
                        File file = new File(path);
                        if (file.exists()) {
                            // The file message comes from LinkMessageClient's factory instead of a
                            // hand-built MessageModel. The File is set on its FileMessageContent,
                            // and refreshByMessageContent writes the changed content back into the
                            // model before it is saved and sent.
                            DMessageModel model = LinkMessageClient.createMsgModelStatic(company, id, name, targetType, BaseMessageModel.MSG_TYPE_FILE).toDModel();
                            FileMessageContent fileMessageContent = (FileMessageContent) model.getMessageContent();
                            fileMessageContent.setSendFile(file);
                            model.refreshByMessageContent(fileMessageContent);
                            // Saving and sending go through the module registry's message-center
                            // API, and only then is the chat screen opened.
                            ModuleApiManager.getMsgCenterApi().saveAndSendMessage(model);
                            goToActivityChat(activity, company, id, name, targetType);
                        }
                    }
                }
            }
        }
    }

    /**
     * A text message is sendMessage with MSG_TYPE_TEXT as the type.
     */
    @Override
    public void sendTxtMessage(Activity activity, String company, String id, String name, int targetType, String content) {
        sendMessage(activity,company,id,name,targetType,content,BaseMessageModel.MSG_TYPE_TEXT);
    }

    @Override
    public void sendMessage(Activity activity, String company, String id, String name, int targetType, String msgModelStr, int msgType) {
        // A null, empty or whitespace-only payload returns at once, so nothing is stored and the
        // chat screen is not opened.
        if (msgModelStr == null || msgModelStr.trim().equals("")) return;
        MessageModel msg = new MessageModel();
        // Each call gets a fresh id from RandomGUID's MD5 value. saveMessage uses msg_id to tell
        // new messages from duplicates.
        RandomGUID uuid = new RandomGUID();
        msg.setMsgId(uuid.valueAfterMD5);
        msg.setSendTime(System.currentTimeMillis());
        msg.setCreatedTime(System.currentTimeMillis());
        // Flags for an outgoing message: isReceived 0, status sending, and isRead 1.
        msg.setIsReceived(0);
        msg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SENDING);
        msg.setIsRead(1);

        // The sender comes from the logged-in user, so getLoginInfo().getUserModel() must be
        // non-null when this runs.
        msg.setFromId(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId());
        msg.setFromName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
        msg.setFromType(1);
        msg.setToCompany(company);
        msg.setToId(id);
        msg.setToName(name);
        msg.setToType(targetType);
        // For an outgoing message the talk-with fields repeat the recipient, because the
        // conversation partner is the target.
        msg.setTalkWithCompany(company);
        msg.setTalkWithId(id);
        msg.setTalkWithName(name);
        msg.setTalkWithType(targetType);

        msg.setContent(msgModelStr);
        msg.setMsgType(msgType);
        // The keyword is built from the finished message and the current user id, so it is set
        // after the content and the type.
        msg.setKeyword(MessageModel.generateKeyword(msg, ModuleApiManager.getAuthApi().getLoginInfo().getUserId()));

        // Saving and sending are started before the chat screen is opened.
        MessageHelper.saveAndSendMessage(msg.toDModel());
        goToActivityChat(activity, company, id, name, targetType);
    }

    /**
     * Accepts either a local file or a URL. An existing local file is decoded at a size derived
     * from the default display, compressed into a new .jpeg under the image-message directory, and
     * that copy is sent; if compression fails, nothing is sent. A path that is not an existing
     * file but starts with "http" is sent as-is, using its own extension and name. Any other path,
     * like null, does nothing.
     */
    @Override
    public void sendImgMessage(Activity activity, String company, String id, String name, int targetType, String path) {
        if (path == null) {
            return;
        }

        File file = new File(path);
        if (file.exists()) {
            String saveDirPath = DirectoryUtil.getMsgFileDir(BaseMessageModel.MSG_TYPE_IMAGE);
            // Target path is the image directory, "/", a generated name and ".jpeg". Example:
            // directory D and name N give D/N.jpeg.
            String filePath = saveDirPath + "/" + DateUtil.generateFileName() + ".jpeg";
            Bitmap bitmap = BitmapUtils.getBitmap(path, activity.getWindowManager().getDefaultDisplay());
            if (BitmapUtils.compressionBitmapAndSave(bitmap, filePath)) {
                String extension = "jpeg";
                String fileName = new File(filePath).getName();
                // The content JSON has extension "jpeg", a null download_url and the copy's name.
                // With a null value, Android's JSONObject.put drops the download_url key, and the
                // three-argument overload passes -1, so no size key is written either.
                String content = generateMsgDiskContent(extension, null, fileName);
                sendImageMsg(activity, company, id, name, targetType, content, filePath);
            }
        } else if (path.startsWith("http")) {
            String extension = FileUtil.getFileExtentions(path);
            // Extension and file name are taken from the URL itself by FileUtil.
            String content = generateMsgDiskContent(extension, path, FileUtil.getFileName(path));
            sendImageMsg(activity, company, id, name, targetType, content, path);
        }
    }

    /**
     * Shared builder for both image branches. The same path is stored as both the file path and
     * the thumbnail path.
     */
    private void sendImageMsg(Activity activity, String company, String id, String name, int targetType, String content, String path) {
        MessageModel msg = new MessageModel();
        RandomGUID uuid = new RandomGUID();
        msg.setMsgId(uuid.valueAfterMD5);
        msg.setSendTime(System.currentTimeMillis());
        msg.setCreatedTime(System.currentTimeMillis());
        msg.setIsReceived(0);
        msg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SENDING);
        msg.setIsRead(1);

        msg.setFromId(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId());
        msg.setFromName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
        msg.setFromType(1);
        msg.setToCompany(company);
        msg.setToId(id);
        msg.setToName(name);
        msg.setToType(targetType);
        msg.setTalkWithCompany(company);
        msg.setTalkWithId(id);
        msg.setTalkWithName(name);
        msg.setTalkWithType(targetType);

        msg.setContent(content);

        msg.setFilePath(path);
        msg.setThumbnailPath(path);
        // The keyword is the localized image label, not the content JSON, so searches match the
        // label text.
        msg.setKeyword(UITools.getLocaleTextResource(R.string.image));

        msg.setMsgType(BaseMessageModel.MSG_TYPE_IMAGE);

        MessageHelper.saveAndSendMessage(msg.toDModel());
        goToActivityChat(activity, company, id, name, targetType);
    }

    /**
     * Forwards with a null local path, so the message carries only the remote download_url.
     */
    @Override
    public void sendDiskMessage(Activity activity, String company, String id, String name, int targetType, String path, String extension, String fileName, long size) {
        sendFileMessage(activity, company, id, name, targetType, path, null, extension, fileName, size);
    }

    /**
     * The content JSON carries a size unless size is -1. The type is FILE, and it becomes VIDEO
     * only when extension is exactly "mp4". The comparison is case-sensitive, so "MP4" stays FILE.
     * extension must not be null, because equals is called on it.
     */
    @Override
    public void sendFileMessage(Activity activity, String company, String id, String name, int targetType, String path, String localPath, String extension, String fileName, long size) {
        String contentMsgModel = generateMsgDiskContent(extension, path, fileName, size);

        MessageModel msg = new MessageModel();
        RandomGUID uuid = new RandomGUID();
        msg.setMsgId(uuid.valueAfterMD5);
        msg.setSendTime(System.currentTimeMillis());
        msg.setCreatedTime(System.currentTimeMillis());
        msg.setIsReceived(0);
        msg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SENDING);
        msg.setIsRead(1);

        msg.setMsgId(uuid.valueAfterMD5);
        msg.setFromId(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId());
        msg.setFromName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
        msg.setFromType(1);
        msg.setToCompany(company);
        msg.setToId(id);
        msg.setToName(name);
        msg.setToType(targetType);
        msg.setTalkWithCompany(company);
        msg.setTalkWithId(id);
        msg.setTalkWithName(name);
        msg.setTalkWithType(targetType);
        msg.setContent(contentMsgModel);
        // localPath may be null (sendDiskMessage passes null); the message then has no local file
        // path.
        msg.setFilePath(localPath);
        msg.setKeyword(UITools.getLocaleTextResource(R.string.file));
        msg.setMsgType(BaseMessageModel.MSG_TYPE_FILE);
        if (extension.equals("mp4"))
        {
            msg.setMsgType(BaseMessageModel.MSG_TYPE_VIDEO);
        }
        MessageHelper.saveAndSendMessage(msg.toDModel());
        goToActivityChat(activity, company, id, name, targetType);
    }

    /**
     * Opens MessageCenterFragment inside NormalFragmentActivity.
     */
    @Override
    public void gotoMessageMain(Context context) {
        Intent intent = com.quaviro.sled.activity.NormalFragmentActivity.makeIntent(context, MessageCenterFragment.class);
        context.startActivity(intent);
    }

    /**
     * Same screen, with an "isShowService" boolean extra added to the intent.
     */
    @Override
    public void gotoMessageMain(Context context, boolean isShowService) {
        Intent intent = com.quaviro.sled.activity.NormalFragmentActivity.makeIntent(context, MessageCenterFragment.class);
        intent.putExtra("isShowService", isShowService);
        context.startActivity(intent);
    }

    /**
     * Duplicates are found by msg_id. It returns true only when a new row was saved and the
     * conversation step did not throw. For a duplicate, the earliest send time is kept and false
     * is returned. Example: stored 1000 and incoming 900 update send_time to 900; incoming 1100
     * changes nothing.
     */
    @Override
    public boolean saveMessage(MessageModel message) {
        // Only send_time is loaded, because the duplicate branch compares nothing else.
        MessageModel msg = new Select("send_time").from(MessageModel.class).where("msg_id=?", message.getMsgId()).executeSingle();
        if (msg == null) {
            final DMessageModel dmsg = message.toDModel();

            // The message row is saved, then the conversation updated, outside any transaction: the
            // conversation list takes its lock before the database, and a transaction waiting for
            // that lock would keep the database from the lock's holder. If either throws, false is
            // returned.
            try {
                dmsg.save();

                // The conversation is updated unless the message is a control message for a group
                // that has no conversation yet. So a group CTRL message never creates a
                // conversation, while a private CTRL message or any group non-CTRL message still
                // reaches receiveMessage.
                DChatConversationModel chatConversation = ChatConversationManager.getInstance().find(dmsg.getTalkWithId());
                if(dmsg.getTalkWithType() != BaseMessageModel.TALK_WITH_TYPE_GROUP || dmsg.getMsgType() != BaseMessageModel.MSG_TYPE_CTRL || chatConversation != null)
                    ChatConversationManager.getInstance().receiveMessage(dmsg);
            } catch (Throwable throwable) {
                ThrowableExtension.printStackTrace(throwable);
                return false;
            }
            return true;
        } else {
            if (message.getSendTime() < msg.getSendTime()) {
                new Update(MessageModel.class).set("send_time=?", message.getSendTime()).where("msg_id=?", message.getMsgId()).execute();
            }
            return false;
        }
    }

    /**
     * Delegates to MessageHelper.saveMessage for the D-model form.
     */
    @Override
    public boolean saveMessage(DMessageModel msg) {
        return MessageHelper.saveMessage(msg);
    }

    /**
     * Does nothing, not even a broadcast, when getFirstUnreadedMessage returns null or a message
     * sent after time. Example: time 5000 and a returned message at 6000 leave every row as it is.
     * Otherwise the talk's messages are marked read up to time, and the conversation is recounted,
     * stripped of auto-read tags up to time, saved and announced.
     */
    @Override
    public void setTargetTalkWithIdMessageReadedWithTime(String talkWithId, long time) {
        MessageModel msgModel = MessageOperateApi.getFirstUnreadedMessage(talkWithId);
        if (msgModel != null && msgModel.getSendTime() <= time) {
            MessageOperateApi.setTargetTalkWithIdDataReadedWithTime(talkWithId, time);

            DChatConversationModel chatConversationModel = ChatConversationManager.getInstance().find(talkWithId);
            if (chatConversationModel != null) {
                // The unread count is recounted from the database after the update, not
                // decremented, so it matches the rows just changed.
                chatConversationModel.setUnreadCount(MessageOperateApi.getUnreadByTalkWithId(talkWithId));
                chatConversationModel.removeAutoReadTagsByReadedTime(time);
                chatConversationModel.save();
            }

            notifyMessageReaded();
        }
    }

    /**
     * All messages are treated as belonging to the one talkWithId given. Only that conversation is
     * recounted, and its tags that refer to these message ids are removed. msgs must be non-null.
     */
    @Override
    public void setMessageReadedWithMsgs(String talkWithId, List<DMessageModel> msgs) {
        List<String> msgIds = new ArrayList<>();
        for (DMessageModel  msg : msgs) {
            msgIds.add(msg.getMsgId());
        }
        DMessageModel.setReaded(msgIds);

        // Read listeners get the model objects, not just the ids collected above.
        MessageOperateApi.handleMessageReadedListenerWithMsgs(msgs);
        DChatConversationModel chatConversationModel = ChatConversationManager.getInstance().find(talkWithId);
        if (chatConversationModel != null) {
            chatConversationModel.setUnreadCount(MessageOperateApi.getUnreadByTalkWithId(talkWithId));
            chatConversationModel.removeTagByRefId(msgIds.toArray(new String[]{}));
            chatConversationModel.save();
        }
        notifyMessageReaded();
    }

    /**
     * Unlike setMessageReadedWithMsgs, this method finds the affected conversations from the
     * stored messages. Ids that span several talks therefore recount each of those conversations.
     */
    @Override
    public void setMessageReadedWithMsgIds(String[] msgIds) {
        // The array is copied into an ArrayList, so the list passed on is resizable, unlike the
        // fixed-size view from Arrays.asList.
        List<String> list = new ArrayList<>(Arrays.asList(msgIds));
        DMessageModel.setReaded(list);

        List<String> talkWithIds = DMessageModel.getTalkWithIdListWithMsgIdList(list);
        for (String talkWithId : talkWithIds) {
            DChatConversationModel chatConversationModel = ChatConversationManager.getInstance().find(talkWithId);
            if (chatConversationModel != null) {
                chatConversationModel.setUnreadCount(MessageOperateApi.getUnreadByTalkWithId(talkWithId));
                // Each affected conversation receives the whole id array for tag removal.
                chatConversationModel.removeTagByRefId(msgIds);
                chatConversationModel.save();
            }
        }
        notifyMessageReaded();
    }

    /**
     * Marks the talk read in the database first, then in the conversation manager, so the badge
     * count computed in notifyMessageReaded reflects both.
     */
    @Override
    public void setTargetTalkWithIdMessageReaded(String talkWithId) {
        MessageOperateApi.setTargetTalkWithIdDataReaded(talkWithId);
        ChatConversationManager.getInstance().setTargetTalkWithIdMessageReaded(talkWithId);
        notifyMessageReaded();
    }

    /**
     * Same as above, for every message and every conversation.
     */
    @Override
    public void setMessageReaded() {
        MessageOperateApi.setDataReaded();
        ChatConversationManager.getInstance().setMessageReaded();
        notifyMessageReaded();
    }

    @Override
    public void notifyMessageReaded() {
        // The badge number is the manager's unread total. Callers in this class update the
        // conversations before calling this.
        int count = ChatConversationManager.getInstance().getUnreadCount();
        //设置角标
        ShortcutBadger.applyCount(BaseApplication.Instance, count);
        //发送广播
        BaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_MESSAGE_READED));
    }

    /**
     * Saves the flag, reloads the conversation's message and unread count, then broadcasts a
     * single-message refresh that carries the msgId extra.
     */
    @Override
    public void setMessageVisible(MessageModel messageModel, boolean isVisible) {
        messageModel.setIsVisible(isVisible);
        messageModel.save();
        ChatConversationManager.getInstance().reloadMsg(messageModel.getTalkWithType(), messageModel.getTalkWithId());
        ChatConversationManager.getInstance().reloadUnreadCount(messageModel.getTalkWithId());

        Intent intent = new Intent(CommonStatic.ACTION_REFRESH_ONE_MSG);
        intent.putExtra("msgId", messageModel.getMsgId());
        BaseApplication.Instance.sendLocalBroadcast(intent);
    }

    /**
     * Gathers this talk's messages that are read and still need a receipt, and sends them as one
     * hidden RPT message whose content is the ids joined by commas. Example: ids a, b and c give
     * "a,b,c". Each message then moves to RECEIPT_STATUS_SENDING, so the query skips it on the
     * next call. An exception is printed and swallowed; messages not yet moved stay REQUIRE and
     * are picked up again next time.
     */
    @Override
    public void sendMessageRpt(int talkWithType, String talkWithId, String talkWithName) {
        List<MessageModel> list = new Select().from(MessageModel.class).where("talk_with_id=? and is_read=? and receipt_status=?", talkWithId, BaseMessageModel.TRUE, BaseMessageModel.RECEIPT_STATUS_REQUIRE).execute();
        if (list.size() > 0) {
            try {
                ArrayList<String> msgIds = new ArrayList<>();
                for (MessageModel msgModel : list) {
                    msgIds.add(msgModel.getMsgId());
                }
                String join = ArrayUtil.join(msgIds, ",");

                // Company is null here; only the talk id, name and type address the receipt.
                DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(null, talkWithId, talkWithName, talkWithType, BaseMessageModel.MSG_TYPE_RPT).toDModel();
                // The receipt row is kept out of unread counts and hidden, then saved before it is
                // sent.
                msgEntity.setCountUnread(false);
                msgEntity.setContent(join);
                msgEntity.setVisible(false);
                msgEntity.save();

                // No success or failure callbacks are passed, and this method moves receipt_status
                // no further than SENDING.
                MessageService.getClient().sendDMessage(msgEntity, null, null);
                for (String msgId : msgIds) {
                    // One update runs per id, so each message is changed on its own.
                    new Update(MessageModel.class).set("receipt_status=?", BaseMessageModel.RECEIPT_STATUS_SENDING).where("msg_id=?", msgId).execute();
                }
            } catch (Exception exception) {
                ThrowableExtension.printStackTrace(exception);
            }
        }
    }

    @Override
    public void sendDeleteAfterReadMessageReadedInstructFromDb(){
        // Resends the read instruction for each stored delete-after-read record whose message
        // still exists. Records whose message is gone are skipped. This method removes no records.
        List<DeleteAfterReadMessageModel> list = DeleteAfterReadMessageModel.getList();
        for (DeleteAfterReadMessageModel model : list) {
            DMessageModel dMessageModel = DMessageModel.getById(model.getMsgId());
            if (dMessageModel != null) {
                MessageHelper.sendDeleteAfterReadMessageReadedInstruct(dMessageModel);
            }
        }
    }

    /**
     * Only builds the search intent; the caller starts it.
     */
    @Override
    public Intent generaSearchMessageIntent(Context context, int talkWithType, String talkWithId, String talkWithName) {
        Intent intent = com.quaviro.sled.activity.NormalFragmentActivity.makeIntent(context, SearchMessageListFragment.class);
        intent.putExtra("talkWithType", talkWithType);
        intent.putExtra("talkWithId", talkWithId);
        intent.putExtra("talkWithName", talkWithName);
        return intent;
    }

    @Override
    public void saveAndSendMessage(DMessageModel dMessageModel) {
        MessageHelper.saveAndSendMessage(dMessageModel);
    }

    /**
     * Fetches the server's pinned list. In onNext, everything runs in one ActiveAndroid
     * transaction: old pins are reset, every stick row is deleted, and then the new rows are saved
     * and applied. A throw inside the block is printed and rethrown, so setTransactionSuccessful
     * and the update broadcast are skipped.
     */
    @Override
    public void syncData() throws Throwable {
        com.quaviro.sled.http.MessageService.Instance.getMsgSticks().subscribe(new DisposableObserver<DataResult<List<DMsgStickModel>>>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                throw new RuntimeException(e);
            }

            @Override
            public void onNext(DataResult<List<DMsgStickModel>> listDataResult) {
                List<DMsgStickModel> msgSticks = listDataResult.getR();
                ActiveAndroid.beginTransaction();
                try
                {
                    // Every pin is cleared first, so a conversation missing from the server list
                    // ends up unpinned. Only conversations already known to
                    // ChatConversationManager get a new top time. Stick rows for unknown ids are
                    // still saved: a conversation created later takes its pin from them.
                    DChatConversationModel.resetTopTime();
                    new com.raizlabs.android.dbflow.sql.language.Delete().from(DMsgStickModel.class).execute();
                    // Each conversation the manager holds also has its top time cleared and saved,
                    // so its objects lose the old pin as well.
                    List<DChatConversationModel> list = ChatConversationManager.getInstance().copy2();
                    for (DChatConversationModel chatConversationModel : list)
                    {
                        chatConversationModel.setTopTime(null);
                        chatConversationModel.save();
                    }

                    for (DMsgStickModel msgStickModel : msgSticks)
                    {
                        msgStickModel.save();
                        DChatConversationModel chatConversationModel = ChatConversationManager.getInstance().find(msgStickModel.getStickId());
                        if (chatConversationModel != null)
                        {
                            chatConversationModel.setTopTime(msgStickModel.getStickTime());
                            chatConversationModel.save();
                        }
                    }
                    ActiveAndroid.setTransactionSuccessful();
                }catch (Throwable e){
                    ThrowableExtension.printStackTrace(e);
                    throw e;
                }finally
                {
                    // endTransaction runs on both success and failure, so the transaction opened
                    // above is always closed.
                    ActiveAndroid.endTransaction();
                }

                // Reached only when the transaction block did not throw.
                Intent intent = new Intent(CommonStatic.ACTION_MESSAGE_CENTER_UPDATE);
                BaseApplication.Instance.sendLocalBroadcast(intent);
            }
        });
    }

    /**
     * Only builds the intent for the chat-resources screen, with talk type and id as extras.
     */
    @Override
    public Intent generaChatResourcesIntent(Context context, int talkWithType, String talkWithId) {
        Intent intent = com.quaviro.sled.activity.NormalFragmentActivity.makeIntent(context, ChatResourcesFragment.class);
        intent.putExtra("talkWithType", talkWithType);
        intent.putExtra("talkWithId", talkWithId);
        return intent;
    }

    /**
     * Removes the conversation through the manager, marks the talk's messages read, and then
     * refreshes the badge and broadcast.
     */
    @Override
    public void deleteChatConversation(String talkWithId) {
        ChatConversationManager.getInstance().deleteMessage(talkWithId);
        MessageOperateApi.setTargetTalkWithIdDataReaded(talkWithId);
        notifyMessageReaded();
    }

    /**
     * Deletes stored messages for the talk through DMessageModel; the conversation list and the
     * badge are not touched here.
     */
    @Override
    public void deleteMsg(String talkWithId) {
        DMessageModel.delete(talkWithId);
    }

    /**
     * Passes a null name list, so the three-argument check uses a throwaway list; only errorMsg
     * reaches the caller.
     */
    @Override
    public boolean isCanUserChat(DUserModel targetUser, OObject<String> errorMsg) {
       return isCanUserChat(targetUser, errorMsg, null);
    }

    /**
     * Uses the selector's raw object when it is a DUserModel, and otherwise looks the user up by
     * id. A user that cannot be found is allowed.
     */
    protected boolean isCanUserChat(SelectorModel selectorModel, OObject<String> errorMsg, ArrayList<String> secretNameList) {

        Object raw = selectorModel.getRaw();
        DUserModel userModel = null;
        if (raw instanceof DUserModel) {
            userModel = (DUserModel) raw;
        } else {
            userModel = DUserModel.getUserById(selectorModel.getId());
        }

        if(userModel == null){
            return true;
        }

        return isCanUserChat(userModel, errorMsg, secretNameList);
    }

    /**
     * Checks run in this order. A null target, the user themselves, or an online account on either
     * side is allowed. A disabled target is refused. A non-friend is refused when the user-data
     * sync mode is as-needed and the target is invisible, when the target is in another company,
     * or when restricted secret-level chat is on and the target's level is not public. Friends
     * pass after the enabled check. errorMsg must be non-null for the refusal paths.
     */
    protected boolean isCanUserChat(DUserModel targetUser, OObject<String> errorMsg, ArrayList<String> secretNameList) {
        if (targetUser == null)
        {
            //目标已经被删除，允许强制发起聊天，不做任何操作
            return true;
        }
        if (secretNameList == null)
        {
            // A null list is replaced by a local one, so the adds below need no null checks.
            secretNameList =  new ArrayList<>();
        }

        DUserModel selfUserModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
        if (targetUser.getUserId().equals(selfUserModel.getUserId()))
        {
            //可以跟自己聊天
            return true;
        }

        if (targetUser.getType() == DUserModel.ONLINE_ACCOUNT_TYPE || selfUserModel.getType() == DUserModel.ONLINE_ACCOUNT_TYPE)
        {
            //系统类可以跟所有人聊天
            return true;
        }

        //禁用不能聊天
        if (!targetUser.isEnable()) {
            // A disabled account sets errorMsg but adds no name. In isCanChat(List), this reason
            // survives unless another selected user adds a name.
            errorMsg.set(UITools.getString(R.string.account_disable_please_contact_admin, targetUser.getName()));
            return false;
        }

        if (!targetUser.isFriend()) {
            String targetName = targetUser.getName();
            if(SystemConfigModel.getUserDataSyncMode() == SystemConfigModel.AS_NEEDED_USER_DATA_SYNC_MODE && !targetUser.isVisible()){
                secretNameList.add(targetUser.getName());
                errorMsg.set(UITools.getString(R.string.we_are_not_friend_can_not_chat, targetName));
                return false;
            }

            if (!LoginInfo.isSameCompany(targetUser.getECode())) {
                secretNameList.add(targetUser.getName());
                errorMsg.set(StringUtil.format(UITools.getString(R.string.we_are_not_friend_can_not_chat), targetName));
                return false;
            }

            // Example: with restricted mode on, a non-friend at any non-public level is refused,
            // and the message is formatted with the localized "other party" text.
            if (SystemConfigModel.isChatByRestrictedSecretlevel() && targetUser.getSecretLevel() != DUserModel.SECRET_LEVEL_PUBLIC) {
                secretNameList.add(targetUser.getName());
                errorMsg.set(StringUtil.format(UITools.getString(R.string.who_changed_classified_level_needs_to_be_friends_before_the_chat), UITools.getString(R.string.other_party)));
                return false;
            }
        }

        return true;
    }

    /**
     * Allowed only if a relation row links the group and the current user id.
     */
    @Override
    public boolean isCanGroupChat(String id, OObject<String> errorMsg) {
        if (!DGroupUserRelationModel.isExists(id, ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
            errorMsg.set(UITools.getString(R.string.msgctr_chat_group_invalid));
            return false;
        }
        return true;
    }

    /**
     * An unknown account id is allowed. A known account is refused only when it does not allow
     * replies.
     */
    @Override
    public boolean isCanAccountChat(String id, OObject<String> errorMsg) {
        DAccountModel accountModel = DAccountModel.getById(id);
        if (accountModel != null) {
            if (!accountModel.isAllowReply()) {
                errorMsg.set(UITools.getString(R.string.msgctr_chat_account_invalid));
                return false;
            }
        }
        return true;
    }

    /**
     * A missing organization is allowed. Otherwise the organization decides for the current user
     * model.
     */
    @Override
    public boolean isCanChat(DOrganizationModel targetOrganization, OObject<String> errorMsg) {
        if (targetOrganization == null)
        {
            //目标已经被删除，允许强制发起聊天，不做任何操作
            return true;
        }

        DUserModel userModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
        boolean isCanChat = targetOrganization.isChatEnableForUser(userModel);
        if (!isCanChat)
        {
            errorMsg.set(UITools.getString(R.string.the_department_does_not_allow_chat));
            return false;
        }
        return true;
    }

    /**
     * An online-account user is allowed before the loop. Because result &= f() always calls f,
     * every selector is checked even after a refusal. Each refusal may overwrite errorMsg, so the
     * last reason wins, unless names were collected. Private selectors feed the shared name list,
     * and other types go through the single-selector check.
     */
    @Override
    public boolean isCanChat(List<SelectorModel> selectorModels, OObject<String> errorMsg) {

        DUserModel self = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();

        if (self.getType() == DUserModel.ONLINE_ACCOUNT_TYPE)
            return true;

        boolean result = true;
        ArrayList<String> secretNameList = new ArrayList<>();
        for (SelectorModel selectorModel: selectorModels) {

            if (selectorModel.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_PRIVATE) {
                result &= isCanUserChat(selectorModel, errorMsg, secretNameList);
            }else {
                result &= isCanChat(selectorModel, errorMsg);
            }


        }

        if (!secretNameList.isEmpty()) {
            int maxSize = 50;
            String usersString;
            // Past 50 names, the list is cut to subList(0, 50). With 80 blocked names, the first
            // 50 are joined with "、" and the and_n_people text is formatted with 50.
            if (secretNameList.size() > maxSize) {
                // copy the head before clearing the backing list
                List<String> list = new ArrayList<>(secretNameList.subList(0, maxSize));
                secretNameList.clear();
                secretNameList.addAll(list);

                usersString = ArrayUtil.join(secretNameList, "、") + UITools.getString(R.string.and_n_people, maxSize);
            } else {
                usersString = ArrayUtil.join(secretNameList, "、");
            }
            // This combined message replaces any reason set by the single checks in the loop.
            errorMsg.set(StringUtil.format(UITools.getString(R.string.who_changed_classified_level_needs_to_be_friends_before_the_chat), usersString));
        }

        return result;
    }



    /**
     * Dispatches on talk type: private goes to the user check, group to membership, and org to the
     * organization check. A missing organization is allowed, and any other talk type returns true
     * without a check. An online-account user is allowed at once.
     */
    @Override
    public boolean isCanChat(SelectorModel selectorModel, OObject<String> errorMsg) {
        DUserModel self = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
        if (self.getType() == DUserModel.ONLINE_ACCOUNT_TYPE)
            return true;

        if (selectorModel.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_PRIVATE) {
            return isCanUserChat(selectorModel, errorMsg, null);
        }
        else if (selectorModel.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP) {
            Object raw = selectorModel.getRaw();
            return isCanGroupChat(selectorModel.getId(), errorMsg);
        }
        else if(selectorModel.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ORG){

            // Uses the raw object when it is a DOrganizationModel, and otherwise loads the
            // organization by id.
            Object raw = selectorModel.getRaw();
            DOrganizationModel orgModel = null;
            if (raw instanceof DOrganizationModel) {
                orgModel = (DOrganizationModel) raw;
            } else {
                orgModel = DOrganizationModel.getById(selectorModel.getId());
            }

            if(orgModel == null){
                return true;
            }

            return isCanChat(orgModel, errorMsg);
        }
        return true;
    }

    /**
     * The share methods below forward their arguments to ShareToChatUtil unchanged; text and link
     * shares pass null as the final argument.
     */
    @Override
    public void shareTextToChat(Context context, String text) {
        ShareToChatUtil.shareTextToChat(context, text, null);
    }

    @Override
    public void shareLinkToChat(Context context, String brief, String content, String url) {
        ShareToChatUtil.shareLinkToChat(context, brief, content, url, null);
    }

    @Override
    public void shareFileToChat(Context context, String downloadUrl, String fileName, long size, String extension) {
        ShareToChatUtil.shareFileToChat(context, downloadUrl, fileName, size, extension);
    }

    @Override
    public void shareImageToChat(Context context, String downloadUrl, String fileName, long size, String extension) {
        ShareToChatUtil.shareImageToChat(context, downloadUrl, fileName, size, extension);
    }

    @Override
    public void shareVoiceToChat(Context context, String downloadUrl, String fileName, long size, String extension, int timeLong) {
        ShareToChatUtil.shareVoiceToChat(context, downloadUrl, fileName, size, extension, timeLong);
    }

    @Override
    public void shareVideoToChat(Context context, String thumbnail, String downloadUrl, String fileName, long size, String extension) {
        ShareToChatUtil.shareVideoToChat(context, thumbnail, downloadUrl, fileName, size, extension);
    }

    @Override
    public void shareDiskToChat(Context context, String shareId, String shareName, String shareHref, String baseUrl, String password, Long size) {
        ShareToChatUtil.shareDiskToChat(context, shareId, shareName, shareHref, baseUrl, password, size);
    }

    /**
     * Hosts ChatFragment in ChatFragmentInstanceActivity. Both goToActivityChat overloads use this
     * intent, with four extras: company, type, id and name.
     */
    @Override
    public Intent makeChatIntent(Context context, String targetCompany, String talkWithId, String talkWithName, int talkWithType) {
        Intent intent = NormalFragmentActivity.makeIntent(context,
                ChatFragmentInstanceActivity.class, ChatFragment.class);
        intent.putExtra("talkWithCompany", targetCompany);
        intent.putExtra("talkWithType", talkWithType);
        intent.putExtra("talkWithId", talkWithId);
        intent.putExtra("talkWithName", talkWithName);

        return intent;
    }

    /**
     * Uses the two-argument makeIntent without ChatFragmentInstanceActivity; the extras have the
     * same keys and values.
     */
    @Override
    public Intent makeChatIntentNewInstance(Context context, String targetCompany, String talkWithId, String talkWithName, int talkWithType) {
        Intent intent = NormalFragmentActivity.makeIntent(context,
                ChatFragment.class);
        intent.putExtra("talkWithCompany", targetCompany);
        intent.putExtra("talkWithType", talkWithType);
        intent.putExtra("talkWithId", talkWithId);
        intent.putExtra("talkWithName", talkWithName);

        return intent;
    }

    /**
     * -1 is the "no size" marker, so the JSON gets no size key.
     */
    public static String generateMsgDiskContent(String extension, String download_url, String file_name) {
        return generateMsgDiskContent(extension, download_url, file_name, -1);
    }

    /**
     * Leaves the clean-up rules to HistoryMessageCleaner's shared instance.
     */
    @Override
    public void clearHistoryMessageWhenTooMuch() {
        HistoryMessageCleaner.getInstance().clearWhenTooMuch();
    }

    /**
     * Builds the file-content JSON. Example: ("pdf", "u", "a.pdf", 2048) gives keys extension,
     * download_url, file_name and size with those values. A null download_url drops that key, and
     * size -1 leaves size out. If JSONException is thrown, the trace is printed and null is
     * returned as the content.
     */
    public static String generateMsgDiskContent(String extension, String download_url, String file_name, long size) {
        try {
            JSONObject object = new JSONObject();
            object.put("extension", extension);
            object.put("download_url", download_url);
            object.put("file_name", file_name);
            if (size != -1)
                object.put("size", size);

            return object.toString();
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    @Override
    public void actionLocationShareStateChange(int talkWithType, String talkWithId) {
        LocationShareHelper.actionLocationShareStateChange(talkWithType,talkWithId);
    }

    /**
     * Cancels the talk's notification through the processor instance obtained with the application
     * object.
     */
    @Override
    public void cancelMsgNtf(String talkWithId) {
        APNSMessageProcessor.getInstance(BaseApplication.Instance).cancelNotification(talkWithId);
    }

    @Override
    public void cancelMsgNtfByCategoryId(String categoryId) {
        APNSMessageProcessor.getInstance(BaseApplication.Instance).cancelNotificationByCategoryId(categoryId);
    }

    /**
     * Stores the tip in shared preferences under the talk id.
     */
    @Override
    public void setChatActionTip(String talkWithId, String tip) {
        ChatActionTipSharedPref.setActionTip(talkWithId, tip);
    }

    /**
     * The played flag marks that this receipt has been sent. An unknown message or one already
     * played returns early. The control message carries {"file_msg_id": msgId}. Only success sets
     * played; failure leaves it false, so a later call sends again.
     */
    @Override
    public void sendFileReceiveReceipt(String msgId) {
        DMessageModel msg = DMessageModel.getById(msgId);
        if(msg == null || msg.isPlayed())
            return;

        JsonObject content = new JsonObject();
        content.addProperty("file_msg_id", msgId);
        MessageModel ctlMsg = (MessageModel) MessageService.getClient().createMsgModel(msg.getTalkWithCompany(), msg.getTalkWithId(), msg.getTalkWithName(), msg.getTalkWithType(), BaseMessageModel.MSG_TYPE_CTRL, content.toString());
        MessageService.getClient().sendMessage(ctlMsg, new Method.Action() {
            @Override
            public void invoke() {
                // The message is reloaded before it is saved, so changes stored while the send was
                // pending are not overwritten by the stale copy.
                msg.refresh();
                msg.setPlayed(true);
                msg.save();
            }
        }, new Method.Action() {
            @Override
            public void invoke() {
                //发送失败不需要任何操作
            }
        });
    }

    @Override
    public void sendRecReceiptReadedInstruct(DMessageModel message) {
        // Delegates the read-receipt instruction to MessageHelper.
        MessageHelper.sendRecReceiptReadedInstruct(message);
    }

    @Override
    public void playNotifySoundAndVibrate() {
        // Plays the notification sound, then vibrates with false as the argument.
        MessageNotificationManager.playMedia();
        MessageNotificationManager.vibrate(false);
    }
}

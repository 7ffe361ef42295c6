/*
 * Messaging contract covering conversations, checks before starting chats, sharing content into
 * chat, sending messages to a target, read state and notifications. Throughout, a chat target is
 * identified by company, id, name and an int type. Messages appear as both MessageModel and
 * DMessageModel, with separate overloads for each.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.EmailInboxModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.util.OObject;

import java.util.List;

import javax.activation.MimeType;

public interface IMessageCenterApi {
    void deleteChatConversation(String conversationId);

    /**
     * Declares Throwable, unlike syncAppMessageData, which reports its outcome as a boolean.
     */
    void syncData() throws Throwable;

    /**
     * This takes talkWithType and talkWithId; generaSearchMessageIntent also takes talkWithName.
     */
    Intent generaChatResourcesIntent(Context context, int talkWithType, String talkWithId);

    Intent generaSearchMessageIntent(Context context, int talkWithType, String talkWithId, String talkWithName);

    void clearHistoryMessageWhenTooMuch();

    boolean syncAppMessageData();

    /**
     * 是否允许发起单聊
     * @param targetOaId
     * @param failedReason
     * @return
     */
    boolean isCanAccountChat(String targetOaId, OObject<String> failedReason);
    /**
     * 是否允许发起单聊
     * @param targetUserModel
     * @param failedReason
     * @return
     */
    boolean isCanUserChat(DUserModel targetUserModel, OObject<String> failedReason);

    /**
     * 是否允许发起群聊
     * @param groupId
     * @param failedReason
     * @return
     */
    boolean isCanGroupChat(String groupId, OObject<String> failedReason);
    /**
     * 是否允许会话
     * @param model
     * @param failedReason
     * @return
     */
    boolean isCanChat(SelectorModel model, OObject<String> failedReason);

    /**
     * 是否允许与组织会话
     * @param organizationModel
     * @param failedReason
     * @return
     */
    boolean isCanChat(DOrganizationModel organizationModel, OObject<String> failedReason);

    /**
     * 是否允许会话
     * @param models
     * @param failedReason
     * @return
     */
    boolean isCanChat(List<SelectorModel> models, OObject<String> failedReason);

    void sendDeleteAfterReadMessageReadedInstructFromDb();

    /**
     * Each share method sends one kind of content into chat; the file-like ones take the download
     * URL, file name, size and extension.
     */
    public void shareImageToChat(Context context, String downloadUrl, String fileName, long size, String extension);

    /**
     * size is a long, while timeLong is a separate int duration.
     */
    public void shareVoiceToChat(Context context, String downloadUrl, String fileName, long size, String extension, int timeLong);

    /**
     * Video sharing also takes a thumbnail string ahead of the download URL.
     */
    public void shareVideoToChat(Context context, String thumbnail, String downloadUrl, String fileName, long size, String extension);

    public void shareFileToChat(Context context, String downloadUrl, String fileName, long size, String extension);

    public void shareLinkToChat(Context context, String brief, String content, String url);

    public void setMessageReaded();

    public void setTargetTalkWithIdMessageReaded(String id);

    public void shareTextToChat(Context context, String text);

    void goToActivityChat(Context context, String company, String id, String name, int type);

    /**
     * This overload requires an Activity and adds the showUnReadCount flag.
     */
    void goToActivityChat(Activity context, String company, String id, String name, int type, boolean showUnReadCount);

    /**
     * Both builders take the same target arguments and return an Intent rather than opening the
     * chat.
     */
    Intent makeChatIntent(Context context, String targetCompany, String talkWithId, String talkWithName, int talkWithType);

    Intent makeChatIntentNewInstance(Context context, String targetCompany, String talkWithId, String talkWithName, int talkWithType);

    public void setChatActionTip(String talkWithId, String tip) ;

    /**
     * The send methods share a leading Activity plus the company, id, name and targetType that
     * pick the recipient, followed by the payload: text, an image path, a model string with
     * msgType, or file details.
     */
    public void sendTxtMessage(Activity act, String company, String id, String name, int targetType, String content);

    public void sendImgMessage(Activity act, String company, String id, String name, int targetType, String path);

    public void sendFileReceiveReceipt(String msgId);

    public void sendMessage(Activity act, String company, String id, String name, int targetType, String msgModelStr, int msgType);

    /**
     * File sends take both path and localPath, while sendDiskMessage takes only path.
     */
    public void sendFileMessage(Activity act, String company, String id, String name, int targetType, String path, String localPath, String extension, String fileName, long size);

    public void sendDiskMessage(Activity act, String company, String id, String name, int targetType, String path, String extension, String fileName, long size);

    /**
     * size is a boxed Long here, unlike the primitive long in the share methods above, so a null
     * can be passed.
     */
    public void shareDiskToChat(Context context, String shareId, String shareName, String shareHref, String baseUrl, String password, Long size);

    /**
     * MimeType is javax.activation.MimeType, and pathArr is a list of paths sent along with
     * content.
     */
    public void sendMsg(Activity act, String company, String id, String name, int targetType, String content, List<String> pathArr, MimeType mimeType);

    public void sendRecReceiptReadedInstruct(DMessageModel dMessageModel);

    public void setMessageReadedWithMsgs(String targetId, List<DMessageModel> list);

    public void actionLocationShareStateChange(int talkWithType, String talkWithId);

    public void setAppMsgIcon(ImageView imageView, String logoPath);

    /**
     * Both saveMessage overloads return a boolean; one takes a MessageModel and the other a
     * DMessageModel.
     */
    public boolean saveMessage(MessageModel message);

    /**
     * 保存消息
     * @param msg
     * @return
     */
    public boolean saveMessage(DMessageModel msg);

    /**
     * Read state can be set with no arguments, for a talkWithId, for a talkWithId with a time, for
     * a target's DMessageModel list, or by an array of message ids.
     */
    public void setMessageReadedWithMsgIds(String[] ids);

    public void setMessageVisible(MessageModel message, boolean isVisible);

    /**
     * Notifications can be cancelled by category id, or by talkWithId through cancelMsgNtf.
     */
    public void cancelMsgNtfByCategoryId(String categoryId);
    public void deleteMsg(String talkWithId);

    /**
     * Takes a DMessageModel, the type that IMicroblogApi.createShareBlogToChatMsg returns.
     */
    void saveAndSendMessage(DMessageModel msg);

    public void notifyMessageReaded();

    public void playNotifySoundAndVibrate();

    public void gotoMessageMain(Context context, boolean isShowService);

    public void gotoMessageMain(Context context);

    public void setTargetTalkWithIdMessageReadedWithTime(String targetId, long time);

    public void emailNotify(Context context, List<EmailInboxModel> list);

    public void cancelMsgNtf(String talkWithId);

    public void sendMessageRpt(int talkWithType, String talkWithId, String talkWithName );
}

/*
 * Implements IMessageCenterApi with empty bodies, so the app's chat and message calls can be made
 * and have no effect. Each void method returns at once, each Intent factory returns null and each
 * boolean check or save returns false. No field or state is kept, so calls may come in any order
 * and any number of times. The arguments, null ones included, are never read.
 */
package com.quaviro.sled.module.empty;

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
import com.quaviro.sled.module.*;

/**
 * Stand-in used by ModuleApiManager while no real IMessageCenterApi is registered (the module is absent or
 * disabled in res/raw/module_api_config): every call does nothing and returns an empty result.
 */
public class EmptyMessageCenterApi extends EmptyApi implements IMessageCenterApi {

    /**
     * Nothing is removed and the id is not read, so a null or unknown conversation id makes no
     * difference.
     */
    @Override
    public void deleteChatConversation(String conversationId) {
    }

    /**
     * Declares Throwable but returns normally at once, so a caller's catch block is never reached
     * from here.
     */
    @Override
    public void syncData() throws Throwable {
    }

    @Override
    public Intent generaChatResourcesIntent(Context context, int talkWithType, String talkWithId) {
        // No Intent is built for any talkWithType or talkWithId; the caller receives null.
        return null;
    }

    @Override
    public Intent generaSearchMessageIntent(Context context, int talkWithType, String talkWithId, String talkWithName) {
        return null;
    }

    /**
     * No history is counted or trimmed, however many messages are stored.
     */
    @Override
    public void clearHistoryMessageWhenTooMuch() {
    }

    @Override
    public boolean syncAppMessageData() {
        // Returns false at once; nothing is fetched or stored.
        return false;
    }

    @Override
    public boolean isCanAccountChat(String targetOaId, OObject<String> failedReason) {
        // The chat checks answer false and never write to failedReason, so it keeps whatever value
        // the caller put in before the call.
        return false;
    }

    @Override
    public boolean isCanUserChat(DUserModel targetUserModel, OObject<String> failedReason) {
        return false;
    }

    @Override
    public boolean isCanGroupChat(String groupId, OObject<String> failedReason) {
        return false;
    }

    @Override
    public boolean isCanChat(SelectorModel model, OObject<String> failedReason) {
        // This overload and the two below, for an organization or a list of selector entries, also
        // return false; an empty or null list changes nothing.
        return false;
    }

    @Override
    public boolean isCanChat(DOrganizationModel organizationModel, OObject<String> failedReason) {
        return false;
    }

    @Override
    public boolean isCanChat(List<SelectorModel> models, OObject<String> failedReason) {
        return false;
    }

    /**
     * No instruction is read from the database or sent.
     */
    @Override
    public void sendDeleteAfterReadMessageReadedInstructFromDb() {
    }

    /**
     * The share methods ignore the url, name, size and extension they receive; no download starts
     * and no chat message is created.
     */
    @Override
    public void shareImageToChat(Context context, String downloadUrl, String fileName, long size, String extension) {
    }

    @Override
    public void shareVoiceToChat(Context context, String downloadUrl, String fileName, long size, String extension, int timeLong) {
    }

    @Override
    public void shareVideoToChat(Context context, String thumbnail, String downloadUrl, String fileName, long size, String extension) {
    }

    @Override
    public void shareFileToChat(Context context, String downloadUrl, String fileName, long size, String extension) {
    }

    @Override
    public void shareLinkToChat(Context context, String brief, String content, String url) {
    }

    /**
     * No message is marked read, so unread state elsewhere stays as it was.
     */
    @Override
    public void setMessageReaded() {
    }

    @Override
    public void setTargetTalkWithIdMessageReaded(String id) {
    }

    @Override
    public void shareTextToChat(Context context, String text) {
    }

    /**
     * Neither goToActivityChat overload starts an activity; showUnReadCount in the second one has
     * no effect.
     */
    @Override
    public void goToActivityChat(Context context, String company, String id, String name, int type) {
    }

    @Override
    public void goToActivityChat(Activity context, String company, String id, String name, int type, boolean showUnReadCount) {
    }

    @Override
    public Intent makeChatIntent(Context context, String targetCompany, String talkWithId, String talkWithName, int talkWithType) {
        // Returns null whatever company, id, name or type is given, just as
        // makeChatIntentNewInstance below does.
        return null;
    }

    @Override
    public Intent makeChatIntentNewInstance(Context context, String targetCompany, String talkWithId, String talkWithName, int talkWithType) {
        return null;
    }

    @Override
    public void setChatActionTip(String talkWithId, String tip) {
    }

    /**
     * The send methods here and below neither send nor store anything, and the content and file
     * paths are not read, so a missing file is not noticed.
     */
    @Override
    public void sendTxtMessage(Activity act, String company, String id, String name, int targetType, String content) {
    }

    @Override
    public void sendImgMessage(Activity act, String company, String id, String name, int targetType, String path) {
    }

    @Override
    public void sendFileReceiveReceipt(String msgId) {
    }

    @Override
    public void sendMessage(Activity act, String company, String id, String name, int targetType, String msgModelStr, int msgType) {
    }

    @Override
    public void sendFileMessage(Activity act, String company, String id, String name, int targetType, String path, String localPath, String extension, String fileName, long size) {
    }

    @Override
    public void sendDiskMessage(Activity act, String company, String id, String name, int targetType, String path, String extension, String fileName, long size) {
    }

    @Override
    public void shareDiskToChat(Context context, String shareId, String shareName, String shareHref, String baseUrl, String password, Long size) {
    }

    @Override
    public void sendMsg(Activity act, String company, String id, String name, int targetType, String content, List<String> pathArr, MimeType mimeType) {
    }

    @Override
    public void sendRecReceiptReadedInstruct(DMessageModel dMessageModel) {
    }

    @Override
    public void setMessageReadedWithMsgs(String targetId, List<DMessageModel> list) {
    }

    @Override
    public void actionLocationShareStateChange(int talkWithType, String talkWithId) {
    }

    @Override
    public void setAppMsgIcon(ImageView imageView, String logoPath) {
    }

    @Override
    public boolean saveMessage(MessageModel message) {
        // Both saveMessage overloads return false without writing, whichever model type is passed.
        return false;
    }

    @Override
    public boolean saveMessage(DMessageModel msg) {
        return false;
    }

    @Override
    public void setMessageReadedWithMsgIds(String[] ids) {
    }

    /**
     * The visibility flag is not stored, so isVisible has no effect.
     */
    @Override
    public void setMessageVisible(MessageModel message, boolean isVisible) {
    }

    /**
     * No notification is cancelled for the category or, below, for a talkWithId.
     */
    @Override
    public void cancelMsgNtfByCategoryId(String categoryId) {
    }

    @Override
    public void deleteMsg(String talkWithId) {
    }

    @Override
    public void saveAndSendMessage(DMessageModel msg) {
    }

    @Override
    public void notifyMessageReaded() {
    }

    /**
     * No sound plays and the device does not vibrate.
     */
    @Override
    public void playNotifySoundAndVibrate() {
    }

    /**
     * Neither gotoMessageMain overload opens a screen; isShowService is ignored.
     */
    @Override
    public void gotoMessageMain(Context context, boolean isShowService) {
    }

    @Override
    public void gotoMessageMain(Context context) {
    }

    @Override
    public void setTargetTalkWithIdMessageReadedWithTime(String targetId, long time) {
    }

    /**
     * The inbox list is not read, so an empty or null list is accepted without error.
     */
    @Override
    public void emailNotify(Context context, List<EmailInboxModel> list) {
    }

    @Override
    public void cancelMsgNtf(String talkWithId) {
    }

    /**
     * No message report is sent for the given conversation.
     */
    @Override
    public void sendMessageRpt(int talkWithType, String talkWithId, String talkWithName) {
    }
}

/*
 * Implements the business-center module API, mostly with fixed answers, and keeps the
 * business-center conversation's "AT_ME" and "WAIT_APPROVAL" tags in line with counts fetched from
 * the server. The static tag helpers look up the stored business-center hint record and act only
 * when one exists, adding or removing tags on that conversation's id. The nested handler singleton
 * decides from an incoming message whether to query the mention and approval counts. It records
 * the business-center conversation the first time it sees one, and after each response it updates
 * the tags and sends a local broadcast.
 */
package com.quaviro.sled.module;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.dao.ChatMsgHintBusinessCenterAccountManager;
import com.quaviro.sled.fragment.BaseFragment;
import com.quaviro.sled.httpclient.AsyncHttpRequestClient;
import com.quaviro.sled.model.ChatMsgHintModel;
import com.quaviro.sled.model.DChatConversationTagModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.empty.EmptyApi;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.UITools;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessCenterApi extends EmptyApi implements IBusinessCenterApi {

    @Override
    public boolean isEnable() {
        return true;
    }

    @Override
    public String getModuleName() {
        return "BusinessCenter";
    }

    @Override
    public BaseFragment getBusinessCenterFragment() {

        // No fragment is provided here, so callers get null.
        return null;
    }

    @Override
    public void startBusinessCenter(Context context) {
    }

    @Override
    /**
     * 设置消息中心[@我的消息]和[待审批] 的标签
     */
    @Deprecated
    public void getHasAtOrApproval(DMessageModel messageModel) {
        // Delegates to the shared handler, whose static fields suppress overlapping and repeated
        // queries.
        getAtOrApprovalHandler.getInstance().getHasAtOrApprovalHandler(messageModel);
    }

    /**
     * 移出[@我的消息]的标签
     */
    public static void removeAtMeTag() {
        ChatMsgHintModel messageModel =
                ChatMsgHintBusinessCenterAccountManager.getBusinessCenterModel();
        if(messageModel != null) {
            ChatConversationManager.getInstance()
                    .removeTag(messageModel.getTalkWithId(),
                            "AT_ME");
        }
    }

    /**
     * 增加[@我的消息]的标签
     */
    public static void addAtMeTag() {
        ChatMsgHintModel messageModel =
                ChatMsgHintBusinessCenterAccountManager.getBusinessCenterModel();
        if(messageModel != null) {
            DChatConversationTagModel tagModel = new DChatConversationTagModel();
            tagModel.setKey("AT_ME");
            tagModel.setValue(DChatConversationTagModel.VALUE_AT_ME);
            tagModel.setReadType(1);
            ChatConversationManager.getInstance()
                    .addTag(messageModel.getTalkWithId(), tagModel);
        }
    }

    /**
     * 去除[待审批]的标签
     */
    public static void removeWaitApproval() {
        ChatMsgHintModel messageModel =
                ChatMsgHintBusinessCenterAccountManager.getBusinessCenterModel();
        if(messageModel != null) {
            ChatConversationManager.getInstance()
                    .removeTag(messageModel.getTalkWithId(),
                            "WAIT_APPROVAL");
        }
    }

    /**
     * All state lives in static fields, so every caller shares one busy flag and one
     * last-processed message.
     */
    public static class getAtOrApprovalHandler {
        private static getAtOrApprovalHandler instance = new getAtOrApprovalHandler();
        /**
         * True between onPreExecute and onPostExecute. While it is true, new calls return without
         * doing anything.
         */
        private static boolean isGeting = false;
        /**
         * Holds the message handled by the last completed request; a later message with the same
         * msgId is skipped.
         */
        private static DMessageModel mMessageModel = null;

        private getAtOrApprovalHandler() {

        }

        public static getAtOrApprovalHandler getInstance() {
            return instance;
        }

        public void getHasAtOrApprovalHandler(final DMessageModel messageModel) {
            if (isGeting) {
                return;
            }
            // A message with a non-empty talk-with name passes on, and one with an empty name
            // stops here. A null message also passes and goes straight to the count query with no
            // name check.
            if (messageModel == null || !TextUtils.isEmpty(messageModel.getTalkWithName())) {

            } else {
                return;
            }
            if (messageModel != null && !TextUtils.isEmpty(messageModel.getTalkWithName())) {
                String englishName = UITools.getLocaleTextResource(R.string.business_center, Locale.ENGLISH);
                String chineseName = UITools.getLocaleTextResource(R.string.business_center, Locale.CHINA);
                // The name must exactly match the business_center string in English or Chinese.
                // Both are read with an explicit locale, so the check does not depend on the
                // device language.
                boolean isEnglisg = messageModel.getTalkWithName().equals(englishName);
                boolean isChina = messageModel.getTalkWithName().equals(chineseName);
                if (isChina || isEnglisg) {
                } else {
                    return;
                }
                ChatMsgHintModel msgHintModel = ChatMsgHintBusinessCenterAccountManager.getBusinessCenterModel();
                // The first matching message creates and saves the hint record that the static tag
                // helpers read later; an existing record is left unchanged.
                if (msgHintModel == null) {
                    msgHintModel = new ChatMsgHintModel();
                    msgHintModel.setTalkWithId(messageModel.getTalkWithId());
                    msgHintModel.setTalkWithName(messageModel.getTalkWithName());
                    ChatMsgHintBusinessCenterAccountManager.saveBusinessCenterModel(msgHintModel);
                }
            }
            if (mMessageModel != null && messageModel != null) {
                // Skips a repeat query for the same message: after msgId "42" has been answered,
                // another call with "42" returns here. A null stored msgId never matches.
                if (mMessageModel.getMsgId() != null && mMessageModel.getMsgId().equals(messageModel.getMsgId())) {
                    return;
                }
            }
            String url = "/extendCommon/queryBySqlId?sqlId=extend.approval.getMentionMeAndNeedApprovalNum&ignoreEcode=1";
            AsyncHttpRequestClient.runNetAsyncTask(ATCompileUtil.SPECIAL_URL +
                    url, null,
                    new AsyncHttpRequestClient.OnBackgroundListener() {
                        @Override
                        public void doInBackground(Object ... params) {

                        }

                        @Override
                        public void onPreExecute(String url, JSONObject extraData) {
                            isGeting = true;
                        }

                        @Override
                        public void onPostExecute(String url, JSONObject resultObject, JSONObject extraData) {
                            // Set before the null checks, so even an empty response marks this
                            // message as processed and clears the busy flag.
                            mMessageModel = messageModel;
                            isGeting = false;
                            if(resultObject == null) {
                                return;
                            }
                            JSONObject dataObj = JsonUtil.getJSONObject(resultObject, "data");
                            if(dataObj == null) {
                                return;
                            }
                            JSONArray jsonArray = JsonUtil.getJSONArray(dataObj, "resultSet");
                            // Only the first row of resultSet is read. An empty set leaves the
                            // tags as they are and sends no broadcast.
                            if(jsonArray == null || jsonArray.length() <= 0) {
                                return;
                            }
                            JSONObject resultObj = JsonUtil.getJSONObject(jsonArray, 0);
                            int mentionMeNum = JsonUtil.getInteger(resultObj, "mentionMeNum");
                            int needApprovalNum = JsonUtil.getInteger(resultObj, "needApprovalNum");
                            // Any positive mention count adds the AT_ME tag; zero or less removes
                            // it.
                            if(mentionMeNum > 0) {
                                addAtMeTag();
                            }else {
                                removeAtMeTag();
                            }
                            // The approval count only ever removes the WAIT_APPROVAL tag here; a
                            // positive count leaves the tag as it was.
                            if(needApprovalNum <= 0) {
                                removeWaitApproval();
                            }
                            // Sent after every response that reaches this point, whether or not
                            // any tag changed.
                            Intent intent = new Intent(CommonStatic.ACTION_MESSAGE_CENTER_UPDATE);
                            BaseApplication.Instance.sendLocalBroadcast(intent);
                        }
                    });
        }
    }
}

/*
 * Wraps a message model as a notify-request package with a five-try limit. Its data content is
 * built lazily from the model's send JSON, with the content field Base64Util.ests-encoded, and
 * cached between packs. Any retry (try count above zero) flags the model as a resend and drops the
 * cache, so the next getDataContents rebuilds the content from the updated model.
 */
package com.quaviro.sled.tcp.link.send;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.tcp.DataContent;
import com.quaviro.sled.tcp.link.receive.MessageReceiptModel;
import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.send.SendPackage;
import com.quaviro.sled.util.Base64Util;
import com.quaviro.sled.util.LogPrint;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSendPackage extends SendPackage {
    protected BaseMessageModel msgModel;
    protected MessageReceiptModel receiptModel;
    /**
     * Contents from the last build; null means refreshDataContents runs on the next
     * getDataContents call.
     */
    protected DataContent[] cacheDataContents;
    public MessageSendPackage(BaseMessageModel msgModel) throws JSONException {
        super(MessageClient.CMD_RQ_NTY, (byte)0);
        setMaxTryCount(5);
        this.msgModel = msgModel;
    }

    @Override
    public void setTryCount(int tryCount) throws Exception {
        super.setTryCount(tryCount);
        // Dropping the cache here means any change the resend flag makes to the send JSON is
        // picked up on the next build; a try count of zero keeps both the flag and the cache.
        if(tryCount > 0) {
            msgModel.setResend(true);
            cacheDataContents = null;
        }
    }

    public BaseMessageModel getMsgModel() {
        return msgModel;
    }

    public MessageReceiptModel getReceiptModel() {
        return receiptModel;
    }

    public void setReceiptModel(MessageReceiptModel receiptModel) {
        this.receiptModel = receiptModel;
    }


    @Override
    public byte[] pack() throws Exception {
        if(ATCompileUtil.LOG_PRINT_ENABLED) LogPrint.debug("TCP", "发送消息 -> "+ msgModel.getSendJson());
        return super.pack();
    }

    @Override
    public DataContent[] getDataContents() throws Exception {
        if(cacheDataContents == null){
            // refreshDataContents must run first, since it stores the new content that
            // super.getDataContents then returns.
            refreshDataContents();
            cacheDataContents = super.getDataContents();
        }
        return cacheDataContents;
    }

    protected void refreshDataContents() throws JSONException {
        JSONObject msgJson = null;
        msgJson = new JSONObject(msgModel.getSendJson());
        // A null content is sent as an empty string. Otherwise the content field (the cipher text
        // when the message is encrypted) is replaced by its Base64Util.ests form.
        String content = msgJson.optString("content", null);
        msgJson.put("content", content == null ? "" : Base64Util.ests(content));
        setDataContent(msgJson.toString());
    }
}

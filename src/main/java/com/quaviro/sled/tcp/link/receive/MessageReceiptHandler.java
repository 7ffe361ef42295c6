package com.quaviro.sled.tcp.link.receive;

import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.link.send.MessageSendPackage;
import com.quaviro.sled.tcp.receive.ReceivePackage;

/**
 * The server's receipt for a sent message (command 0x0D). The queued package completes with send
 * status 3. When the target is not registered, the chat also gets a local notice saying so.
 */
public class MessageReceiptHandler extends BaseHandler {
    public MessageReceiptHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    @Override
    public void handle() throws Exception {
        MessageReceiptModel receipt = MessageReceiptModel.parse(pkg.getOperateCode(), getContentString());
        if (receipt.content == null && pkg.getDataCount() > 1) {
            receipt.content = pkg.getDataString(1);
        }
        if (receipt.msgId == null) return;
        MessageSendPackage sendPackage = client.findPackageByMsgId(receipt.msgId);
        if (sendPackage == null) return;
        sendPackage.setReceiptModel(receipt);
        BaseMessageModel msg = sendPackage.getMsgModel();
        if (receipt.sendTime > 0) {
            msg.setSendTime(receipt.sendTime);
        }
        client.sendedResult(msg, BaseMessageModel.MSG_SEND_STATUS_SUCCESS);
        client.sendSuccess(sendPackage);
        if (receipt.type == MessageClient.CMD_RP_NTY_TYPE_UNREGIST && msg.getIsVisible()) {
            client.offLine(msg);
            client.receiveMessage(client.generateUnregistMsg(msg));
        }
    }
}

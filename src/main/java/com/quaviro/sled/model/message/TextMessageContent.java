/*
 * Holds a text message body as a CharSequence whose expressions ExpressionsFactory has already
 * parsed. Content strings pass through LinkMsgEncryptUtil on the way in and out, keyed by the
 * conversation type and id. encrypt and decrypt use the message service's encryptor as a separate
 * path.
 */
package com.quaviro.sled.model.message;

import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.tcp.link.encrypt.LinkMsgEncryptUtil;
import com.quaviro.sled.util.ExpressionsFactory;

public class TextMessageContent extends MessageContent
{
    protected CharSequence text;
    public TextMessageContent() {

    }
    public TextMessageContent(DMessageModel msgEntity) {
        super(msgEntity);
    }

    @Override
    public void parseContentString(String content)
    {
        // If decryption throws, the raw content is used as it stands.
        try {
            content = LinkMsgEncryptUtil.decrypt(msgEntity.getTalkWithType(), msgEntity.getTalkWithId(), content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.text = ExpressionsFactory.getInstance().parseExpressionsOfContent(content.trim());
    }

    @Override
    public String toContentString()
    {
        // Falls back to the plain text when encryption throws, so serialization does not fail at
        // this step.
        try {
            return LinkMsgEncryptUtil.encrypt(msgEntity.getTalkWithType(), msgEntity.getTalkWithId(), text.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text.toString();
    }

    @Override
    public String getBrief()
    {
        return text.toString();
    }

    public CharSequence getText()
    {
        return this.text;
    }

    public void setText(String text)
    {
        this.text = ExpressionsFactory.getInstance().parseExpressionsOfContent(text);
    }

    @Override
    public String encrypt() throws Throwable
    {
        return MessageService.getClient().getMessageEncryptor()
                .encryptText(msgEntity.getTalkWithType(), msgEntity.getTalkWithId(), text.toString());
    }

    /**
     * Decrypts the current text and then reparses it. That reparse runs it through
     * LinkMsgEncryptUtil.decrypt once more before text is replaced.
     */
    @Override
    public String decrypt() throws Exception {
        String decryptedText =  MessageService.getClient().getMessageEncryptor()
            .decryptText(msgEntity.getTalkWithType(), msgEntity.getTalkWithId(), text.toString());
        parseContentString(decryptedText);
        return decryptedText;
    }


}

package com.quaviro.sled.tcp.link.encrypt;

import com.quaviro.sled.tcp.link.MessageService;

/**
 * Text content as kept in a message's content string. With an encryptor configured the text is
 * stored encrypted behind a marker prefix; without one it stays plain. Text without the marker is
 * always returned as it is, so plain messages read the same either way.
 */
public class LinkMsgEncryptUtil {
    public static final String PREFIX = "[link-enc]";

    protected static IMessageEncryptor getEncryptor() {
        return MessageService.getClient().getMessageEncryptor();
    }

    public static String encrypt(int talkWithType, String talkWithId, String text) throws Exception {
        if (text == null) return null;
        IMessageEncryptor encryptor = getEncryptor();
        if (encryptor == null || text.startsWith(PREFIX)) return text;
        return PREFIX + encryptor.encryptText(talkWithType, talkWithId, text);
    }

    public static String decrypt(int talkWithType, String talkWithId, String content) throws Exception {
        if (content == null || !content.startsWith(PREFIX)) return content;
        IMessageEncryptor encryptor = getEncryptor();
        if (encryptor == null) throw new Exception("message is encrypted but no encryptor is configured");
        return encryptor.decryptText(talkWithType, talkWithId, content.substring(PREFIX.length()));
    }
}

package org.cyletra.islab.islabv13.model;

/**
 * The user facts sent when a channel session key is made.
 */
public class ChannelUserInfo {
    public byte[] code;
    public byte[] openId;
    public byte[] from;

    public ChannelUserInfo(byte[] code, byte[] openId, byte[] from) {
        this.code = code;
        this.openId = openId;
        this.from = from;
    }

    public boolean isNull() {
        return code == null || openId == null || from == null || openId.length == 0;
    }
}

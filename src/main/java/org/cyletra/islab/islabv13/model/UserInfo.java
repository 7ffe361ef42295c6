package org.cyletra.islab.islabv13.model;

/**
 * A user of the key service: the account code, the system it comes from and its open id.
 */
public class UserInfo {
    public String code;
    public String from;
    public String openId;

    public UserInfo(String code, String from, String openId) {
        this.code = code;
        this.from = from;
        this.openId = openId;
    }

    public String getCode() {
        return code;
    }

    public String getFrom() {
        return from;
    }

    public String getOpenId() {
        return openId;
    }
}

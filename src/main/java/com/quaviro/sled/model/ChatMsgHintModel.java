package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * The conversation of the business center account (where @me / approval hints are marked).
 */
public class ChatMsgHintModel implements Serializable {
    protected String talkWithId;

    protected String talkWithName;

    public String getTalkWithId() {
        return talkWithId;
    }

    public void setTalkWithId(String talkWithId) {
        this.talkWithId = talkWithId;
    }

    public String getTalkWithName() {
        return talkWithName;
    }

    public void setTalkWithName(String talkWithName) {
        this.talkWithName = talkWithName;
    }

}

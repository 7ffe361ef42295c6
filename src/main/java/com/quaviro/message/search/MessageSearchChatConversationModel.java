/*
 * Plain holder that MessageSearchChatConversationFragment.query builds for a conversation with
 * several matches; MessageSearchChatConversationViewHolder shows it and sends type, id and name as
 * extras on tap.
 */
package com.quaviro.message.search;

/**
 * One conversation in the message search results: the chat target and how many of its messages
 * match.
 */
public class MessageSearchChatConversationModel {
    protected int talkWithType;
    protected String talkWithId;
    protected String talkWithName;
    /**
     * Matching message count from the search cursor; query builds this model only when it is 2 or
     * more.
     */
    protected int count;

    public int getTalkWithType() {
        return talkWithType;
    }

    public void setTalkWithType(int talkWithType) {
        this.talkWithType = talkWithType;
    }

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

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}

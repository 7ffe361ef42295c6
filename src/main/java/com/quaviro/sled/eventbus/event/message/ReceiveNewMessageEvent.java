/*
 * Event wrapping a single MessageModel; subscribers read it through getMsg after the poster calls
 * setMsg.
 */
package com.quaviro.sled.eventbus.event.message;

import com.quaviro.sled.model.MessageModel;

public class ReceiveNewMessageEvent {
    protected MessageModel msg;

    public MessageModel getMsg() {
        return msg;
    }

    public void setMsg(MessageModel msg) {
        this.msg = msg;
    }
    
    
}

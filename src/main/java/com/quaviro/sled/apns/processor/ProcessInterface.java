package com.quaviro.sled.apns.processor;

import com.quaviro.sled.model.MessageModel;

/**
 * A processor for one kind of incoming message (system, private, group, organisation, account).
 * The before listener may claim a message first; the finish listener gets those no one claimed.
 */
public interface ProcessInterface {
    interface BeforProcessListener {
        /** Returns true when the message was fully handled and processing stops. */
        boolean process(MessageModel msg);
    }

    interface FinishProcessListener {
        void process(MessageModel msg);
    }

    void setBeforProcessListener(BeforProcessListener listener);

    void setFinishProcessListener(FinishProcessListener listener);

    /** Returns true when the message was handled. */
    boolean process(MessageModel msg);
}

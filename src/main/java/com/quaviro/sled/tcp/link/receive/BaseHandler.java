package com.quaviro.sled.tcp.link.receive;

import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;

/**
 * Handles one incoming package. MessageClient builds a new handler for every package through the
 * (MessageClient, ReceivePackage) constructor.
 */
public abstract class BaseHandler {
    protected MessageClient client;
    protected ReceivePackage pkg;

    public BaseHandler(MessageClient client, ReceivePackage pkg) {
        this.client = client;
        this.pkg = pkg;
    }

    public abstract void handle() throws Exception;

    /** The first content block as text, or null. */
    protected String getContentString() throws Exception {
        return pkg.getDataString(0);
    }
}

package org.cyletra.islab.islabv13.model;

/**
 * The request of a channel session key (data for the server) and the MAC key that checks the answer.
 */
public class ChannelInfo {
    public byte[] data;
    public byte[] macKey;

    public ChannelInfo(byte[] data, byte[] macKey) {
        this.data = data;
        this.macKey = macKey;
    }
}

package com.quaviro.sled.tcp.send;

import com.quaviro.sled.tcp.BitConverter;
import com.quaviro.sled.tcp.DataContent;
import com.quaviro.sled.tcp.DataPackage;

import java.io.ByteArrayOutputStream;

/**
 * An outgoing package. The client writes it, and writes it again every tryInterval until a receipt
 * completes it or maxTryCount writes have gone unanswered. A package that needs no receipt is
 * complete once written.
 */
public class SendPackage extends DataPackage {
    public final static byte START_BYTE = 0x05;

    protected State state = State.Sending;
    protected int tryCount = 0;
    protected int maxTryCount = 3;
    protected long tryInterval = 10 * 1000;
    protected long lastSendTime = 0;
    protected boolean needReceipt = true;

    public SendPackage(byte commandCode, byte operateCode) {
        super(commandCode, operateCode);
    }

    public SendPackage(byte commandCode, byte operateCode, String content) {
        super(commandCode, operateCode);
        setDataContent(content);
    }

    public void setDataContent(String content) {
        if (content == null) {
            dataContents = null;
            return;
        }
        try {
            dataContents = new DataContent[]{new DataContent(content.getBytes("UTF-8"))};
        } catch (java.io.UnsupportedEncodingException e) {
            dataContents = new DataContent[]{new DataContent(content.getBytes())};
        }
    }

    /**
     * Frame: start byte 5, command, operate code, block count, then per block a 4-byte length and
     * the bytes.
     */
    public byte[] pack() throws Exception {
        DataContent[] contents = getDataContents();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(START_BYTE);
        out.write(commandCode);
        out.write(operateCode);
        int count = contents == null ? 0 : contents.length;
        out.write(count);
        for (int i = 0; i < count; i++) {
            byte[] data = contents[i] == null || contents[i].getData() == null ? new byte[0] : contents[i].getData();
            out.write(BitConverter.getBytes(data.length));
            out.write(data);
        }
        return out.toByteArray();
    }

    /**
     * Puts the package back to a fresh sending state: the tries start again from zero.
     */
    public void reset() throws Exception {
        state = State.Sending;
        setTryCount(0);
    }

    protected void success() {
        state = State.Success;
    }

    protected void fail() {
        state = State.Fail;
    }

    /** Called by the client when a receipt (or, for packages without one, the write) completes it. */
    public void doSuccess() {
        success();
    }

    /** Called by the client when the package gave up. */
    public void doFail() {
        fail();
    }

    /** True when the next write is due at time now. */
    public boolean isSendTime(long now) {
        return lastSendTime == 0 || now - lastSendTime >= tryInterval;
    }

    public boolean isTryOut() {
        return tryCount >= maxTryCount;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public int getTryCount() {
        return tryCount;
    }

    public void setTryCount(int tryCount) throws Exception {
        this.tryCount = tryCount;
    }

    public int getMaxTryCount() {
        return maxTryCount;
    }

    public void setMaxTryCount(int maxTryCount) {
        this.maxTryCount = maxTryCount;
    }

    public long getTryInterval() {
        return tryInterval;
    }

    public void setTryInterval(long tryInterval) {
        this.tryInterval = tryInterval;
    }

    public long getLastSendTime() {
        return lastSendTime;
    }

    public void setLastSendTime(long lastSendTime) {
        this.lastSendTime = lastSendTime;
    }

    public boolean isNeedReceipt() {
        return needReceipt;
    }

    public void setNeedReceipt(boolean needReceipt) {
        this.needReceipt = needReceipt;
    }

    public enum State {
        Sending,
        Success,
        Fail
    }
}

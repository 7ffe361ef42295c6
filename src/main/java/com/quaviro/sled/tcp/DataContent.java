package com.quaviro.sled.tcp;

/**
 * One content block of a package: a declared length and its bytes. The length is -1 until read.
 */
public class DataContent {
    protected int length = -1;
    protected byte[] data;

    public DataContent() {
    }

    public DataContent(byte[] data) {
        setData(data);
        this.length = data == null ? 0 : data.length;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}

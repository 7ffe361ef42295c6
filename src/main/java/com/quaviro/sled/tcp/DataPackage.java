package com.quaviro.sled.tcp;

/**
 * A link frame: command code, operate code and the content blocks.
 */
public class DataPackage {
    protected byte commandCode;
    protected byte operateCode;
    protected DataContent[] dataContents;

    public DataPackage(byte commandCode, byte operateCode) {
        this.commandCode = commandCode;
        this.operateCode = operateCode;
    }

    public byte getCommandCode() {
        return commandCode;
    }

    public byte getOperateCode() {
        return operateCode;
    }

    public DataContent[] getDataContents() throws Exception {
        return dataContents;
    }

    public void setDataContents(DataContent[] dataContents) {
        this.dataContents = dataContents;
    }

    public int getDataCount() {
        return dataContents == null ? 0 : dataContents.length;
    }

    /**
     * The content block at index as UTF-8 text, or null when there is no such block.
     */
    public String getDataString(int index) throws Exception {
        DataContent[] contents = getDataContents();
        if (contents == null || index >= contents.length || contents[index] == null || contents[index].getData() == null)
            return null;
        return new String(contents[index].getData(), "UTF-8");
    }
}

/*
 * File message content that adds a localized file brief followed by the file name, and a download
 * status, on top of the shared file-storage handling.
 */
package com.quaviro.sled.model.message;

import com.quaviro.sled.common.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.util.UITools;

public class FileMessageContent extends FileStorageMessageContent
{
    public enum FileStatus {
        INIT,
        OK,
        FAIL
    }

    protected FileStatus fileStatus = FileStatus.INIT;

    public FileMessageContent()
    {
    }

    public FileMessageContent(DMessageModel msgEntity) {
        super(msgEntity);
    }

    @Override
    public String getBrief()
    {
        return "[" + UITools.getLocaleTextResource(R.string.file) + "]" + fileName;
    }

    public FileStatus getFileStatus() {
        // INIT is resolved lazily. Once the file from getFile exists, the status is cached as OK;
        // otherwise it stays INIT and is checked again on the next call.
        if(fileStatus == FileStatus.INIT) {
            if(getFile().exists()) {
                fileStatus = FileStatus.OK;
            }
        }
        return fileStatus;
    }

    public void setFileStatus(FileStatus fileStatus) {
        this.fileStatus = fileStatus;
    }
}

/*
 * Ties a DMessageModel to its FileModel and a diskId for the media viewer. The constructor sets
 * all three fields, and only getters follow, so the references stay as they were constructed.
 */
package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * A picture or video of a chat message, for the media viewer.
 */
public class MessageResourceModel implements Serializable {
    protected DMessageModel messageModel;

    protected FileModel fileModel;

    protected String diskId;


    public MessageResourceModel(DMessageModel messageModel, FileModel fileModel, String diskId) {
        this.messageModel = messageModel;
        this.fileModel = fileModel;
        this.diskId = diskId;
    }

    public DMessageModel getMessageModel() {
        return messageModel;
    }

    public FileModel getFileModel() {
        return fileModel;
    }

    public String getDiskId() {
        return diskId;
    }

}

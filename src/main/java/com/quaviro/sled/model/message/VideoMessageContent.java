/*
 * Prepares a local video message for sending through the file upload path inherited from
 * FileMessageContent. doPrepare uploads the video first, then generates and uploads a thumbnail
 * and stores both returned file ids on this content. It then saves them to the message entity and
 * broadcasts a refresh for that message id. Files are saved under the user video directory.
 */
package com.quaviro.sled.model.message;

import android.content.Intent;

import com.quaviro.mynative.MediaJNI;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.VideoPlayActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.file.storage.PutFileResponseContext;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.UITools;
import com.google.gson.annotations.Expose;

import java.io.File;

public class VideoMessageContent extends FileMessageContent
{
    @Expose
    protected String thumbnail;

    public VideoMessageContent() {

    }

    public VideoMessageContent(DMessageModel msgEntity) {
        super(msgEntity);
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public void setSendFile(File sendFile)
    {
        super.setSendFile(sendFile);
        // Assigned after the base call, so the extension is mp4 whatever the chosen file is named.
        extension = "mp4";
    }

    @Override
    public String getBrief()
    {
        return "[" + UITools.getLocaleTextResource(R.string.video) + "]";
    }

    @Override
    protected String saveDir()
    {
        return DirectoryUtil.getUserVideoDir();
    }

    @Override
    public void doPrepare() throws Exception {
        if (!checkSendFile())
            throw new CustomException(UITools.getLocaleTextResource(R.string.file_not_exit_check_has_delete));
        File file = getSendFile();
        // The video is uploaded before the thumbnail exists. If uploadFile throws, no thumbnail is
        // made and the entity is left untouched.
        String fullFileId = uploadFile(file, file.getName());
        File thumb = VideoPlayActivity.getThumbFile2(file.getAbsolutePath());
        MediaJNI.generateThumb2(file.getAbsolutePath(), thumb.getAbsolutePath());
        PutFileResponseContext responseContext2 =
                FileStorageClient.getInstance().putFile(getFileName(), thumb,
                        msgEntity.getTalkWithId(), msgEntity.getTalkWithType(), null);
        // Both ids must be set before refreshByMessageContent copies this content into the entity
        // and update persists it.
        setDownloadUrl(fullFileId);
        setThumbnail(responseContext2.getFullFileId());
        msgEntity.refreshByMessageContent(this);
        msgEntity.update();

        Intent intent = new Intent(CommonStatic.ACTION_REFRESH_ONE_MSG);
        intent.putExtra("msgId", msgEntity.getMsgId());
        BaseApplication.Instance.sendLocalBroadcast(intent);
    }
}

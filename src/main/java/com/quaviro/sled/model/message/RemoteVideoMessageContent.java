/*
 * Prepares a video message for sending by uploading the video with TXUGCUploader, while its
 * thumbnail goes through FileStorageClient. doPrepare works in a fixed order. It checks the local
 * file, generates a thumbnail beside it, uploads the video synchronously and then uploads the
 * thumbnail. It then writes both resulting ids onto the message entity and broadcasts a refresh.
 * onCancel finds the running uploader in TXUGCUploader.uploadManager by the file's absolute path.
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
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.util.UITools;
import com.quaviro.ugcupload.TXUGCUploader;
import com.quaviro.ugcupload.videoupload.TXUGCPublishTypeDef;
import com.google.gson.annotations.Expose;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;

public class RemoteVideoMessageContent extends FileStorageMessageContent
{
    @Expose
    protected String thumbnail;

    public RemoteVideoMessageContent()
    {
    }

    public RemoteVideoMessageContent(DMessageModel msgEntity)
    {
        super(msgEntity);
    }

    public String getThumbnail()
    {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail)
    {
        this.thumbnail = thumbnail;
    }

    @Override
    public String getBrief()
    {
        return "[" + UITools.getLocaleTextResource(R.string.video) + "]";
    }

    @Override
    public void doPrepare() throws Throwable {
        if (!checkSendFile())
            throw new CustomException(UITools.getLocaleTextResource(R.string.file_not_exit_check_has_delete));
        File file = getSendFile();
        File thumb = VideoPlayActivity.getThumbFile2(file.getAbsolutePath());
        MediaJNI.generateThumb2(file.getAbsolutePath(), thumb.getAbsolutePath());
        // Only onSubscribe does anything: it broadcasts a refresh when the upload starts. The
        // outcome is read from the returned result, not from these callbacks.
        Observer<ProgressInfo> observer = new Observer<ProgressInfo>() {
            @Override
            public void onSubscribe(Disposable d)
            {
                notifyRefreshMsg();
            }

            @Override
            public void onNext(ProgressInfo value) {

            }

            @Override
            public void onError(Throwable e)
            {
            }

            @Override
            public void onComplete()
            {
            }
        };

        TXUGCUploader uploader = new TXUGCUploader(file.getAbsolutePath());
        // Blocks until the upload ends. A non-zero retCode throws a CustomException with the code
        // and description, so the thumbnail is never uploaded and the entity stays unchanged.
        TXUGCPublishTypeDef.TXPublishResult result = uploader.uploadSync(observer);
        if (result.retCode != 0)
            throw new CustomException("上传出错，错误码："
                    + result.retCode + "，错误信息：" + result.descMsg);
        PutFileResponseContext responseContext2 =
                FileStorageClient.getInstance().putFile(getFileName(), thumb,
                        msgEntity.getTalkWithId(), msgEntity.getTalkWithType(), null);
        // Both ids must be set before refreshByMessageContent copies this content into the entity
        // and update persists it.
        setDownloadUrl(result.videoURL);
        setThumbnail(responseContext2.getFullFileId());
        msgEntity.refreshByMessageContent(this);
        msgEntity.update();
        notifyRefreshMsg();
    }
    protected void notifyRefreshMsg()
    {
        Intent intent = new Intent(CommonStatic.ACTION_REFRESH_ONE_MSG);
        intent.putExtra("msgId", msgEntity.getMsgId());
        BaseApplication.Instance.sendLocalBroadcast(intent);
    }

    /**
     * Returns quietly when there is no send file or no uploader is registered under its path, for
     * example when the upload never started.
     */
    @Override
    public void onCancel()
    {
        super.onCancel();
        File file = getSendFile();
        if (file == null)
            return;
        TXUGCUploader uploader = TXUGCUploader.uploadManager.get(file.getAbsolutePath());
        if (uploader == null)
            return;
        uploader.cancel();
    }
}

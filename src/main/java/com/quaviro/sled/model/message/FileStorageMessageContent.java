/*
 * Base content for messages backed by an uploaded file. file_name, size, download_url, extension
 * and cipher_key travel as exposed JSON, while local File handles are resolved on demand. Sending
 * goes through doPrepare: it checks the local send file, uploads it (encrypting first when a
 * subclass allows it and an encryptor is present), stores the returned id as downloadUrl, saves
 * the entity and broadcasts a refresh. For received messages, the save path is derived from
 * downloadUrl and the original file name, and onCancel stops an upload by its per-message key.
 */
package com.quaviro.sled.model.message;

import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.AppInit;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.common.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.file.storage.FileStorageSetup;
import com.quaviro.sled.file.storage.PutFileResponseContext;
import com.quaviro.sled.http.file.FileUploader;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.GSaveFileInfoModel;
import com.quaviro.sled.rx.EmptyThrowableAction;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.UITools;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.extension.GsonFactory;
import com.google.gson.extension.GsonFill;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class FileStorageMessageContent extends MessageContent
{
    @Expose
    @SerializedName("file_name")
    protected String fileName;

    @Expose
    protected long size;

    @Expose
    @SerializedName("download_url")
    protected String downloadUrl;

    @Expose
    protected String extension;

    @Expose
    @SerializedName("cipher_key")
    protected String cipherKey;

    protected File file;
    /**
     * Taken lazily from the entity's file path by getSendFile, or set by setSendFile.
     */
    protected File sendFile;
    protected File uploadFile;

    public FileStorageMessageContent()
    {
    }

    public FileStorageMessageContent(DMessageModel msgEntity)
    {
        super(msgEntity);
    }

    @Override
    public void parseContentString(String content)
    {
        GsonFill.fill(GsonFactory.createGsonBuilderWithExpose(), content, this);
    }

    @Override
    public String toContentString()
    {
        return GsonFactory.getExposeGson().toJson(this);
    }

    @Override
    public String getBrief()
    {
        return UITools.getLocaleTextResource(R.string.file);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getCipherKey() {
        return cipherKey;
    }

    public void setCipherKey(String cipherKey) {
        this.cipherKey = cipherKey;
    }

    public File getFile() {
        // An existing local send file takes priority. Otherwise the save path is computed once and
        // cached, even if nothing exists there yet.
        if(checkSendFile())
            file = getSendFile();
        if(file == null)
            file = new File(generateSavePath());
        return file;
    }

    protected String generateSavePath() {
        // The generated part of the name is derived from the storage key of downloadUrl.
        String makeName = AppInit.fileNameGenerator.generate(FileStorageSetup.generateKey(downloadUrl));
        // Only the last path segment of fileName is kept, so any directory parts in a received
        // name are dropped.
        String baseName = TextUtils.isEmpty(fileName) ? null : new File(fileName).getName();
        if(!TextUtils.isEmpty(baseName)) {
            String ext = FileUtil.getFileExtentions(baseName);
            if(!TextUtils.isEmpty(ext))
                ext = "." + ext;
            // Example: fileName "docs/report.pdf" and generated name G give "report(G).pdf".
            makeName = FileUtil.getNameWithoutExt(baseName) + "(" + makeName + ")" + ext;
        }
        // Subclasses change only the directory, by overriding saveDir.
        return saveDir() + "/" + makeName;
    }

    protected String saveDir() {
        return DirectoryUtil.getUserFileDirectory();
    }

    public boolean checkSendFile() {
        File sendFile = getSendFile();
        return sendFile != null && sendFile.exists();
    }

    public File getSendFile()
    {
        // Built once from the entity's stored path. An empty path leaves it null, so checkSendFile
        // reports false.
        if(sendFile == null && !TextUtils.isEmpty(msgEntity.getFilePath()))
            sendFile = new File(msgEntity.getFilePath());
        return sendFile;
    }

    public void setSendFile(File sendFile) {
        this.sendFile = sendFile;
        fileName = sendFile.getName();
        // A display name saved for this absolute path replaces the file's own name when one is
        // found. The extension is then taken from whichever name was chosen.
        GSaveFileInfoModel saveFileInfoModel = GSaveFileInfoModel.getByLocalPath(sendFile.getAbsolutePath());
        if(saveFileInfoModel != null)
            fileName = saveFileInfoModel.getFileName();
        size = sendFile.length();
        extension = FileUtil.getFileExtentionsWithoutCase(fileName);
        // Storing the path on the entity lets getSendFile find the same file again after the
        // content is rebuilt.
        msgEntity.setFilePath(sendFile.getAbsolutePath());
    }


    @Override
    public boolean isPrepareSend() {
        // A non-empty downloadUrl means the upload has already happened. doPrepare is what fills
        // it in.
        return !TextUtils.isEmpty(downloadUrl);
    }

    public void doPrepare() throws Throwable
    {
        super.doPrepare();

        // Fails before any upload if the local file has been deleted.
        if(!checkSendFile())
            throw new CustomException(UITools.getLocaleTextResource(R.string.file_not_exit_check_has_delete));

        downloadUrl = uploadFile();

        // Refreshes the entity from this content, which now holds downloadUrl and any cipherKey,
        // then persists it before the refresh broadcast.
        msgEntity.refreshByMessageContent(this);
        msgEntity.update();

        //刷新消息
        Intent intent2 = new Intent(CommonStatic.ACTION_REFRESH_ONE_MSG);
        intent2.putExtra("msgId", msgEntity.getMsgId());
        BaseApplication.Instance.sendLocalBroadcast(intent2);
    }

    protected String uploadFile() throws Exception
    {
        File sendFile = getSendFile();
        // The upload is named after the local file's own name, not fileName, which setSendFile may
        // have replaced with a saved display name.
        String fileName = sendFile.getName();
        return uploadFile(sendFile, fileName);
    }

    protected String uploadFile(File sendFile, String fileName) throws Exception
    {
        // Encryption needs both a subclass that opts in and an encryptor on the message client.
        // The encrypted copy is written beside the original with an .enc suffix and uploaded in
        // its place, and cipherKey keeps the value returned by encryptMedia.
        if(isSupportEncrypt() && MessageService.getClient().getMessageEncryptor() != null) {
            File encryptFilePath = new File(sendFile.getAbsolutePath() + ".enc");
            cipherKey = MessageService.getClient().getMessageEncryptor().encryptMedia(msgEntity.getTalkWithType(),
                    msgEntity.getTalkWithId(),
                    sendFile.getAbsolutePath(),
                    encryptFilePath.getAbsolutePath());
            sendFile = encryptFilePath;
        }

        // Schedules one refresh broadcast for this message a second from now, regardless of how
        // long putFile below takes. Errors are handed to EmptyThrowableAction.
        Observable.timer(1, TimeUnit.SECONDS).subscribe(new Consumer<Long>()
                                                        {
                                                            @Override
                                                            public void accept(Long aLong) throws Exception
                                                            {
                                                                Intent intent2 = new Intent(CommonStatic.ACTION_REFRESH_ONE_MSG);
                                                                intent2.putExtra("msgId", msgEntity.getMsgId());
                                                                BaseApplication.Instance.sendLocalBroadcast(intent2);
                                                            }
                                                        },
                new EmptyThrowableAction());

        // Uses the same upload key that onCancel looks up. The full file id returned becomes
        // downloadUrl in doPrepare.
        PutFileResponseContext responseContext = FileStorageClient.getInstance().
                putFile(getUploadKey(), fileName, sendFile, msgEntity.getTalkWithId(), msgEntity.getTalkWithType(), null);
        return responseContext.getFullFileId();
    }

    protected boolean isSupportEncrypt() {
        // Files are uploaded unencrypted here; ImageMessageContent overrides this to allow
        // encryption.
        return false;
    }

    public void onCancel()
    {
        super.onCancel();
        // Failures while cancelling are printed and not rethrown.
        try {
            String uploadKey = getUploadKey();
            FileUploader fileUploader = FileUploader.uploadManager.get(uploadKey);
            if(fileUploader != null)
                fileUploader.cancel();
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public String getUploadKey() {
        // One key per message id, shared by the upload and its cancellation.
        return "filestorage_msg_" + msgEntity.getMsgId();
    }
}

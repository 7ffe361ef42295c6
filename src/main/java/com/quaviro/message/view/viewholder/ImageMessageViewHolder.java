/*
 * Shows an image message inside an inverted bubble and chooses what to display from the message's
 * send status and image status. For a delivered message in INIT status it starts a download on a
 * background thread, or joins a download already running for the same path. Encrypted content
 * fetches the full file and decrypts it; other content fetches only the thumbnail. Progress for
 * downloads and uploads goes through one DisposableObserver kept in progressSubscriber. That
 * observer is disposed on every rebind, so callbacks for an earlier message stop driving these
 * reused views. A tap retries a failed image or opens the media, and the long-press menu adds QR
 * decoding, collection and reply.
 */
package com.quaviro.message.view.viewholder;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.http.UamApiService;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.http.file.FileUploader;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.message.ImageMessageContent;
import com.quaviro.sled.msgctr.MessageHelper;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.QDecoderHandler;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.util.List;

public class ImageMessageViewHolder extends MessageOrientationInversionBubbleViewHolder implements View.OnClickListener {
    protected ImageView imageView;
    protected CircleProgressBar progressBar;
    protected View progressMaskView;
    protected ImageMessageContent messageContent;
    /**
     * True only when the content carries a non-empty cipher key and the client has a message
     * encryptor; download() uses it to pick between the encrypted full-file path and the thumbnail
     * path.
     */
    protected boolean isEncrypted;

    /**
     * The holder's single live progress observer; both factory methods dispose the old one before
     * storing a new one, and resetProgressSubscriber clears it.
     */
    protected DisposableObserver<ProgressInfo> progressSubscriber;

    /**
     * When a local file fails to load, the content is marked FAIL and the placeholder is shown, so
     * a later tap in onClick resets the status to INIT and retries.
     */
    protected ImageLoadingListener imageLoadingListener = new EmptyImageLoadingListener(){
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            super.onLoadingFailed(imageUri, view, failReason);
            messageContent.setImageStatus(ImageMessageContent.ImageStatus.FAIL);
            imageView.setImageResource(R.drawable.chat_msg_default_img_bg);
        }
    };

    public ImageMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver){
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        View contentView = layoutInflater.inflate(R.layout.chat_msg_content_image, null);
        imageView = contentView.findViewById(R.id.image_view);
        progressMaskView = contentView.findViewById(R.id.progress_mask_view);
        progressBar = contentView.findViewById(R.id.progress_bar);
        setContentView(contentView);

        contentView.setOnClickListener(this);
        contentView.setOnLongClickListener(defaultLongClickListener);
    }

    /**
     * View updates must run on the main thread; calls coming from download threads or observer
     * callbacks are posted to the cell layout instead of touching the views directly.
     */
    protected void setProgress(int progress){
        if(Looper.myLooper() == Looper.getMainLooper()){
            setProgressOnMainThread(progress);
        }
        else {
            layout.post(new Runnable() {
                @Override
                public void run() {
                    setProgressOnMainThread(progress);
                }
            });
        }
    }

    /**
     * The bar and mask stay visible after this; only the next setMessageEntityCore hides them
     * again.
     */
    protected void setProgressOnMainThread(int progress){
        progressBar.setVisibility(View.VISIBLE);
        progressMaskView.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
    }

    /**
     * Forwards each reported percent to the progress bar, marks the image FAIL on error and calls
     * refresh() on both error and completion.
     */
    class ImageProgressSubscriber extends DisposableObserver<ProgressInfo> {

        @Override
        public void onNext(ProgressInfo progressInfo) {
            setProgress(progressInfo.getPercent());
        }

        @Override
        public void onError(Throwable e) {
            // Reads the content from msgEntity at callback time rather than from the
            // messageContent field.
            ImageMessageContent messageContent =
                    (ImageMessageContent) msgEntity.getMessageContent();
            messageContent.setImageStatus(ImageMessageContent.ImageStatus.FAIL);
            refresh();
        }

        @Override
        public void onComplete() {
            refresh();
        }
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        // Dispose the previous message's observer first, so its late progress or completion no
        // longer updates this recycled holder.
        resetProgressSubscriber();
        super.setMessageEntityCore(msgEntity);
        this.messageContent = (ImageMessageContent) msgEntity.getMessageContent();
        isEncrypted = !TextUtils.isEmpty(messageContent.getCipherKey())
            && MessageService.getClient().getMessageEncryptor() != null;
        ImageMessageContent.ImageStatus imageStatus = messageContent.getImageStatus();
        // The holder is reused across messages, so progress and image are reset to hidden and
        // placeholder before the new state is applied.
        progressBar.setVisibility(View.INVISIBLE);
        progressMaskView.setVisibility(View.INVISIBLE);
        imageView.setImageResource(R.drawable.chat_msg_default_img_bg);
        // For a delivered message, the image status decides the action: INIT starts a download,
        // ORIGINAL and THUMBNAIL show the matching local file, and FAIL shows the failed
        // placeholder.
        if(msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_SUCCESS){
            if(imageStatus == ImageMessageContent.ImageStatus.INIT){
                download();
            }
            else if(imageStatus == ImageMessageContent.ImageStatus.ORIGINAL){
                setImageViews(messageContent.getImageFile());
            }
            else if(imageStatus == ImageMessageContent.ImageStatus.THUMBNAIL){
                setImageViews(messageContent.getThumbnailFile());
            }
            else if(imageStatus == ImageMessageContent.ImageStatus.FAIL){
                setFailViews();
            }
        }
        else {
            // For a message that has not been delivered, the local send file is shown only if
            // checkSendFile passes. While sending, the holder follows the uploader registered
            // under the content's upload key.
            if(messageContent.checkSendFile()){
                File sendFile = messageContent.getSendFile();
                setImageViews(sendFile);
                if(msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_SENDING){
                    FileUploader fileUploader = FileUploader.uploadManager.get(messageContent.getUploadKey());
                    if(fileUploader != null)
                        fileUploader.getUploadSubject().subscribe(createProgressSubscriber());
                    else{
                        // With no registered uploader, the bar shows 0 when the content has no
                        // download URL and 100 when it has one.
                        if(TextUtils.isEmpty(messageContent.getDownloadUrl()))
                            setProgress(0);
                        else
                            setProgress(100);
                    }
                }
            }
        }
    }

    /**
     * Local files are loaded through BGImageLoader as a file-scheme URI, and load failures go to
     * imageLoadingListener.
     */
    protected void setImageViews(File file){
        BGImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()), imageView, imageLoadingListener);
    }

    protected void setFailViews(){
        imageView.setImageResource(R.drawable.chat_msg_default_failed_img_bg);
    }

    protected void download(){
        if(isEncrypted)
            downloadEncrypt();
        else
            downloadThumbnail();
    }

    protected void downloadThumbnail(){
        // The current content is captured in a final local, so the worker thread marks failure on
        // the message it started for even if the holder is rebound meanwhile.
        final ImageMessageContent messageContent = this.messageContent;
        final File imageFile = messageContent.getThumbnailFile();
        // If a downloader is already registered under this path's download key, the holder
        // subscribes to it instead of starting a second download of the same file.
        FileDownloader fileDownloader = FileDownloader.downloadManager.get(FileStorageClient.getInstance().getDownloadKey(imageFile.getAbsolutePath()));
        if(fileDownloader == null) {
            setProgress(0);
            final DisposableObserver<ProgressInfo> subscriber = createProgressSubscriber();
            // getFile runs on a new plain thread. An exception there sets FAIL on the captured
            // content, and the subscriber handles progress and completion.
            new Thread() {
                @Override
                public void run() {
                    try {
                        FileStorageClient.getInstance().getFile(
                                messageContent.getDownloadUrl(), imageFile.getAbsolutePath(), 300, 0, subscriber);
                    } catch (Exception e) {
                        e.printStackTrace();
                        messageContent.setImageStatus(ImageMessageContent.ImageStatus.FAIL);
                    }
                }
            }.start();
        }
        else
            fileDownloader.getDownloadSubject().subscribe(createProgressSubscriber());
    }

    /**
     * Downloads into the full image path plus ".enc" (for example a.jpg becomes a.jpg.enc). The
     * encrypt-aware subscriber then decrypts that file into the plain path when the download
     * completes.
     */
    protected void downloadEncrypt(){
        final ImageMessageContent messageContent = this.messageContent;
        final File imageFile = messageContent.getFile();
        final File encrptyFile = new File(imageFile.getAbsolutePath() + ".enc");
        FileDownloader fileDownloader = FileDownloader.downloadManager.get(FileStorageClient.getInstance().getDownloadKey(encrptyFile.getAbsolutePath()));
        // As with thumbnails, an existing downloader for the .enc path is joined rather than
        // duplicated.
        if(fileDownloader == null) {
            setProgress(0);
            final DisposableObserver<ProgressInfo> subscriber = createEncryptProgressSubscriber(
                    encrptyFile.getAbsolutePath(), imageFile.getAbsolutePath());
            new Thread() {
                @Override
                public void run() {
                    try {
                        FileStorageClient.getInstance().getFile(
                                messageContent.getDownloadUrl(), encrptyFile.getAbsolutePath(), 0, 0, subscriber);
                    } catch (Exception e) {
                        e.printStackTrace();
                        messageContent.setImageStatus(ImageMessageContent.ImageStatus.FAIL);
                    }
                }
            }.start();
        }
        else
            fileDownloader.getDownloadSubject().subscribe(createEncryptProgressSubscriber(
                    encrptyFile.getAbsolutePath(), imageFile.getAbsolutePath()));
    }

    /**
     * Safe to call repeatedly; it does nothing when no observer is held.
     */
    protected void resetProgressSubscriber(){
        if(progressSubscriber != null){
            progressSubscriber.dispose();
            progressSubscriber = null;
        }
    }

    protected DisposableObserver<ProgressInfo> createProgressSubscriber(){
        resetProgressSubscriber();
        progressSubscriber = new ImageProgressSubscriber();
        return progressSubscriber;
    }

    /**
     * Talk type, talk id and cipher key are captured when the observer is created, so decryption
     * uses the values of the message bound when the download began.
     */
    protected DisposableObserver<ProgressInfo> createEncryptProgressSubscriber(
            String encryptFilePath,
            String plainFilePath
    ){
        resetProgressSubscriber();
        int talkWithType = msgEntity.getTalkWithType();
        String talkWithId = msgEntity.getTalkWithId();
        String messageCipherKey = messageContent.getCipherKey();
        progressSubscriber = new ImageProgressSubscriber(){
            @Override
            public void onComplete() {
                try {
                    // Decrypt the downloaded file unless a decrypted copy already exists
                    File plainFile = new File(plainFilePath);
                    // A zero-length plain file counts as missing, so a file left empty by an
                    // earlier run is decrypted again.
                    if(!plainFile.exists() || plainFile.length() == 0L) {
                        MessageService.getClient().getMessageEncryptor().decryptMedia(
                                talkWithType, talkWithId, encryptFilePath, plainFilePath, messageCipherKey);
                    }
                    super.onComplete();
                } catch (Throwable e) {
                    e.printStackTrace();
                    super.onError(e);
                }
            }
        };
        return progressSubscriber;
    }

    @Override
    public void onClick(View v) {
        // A tap on a failed image resets it to INIT, and a delivered message in INIT starts a
        // download when it is bound again.
        if(messageContent.getImageStatus() == ImageMessageContent.ImageStatus.FAIL){
            messageContent.setImageStatus(ImageMessageContent.ImageStatus.INIT);
            refresh();
        }
        else if(messageContent.getImageStatus() == ImageMessageContent.ImageStatus.THUMBNAIL ||
                messageContent.getImageStatus() == ImageMessageContent.ImageStatus.ORIGINAL){
            // The holder's context is cast to Activity, so it must be an Activity.
            MessageHelper.openMedia((Activity) context, rawMsgEntity, null);
        }
    }

    /**
     * Decodes only when the ImageView currently holds a BitmapDrawable; any other drawable leaves
     * it with nothing to do.
     */
    public void tryDecodeQrCode(Context context){
        Drawable drawable = imageView.getDrawable();
        if(drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            QDecoderHandler.tryHandlerImage(context, bitmapDrawable.getBitmap());
        }
    }

    @Override
    protected List<String> getContextMenuItemList() {
        List<String> result = super.getContextMenuItemList();
        result.add(getLongClickMenuIdentifyQrCode());
        // The collection item is left out only when the disable flag is set and the conversation
        // is with an account-type talker.
        if(!ATCompileUtil.ATGlobal.IS_DISABLE_ACCOUNT_MESSAGE_DISSEMINATE || msgEntity.getTalkWithType() != BaseMessageModel.TALK_WITH_TYPE_ACCOUNT)
            result.add(getLongClickMenuCollection());
        result.add(getLongClickMenuReply());
        return result;
    }

    @Override
    protected void onContextMenuItemClick(String text) {
        if(text.equals(getLongClickMenuIdentifyQrCode())){
            tryDecodeQrCode(context);
        }
        else if(text.equals(getLongClickMenuCollection())){
            // Builds the collection entry from the sender fields and the message's raw content,
            // with content type 3.
            UnityCollectionModel collectionModel = new UnityCollectionModel();
            collectionModel.setSourceType(msgEntity.getFromType());
            collectionModel.setSourceId(msgEntity.getFromId());
            collectionModel.setSourceName(msgEntity.getFromName());
            collectionModel.setSourceDisplayName(msgEntity.getSourceDisplayName());
            collectionModel.setContentType(3);
            collectionModel.setContent(
                    msgEntity.getContent()
            );
            UamApiService.addUnityCollection(collectionModel);
        }
        else {
            // Any other menu text is handled by the base class.
            super.onContextMenuItemClick(text);
        }
    }
}

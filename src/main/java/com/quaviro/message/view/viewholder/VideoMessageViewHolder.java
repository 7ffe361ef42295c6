/*
 * Shows a video message as a thumbnail with a circular upload-progress overlay, and opens the
 * media viewer on tap. setMessageEntityCore stores the content and picks the thumbnail source,
 * then calls onBindViewHolder. onBindViewHolder drops any earlier progress observer and hides the
 * bar. If the message is still sending and an uploader is registered under the content's upload
 * key, it subscribes a new observer to that uploader. The observer pushes percentages through
 * setProgress, which moves work onto the main thread, and redraws the row when the upload ends.
 * The long-press menu gains collect and silent-play entries.
 */
package com.quaviro.message.view.viewholder;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.activity.VideoPlayActivity;
import com.quaviro.sled.http.UamApiService;
import com.quaviro.sled.http.file.FileUploader;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.message.ImageMessageContent;
import com.quaviro.sled.model.message.VideoMessageContent;
import com.quaviro.sled.msgctr.MessageHelper;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import io.reactivex.observers.DisposableObserver;

import java.util.List;

/***
 * 视频消息
 *
 */
public class VideoMessageViewHolder extends MessageOrientationInversionBubbleViewHolder {
    protected ImageView thumbView;
    protected CircleProgressBar progressBar;
    /**
     * Assigned in setMessageEntityCore before onBindViewHolder reads it, so binding depends on
     * that order.
     */
    protected VideoMessageContent messageContent;

    public VideoMessageViewHolder(View itemView, ChatRecycleView.Adapter viewHolderFactory, boolean isRecevice) {
        super(itemView, viewHolderFactory, isRecevice);
    }

    @Override
    public void initialize() {
        super.initialize();
        View contentView = layoutInflater.inflate(R.layout.chat_msg_content_video, null);
        thumbView = (ImageView) contentView.findViewById(R.id.thumb_view);
        progressBar = (CircleProgressBar) contentView.findViewById(R.id.progress_bar);
        setContentView(contentView);

        // Sharing the default long-click listener lets the thumbnail open the same context menu as
        // the bubble.
        thumbView.setOnLongClickListener(defaultLongClickListener);
        thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageHelper.openMedia((Activity) context, rawMsgEntity, null);
                // Tapping counts as reading the message for a received video.
                sendReadedWhenReceiver();
            }
        });
    }

    /**
     * Upload progress can be reported from a non-main thread, and views may only be touched on the
     * main thread. Off-main calls are therefore posted through layout and applied later.
     */
    protected void setProgress(final int progress){
        if(Looper.myLooper() == Looper.getMainLooper()){
            setProgressOnMainThread(progress);
        }else {
            layout.post(new Runnable() {
                @Override
                public void run() {
                    setProgressOnMainThread(progress);
                }
            });
        }
    }

    protected void setProgressOnMainThread(int progress){
        // Made visible on every update because onBindViewHolder hides the bar before subscribing.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
        messageContent = (VideoMessageContent) msgEntity.getMessageContent();
        FileModel fileModel;
        if(messageContent.getFile().exists()) {
            fileModel = FileModel.loadFile(messageContent.getFile());
        }else {
            fileModel = new FileModel();
            fileModel.setDiskId(messageContent.getDownloadUrl());
            fileModel.setExtension("mp4");
            fileModel.setLocatedType(4);
        }
        fileModel.setThumbPath(messageContent.getThumbnail());
        // Clears any background left on a recycled view before the new thumbnail is set.
        thumbView.setBackgroundDrawable(null);
        // Thumbnail priority: a frame from the local send file when checkSendFile passes, else the
        // remote thumbnail URL, else the empty-video placeholder.
        if(messageContent.checkSendFile()){
            VideoPlayActivity.setVideoThumb2(messageContent.getSendFile().getAbsolutePath(), thumbView);
        }else {
            if (!TextUtils.isEmpty(messageContent.getThumbnail())) {
                BGImageLoader.getInstance().displayImage(messageContent.getThumbnail(), thumbView);
            } else {
                thumbView.setImageResource(R.drawable.empty_video_bg);
            }
        }

        onBindViewHolder();
    }

    /**
     * At most one live observer per holder; it is replaced or disposed on every rebind.
     */
    protected DisposableObserver<ProgressInfo> progressSubscriber;

    protected DisposableObserver<ProgressInfo> createProgressSubscriber(){
        // Disposing the old observer first keeps two uploads from writing to the same progress
        // bar.
        if(progressSubscriber != null && !progressSubscriber.isDisposed())
            progressSubscriber.dispose();
        progressSubscriber = null;
        progressSubscriber = new DisposableObserver<ProgressInfo>() {
            @Override
            public void onComplete() {
                // Completion redraws the row so it reflects the final send status.
                refresh();
            }
            @Override
            public void onError(Throwable e) {
                //上传失败则设置为失败状态
                ImageMessageContent messageContent = (ImageMessageContent) msgEntity.getMessageContent();
                messageContent.setImageStatus(ImageMessageContent.ImageStatus.FAIL);
                refresh();
            }
            @Override
            public void onNext(ProgressInfo progressInfo) {
                // Each progress event forwards its percent, possibly from a background thread.
                setProgress(progressInfo.getPercent());
            }
        };
        return progressSubscriber;
    }

    @Override
    public void onBindViewHolder() {
        super.onBindViewHolder();
        // A recycled holder may now show another message, so progress from the previous upload
        // must stop updating this bar.
        if(progressSubscriber != null && !progressSubscriber.isDisposed())
            progressSubscriber.dispose();
        progressSubscriber = null;
        // INVISIBLE rather than GONE keeps the bubble's layout size unchanged while no upload is
        // tracked.
        progressBar.setVisibility(View.INVISIBLE);
        //更改进度
        if(msgEntity.getSendStatus() != BaseMessageModel.MSG_SEND_STATUS_SUCCESS){
            if(messageContent.checkSendFile()){
                messageContent.getSendFile();
                if(msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_SENDING){
                    FileUploader fileUploader = FileUploader.uploadManager.get(messageContent.getUploadKey());
                    if(fileUploader != null) {
                        // Shows the bar at 0 immediately, before the first event from the uploader
                        // arrives.
                        setProgress(0);
                        fileUploader.getUploadSubject().subscribe(createProgressSubscriber());
                    }
                }
            }
        }
    }

    @Override
    protected List<String> getContextMenuItemList() {
        List<String> result = super.getContextMenuItemList();
        // Both entries are appended after the base menu items, so they appear last.
        result.add(getLongClickMenuCollection());
        result.add(getLongClickMenuSilentPlay());
        return result;
    }

    @Override
    protected void onContextMenuItemClick(String text){
        if(text.equals(getLongClickMenuCollection())){
            // Builds a collection record from the message's source fields and raw content, tagged
            // with content type 4, and submits it through the API service.
            UnityCollectionModel collectionModel = new UnityCollectionModel();
            collectionModel.setSourceType(msgEntity.getFromType());
            collectionModel.setSourceId(msgEntity.getFromId());
            collectionModel.setSourceName(msgEntity.getFromName());
            collectionModel.setSourceDisplayName(msgEntity.getSourceDisplayName());
            collectionModel.setContentType(4);
            collectionModel.setContent(msgEntity.getContent());
            UamApiService.addUnityCollection(collectionModel);
        }else if(text.equals(getLongClickMenuSilentPlay())){
            Intent intent = MessageHelper.createMediaActivityIntent((Activity)context, rawMsgEntity, null);
            // Differs from the tap path only by this extra, which is set on the intent built by
            // the same helper.
            intent.putExtra("videoMuteOnFirstPlay", true);
            context.startActivity(intent);
            sendReadedWhenReceiver();
        }else{
            // Any other entry falls back to the base handler.
            super.onContextMenuItemClick(text);
        }
    }
}

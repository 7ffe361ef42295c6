/*
 * Shows a video message as a thumbnail with a play badge and a circular upload-progress bar. On
 * each bind, the previous progress subscription is disposed. For a sending message with a local
 * file, the bind then subscribes to the uploader registered under that file's absolute path.
 * Progress events are moved to the main thread before touching views. The thumbnail comes from the
 * local file, else from a remote thumbnail URL, else a mask and tip are shown. Tapping opens the
 * media, and the long-press menu adds silent play and its own handling for collection.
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
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.message.RemoteVideoMessageContent;
import com.quaviro.sled.msgctr.MessageHelper;
import com.quaviro.ugcupload.TXUGCUploader;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.util.List;

public class RemoteVideoMessageViewHolder extends MessageOrientationInversionBubbleViewHolder {

    protected ImageView thumbView;
    protected View nonThumbMaskView;
    protected View nonThumbTipView;
    protected View playStatusView;

    protected CircleProgressBar progressBar;

    /**
     * The single live upload subscription of this holder, or null. createProgressSubscriber
     * replaces it, and resetProgressSubscriber disposes it.
     */
    protected DisposableObserver<ProgressInfo> progressSubscriber;

    protected RemoteVideoMessageContent messageContent;

    public RemoteVideoMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        View contentView = layoutInflater.inflate(R.layout.chat_msg_content_remote_video, null);

        thumbView = contentView.findViewById(R.id.thumb_view);
        nonThumbMaskView = contentView.findViewById(R.id.non_thumb_mask_view);
        nonThumbTipView = contentView.findViewById(R.id.non_thumb_tip_view);
        playStatusView = contentView.findViewById(R.id.play_status_view);
        progressBar = contentView.findViewById(R.id.progress_bar);

        setContentView(contentView);
        thumbView.setOnLongClickListener(defaultLongClickListener);
        thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be an Activity, because it is cast for opening the media.
                MessageHelper.openMedia((Activity) context, rawMsgEntity, null);
                sendReadedWhenReceiver();
            }
        });
    }

    /**
     * Upload progress can arrive on any thread. Views are touched only on the main thread, so
     * other threads post through layout.
     */
    protected void setProgress(final int progress) {
        // Compares the current thread's Looper with the main one: on the main thread the update is
        // applied at once, otherwise it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setProgressOnMainThread(progress);
        } else {
            layout.post(new Runnable() {
                @Override
                public void run() {
                    setProgressOnMainThread(progress);
                }
            });
        }
    }

    protected void setProgressOnMainThread(int progress) {
        // The bar is shown on the first progress event, because resetProgressSubscriber hid it
        // during the bind.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        super.setMessageEntityCore(msgEntity);
        messageContent = (RemoteVideoMessageContent) msgEntity.getMessageContent();
        // Resetting first disposes any subscription left from the message this recycled row showed
        // before, so its progress cannot reach the new message.
        resetProgressSubscriber();

        // The play badge appears only once the send status is success; every other status hides
        // it.
        if (msgEntity.getSendStatus() != BaseMessageModel.MSG_SEND_STATUS_SUCCESS) {
            playStatusView.setVisibility(View.INVISIBLE);

            if (messageContent.checkSendFile()) {
                File sendFile = messageContent.getSendFile();
                // Progress is followed only when the local file check passes and the message is
                // still sending. If no uploader is registered for the path, nothing subscribes and
                // the bar stays hidden.
                if (msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_SENDING) {
                    TXUGCUploader uploader = TXUGCUploader.uploadManager.get(sendFile.getAbsolutePath());
                    if (uploader != null) {
                        // createProgressSubscriber resets again and returns a fresh observer. That
                        // observer holds the subscription, so a later reset can dispose it.
                        uploader.getUploadSubject().subscribe(createProgressSubscriber());
                    }
                }
            }
        } else {
            playStatusView.setVisibility(View.VISIBLE);
        }
        // The default thumbnail is set first, so the previous message's image is not left showing
        // when this message takes the remote or mask branch.
        thumbView.setImageResource(R.drawable.remote_video_default_thumb);
        // Precedence runs from the local file frame, to the remote thumbnail URL, to the mask with
        // tip when neither exists.
        if (messageContent.checkSendFile()) {
            nonThumbMaskView.setVisibility(View.GONE);
            nonThumbTipView.setVisibility(View.GONE);
            VideoPlayActivity.setVideoThumb2(messageContent.getSendFile().getAbsolutePath(), thumbView);
        } else if (!TextUtils.isEmpty(messageContent.getThumbnail())) {
            nonThumbMaskView.setVisibility(View.GONE);
            nonThumbTipView.setVisibility(View.GONE);
            BGImageLoader.getInstance().displayImage(messageContent.getThumbnail(), thumbView);
        } else {
            nonThumbMaskView.setVisibility(View.VISIBLE);
            nonThumbTipView.setVisibility(View.VISIBLE);
        }

        onBindViewHolder();
    }

    protected void resetProgressSubscriber() {
        progressBar.setVisibility(View.INVISIBLE);
        // Disposal is skipped when the observer is already disposed, and the field is cleared in
        // either case.
        if (progressSubscriber != null && !progressSubscriber.isDisposed()) {
            progressSubscriber.dispose();
        }
        progressSubscriber = null;
    }

    protected DisposableObserver<ProgressInfo> createProgressSubscriber() {
        resetProgressSubscriber();
        progressSubscriber = new DisposableObserver<ProgressInfo>() {
            @Override
            public void onComplete() {
                refresh();
            }

            @Override
            public void onError(Throwable e) {
                refresh();
            }

            @Override
            public void onNext(ProgressInfo progressInfo) {
                // The percent is passed on unchanged, and setProgress handles the thread switch.
                setProgress(progressInfo.getPercent());
            }
        };
        return progressSubscriber;
    }

    @Override
    protected List<String> getContextMenuItemList() {
        List<String> result = super.getContextMenuItemList();
        // Silent play is added after the inherited items.
        result.add(getLongClickMenuSilentPlay());
        return result;
    }

    @Override
    protected void onContextMenuItemClick(String text) {
        // The collection entry records the sender's type, id, name and display name plus the raw
        // content of the message. It is then handed to UamApiService.addUnityCollection.
        if (text.equals(getLongClickMenuCollection())) {
            UnityCollectionModel collectionModel = new UnityCollectionModel();
            collectionModel.setSourceType(msgEntity.getFromType());
            collectionModel.setSourceId(msgEntity.getFromId());
            collectionModel.setSourceName(msgEntity.getFromName());
            collectionModel.setSourceDisplayName(msgEntity.getSourceDisplayName());
            collectionModel.setContentType(4);
            collectionModel.setContent(msgEntity.getContent());
            UamApiService.addUnityCollection(collectionModel);
        } else if (text.equals(getLongClickMenuSilentPlay())) {
            // Builds the same media intent that a tap would use and adds
            // videoMuteOnFirstPlay=true. Like a tap, it then calls sendReadedWhenReceiver.
            Intent intent = MessageHelper.createMediaActivityIntent((Activity) context, rawMsgEntity, null);
            intent.putExtra("videoMuteOnFirstPlay", true);
            context.startActivity(intent);
            sendReadedWhenReceiver();
        } else {
            // Any other item goes to the inherited handling.
            super.onContextMenuItemClick(text);
        }
    }
}

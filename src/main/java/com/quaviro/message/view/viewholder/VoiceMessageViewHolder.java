/*
 * Shows a voice chat message as a bubble whose width grows with the clip's length, and drives its
 * download, upload progress, playback and speech-to-text display. Binding a message resets any
 * progress observer, works out whether the clip is encrypted, then either starts or joins a
 * download, joins an upload, or shows the local file. Downloads run on a plain thread and report
 * through a progress observer that refreshes the row when done; encrypted clips are decrypted in
 * that observer's completion step. Text conversion streams chunks through an Rx pipeline onto the
 * main thread, and the long-press menu switches between converting, collapsing and re-expanding
 * the stored result.
 */
package com.quaviro.message.view.viewholder;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.http.UamApiService;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.http.file.FileUploader;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DMsgVoiceConvertTextModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.message.VoiceMessageContent;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.IVoiceToTextConverter;
import com.quaviro.sled.util.MediaDurationMeasurer;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.utils.ChatVoicePlayer;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import rx.extension.PrintWordSubscribe;

public class VoiceMessageViewHolder  extends MessageOrientationViewHolder
        implements View.OnClickListener{

    /**
     * Its padding on the side away from the avatar sets the visible bubble width, which
     * setVoiceViews derives from the clip duration.
     */
    protected View bubbleLayout;
    protected ImageView voiceWaveView;
    protected TextView voiceDuration;
    protected View voicePlayedStatus;
    protected VoiceMessageContent messageContent;
    /**
     * True only when the content has a cipher key and the message service has an encryptor; it
     * picks which download path runs.
     */
    protected boolean isEncrypted;
    /**
     * At most one progress observer per holder; every create call disposes the previous one first
     * so a recycled row does not get updates for an earlier message.
     */
    protected DisposableObserver<ProgressInfo> progressSubscriber;
    /**
     * Stored conversion result for the bound clip; may be null, and is only shown when its state
     * is 1 and it is not collapsed.
     */
    protected DMsgVoiceConvertTextModel msgVoiceConvertTextModel;

    protected View convertLayout;
    protected View convertLoadingView;
    protected View convertCompleteLayout;
    protected TextView convertContentView;
    /**
     * Observer of the streaming text chunks for the conversion in progress; disposed when a new
     * conversion starts or the holder is rebound to another message while converting.
     */
    protected DisposableObserver<String> printWordSubscription;
    /**
     * Set while binding only when a stored, expanded result is on screen; the context menu uses it
     * to offer collapse instead of convert.
     */
    protected boolean isShowConvertResult = false; // 是否显示转文字内容

    public VoiceMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        View contentView;
        // Incoming and outgoing messages use different layouts, but both must contain the same
        // view ids looked up below.
        if(isReceiver)
            contentView = layoutInflater.inflate(R.layout.chat_msg_other_content_voice, null);
        else
            contentView = layoutInflater.inflate(R.layout.chat_msg_self_content_voice, null);
        bubbleLayout = contentView.findViewById(R.id.bubble_layout);
        voiceWaveView = (ImageView)contentView.findViewById(R.id.voice_wave_view);
        voiceDuration = (TextView)contentView.findViewById(R.id.voice_duration);
        convertLayout = contentView.findViewById(R.id.convert_layout);
        convertLoadingView = contentView.findViewById(R.id.convert_loading_view);
        convertCompleteLayout = contentView.findViewById(R.id.convert_complete_layout);
        convertContentView = (TextView) contentView.findViewById(R.id.convert_content_view);
        setContentView(contentView);

        contentView.setOnClickListener(this);
        contentView.setOnLongClickListener(new MessageViewHolder.DefaultLongClickListener());
    }

    @Override
    protected void initOtherAfterSetContentView() {
        super.initOtherAfterSetContentView();
        voicePlayedStatus = contentView.findViewById(R.id.voice_played_status);
    }

    /**
     * Views may only change on the main thread, so calls from download or upload threads are
     * posted through layout.
     */
    protected void setProgress(final int progress){
        if(Looper.myLooper() == Looper.getMainLooper()){
            setProgressOnMainThread(progress);
        }
        else{
            layout.post(new Runnable() {
                @Override
                public void run() {
                    setProgressOnMainThread(progress);
                }
            });
        }
    }

    /**
     * Empty hook; subclasses that draw progress override it and can rely on being called on the
     * main thread.
     */
    protected void setProgressOnMainThread(int progress){

    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {
        resetProgressSubscriber();
        // Runs before the base class swaps msgEntity, so the comparison is still against the
        // message previously bound. Rebinding the same message keeps its conversion running.
        if(msgEntity != this.msgEntity && messageContent != null) {
            // 当前消息内容在转文字中，则停止转文字操作
            if(messageContent.isConvertingText()) {
                messageContent.cancelConvert();
                if(printWordSubscription != null && !printWordSubscription.isDisposed()){
                    printWordSubscription.dispose();
                }
            }
        }

        super.setMessageEntityCore(msgEntity);
        messageContent = (VoiceMessageContent)msgEntity.getMessageContent();
        // A cipher key alone is not enough: without an encryptor on the client the clip is fetched
        // as plain data.
        isEncrypted = !(TextUtils.isEmpty(messageContent.getCipherKey())) && MessageService.getClient().getMessageEncryptor() != null;
        msgVoiceConvertTextModel = messageContent.getMsgVoiceConvertTextModel();
        setDefaultViews();
        VoiceMessageContent.VoiceStatus voiceStatus = messageContent.getVoiceStatus();
        // A message that was sent or received successfully is played from the downloaded file:
        // INIT starts a download, OK shows the duration, FAIL shows the failed background. Any
        // other status leaves the defaults.
        if(msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_SUCCESS){
            if(voiceStatus == VoiceMessageContent.VoiceStatus.INIT){
                download();
            }
            else if(voiceStatus == VoiceMessageContent.VoiceStatus.OK){
                setVoiceViews(messageContent.getFile());
            }
            else if(voiceStatus == VoiceMessageContent.VoiceStatus.FAIL)
                setFailViews();
        }
        else{
            // A message not yet sent successfully is shown from its local send file, when that
            // file is present.
            if(messageContent.checkSendFile()) {
                File sendFile = messageContent.getSendFile();
                setVoiceViews(sendFile);

                if(msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_SENDING) {
                    // Uploads are keyed by the content's upload key; joining an existing
                    // uploader's subject lets a rebound row keep showing progress.
                    FileUploader fileUploader = FileUploader.uploadManager.get(messageContent.getUploadKey());
                    if (fileUploader != null) {
                        fileUploader.getUploadSubject().subscribe(createProgressSubscriber());
                    } else {
                        // With no uploader running, a present download URL is taken to mean the
                        // upload already finished, so progress is 100; otherwise 0.
                        if (TextUtils.isEmpty(messageContent.getDownloadUrl()))
                            setProgress(0);
                        else
                            setProgress(100);
                    }
                }
            }
        }
        isShowConvertResult = false;
        // 设置转文字的样式
        if(messageContent.isConvertingText()) {// 转文字中
            convertLayout.setVisibility(View.VISIBLE);
            convertLoadingView.setVisibility(View.VISIBLE);
            convertCompleteLayout.setVisibility(View.GONE);
        }
        else if (msgVoiceConvertTextModel == null || msgVoiceConvertTextModel.isCollapse() || msgVoiceConvertTextModel.getState() != 1) { // 无转文字结果或已收起
            convertLayout.setVisibility(View.GONE);
        }
        else { // 转文字成功
            convertLayout.setVisibility(View.VISIBLE);
            convertLoadingView.setVisibility(View.GONE);
            convertCompleteLayout.setVisibility(View.VISIBLE);
            convertContentView.setText(msgVoiceConvertTextModel.getConvertedText());
            isShowConvertResult = true;
        }



        // For account conversations whose sender type is 5 the name line shows a title from the
        // message JSON instead of the sender name.
        if(msgEntity.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT &&
                msgEntity.getFromType() == 5) {
            String msgTitle = null;
            try {
                JSONObject contentJson = new JSONObject(msgEntity.getContent());
                msgTitle = contentJson.getString("msgTitle");
                int index = msgTitle.indexOf(":");
                if(index != -1){
                    // Breaks the title after its first colon, e.g. " Sys: hi" becomes " Sys:\n
                    // hi"; the leading space is then removed below, giving "Sys:\n hi".
                    msgTitle = msgTitle.substring(0, index + 1) + "\n" + msgTitle.substring(index + 1);
                }
                if(msgTitle.startsWith(" ")){
                    msgTitle = msgTitle.substring(msgTitle.indexOf(" ") + 1);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

            // A missing msgTitle key makes getString throw, which is caught and leaves the title
            // null, so the localized fallback text is used.
            if (TextUtils.isEmpty(msgTitle))
                msgTitle =  UITools.getLocaleTextResource(R.string.send_you_speech);
            nameView.setText(msgTitle);
        }
    }

    @Override
    protected void setMessageEntityOnOther() {
        super.setMessageEntityOnOther();
        // The unread marker shows until playback sets the played flag in onClick.
        voicePlayedStatus.setVisibility(msgEntity.isPlayed() ? View.GONE : View.VISIBLE);
    }


    /**
     * Resets per-row visuals before the status branches run, so a recycled row does not keep the
     * previous clip's duration text or animation.
     */
    protected void setDefaultViews(){
        voiceDuration.setVisibility(View.GONE);
        if(messageContent.isPlaying()){
            startWaveAnimte();
        }
        else{
            stopWaveAnimte();
        }
    }

    protected void setVoiceViews(File file){
        // Returns -1 when the file is missing or cannot be measured, in which case the duration
        // text stays hidden and padding is left unchanged.
        int duration = getAudioDuration(layout.getContext(), file.getAbsolutePath());
        if(duration != -1) {
            int voiceViewLength = caculateViewLength(duration);
            voiceDuration.setVisibility(View.VISIBLE);
            voiceDuration.setText(String.valueOf(duration) + "\"");
            bubbleLayout.getLayoutParams();
            // Padding is added on the side facing away from the avatar: right for incoming
            // bubbles, left for outgoing ones.
            if (isReceiver) {
                bubbleLayout.setPadding(bubbleLayout.getPaddingLeft(), 0, voiceViewLength, 0);
            }
            else
                bubbleLayout.setPadding(voiceViewLength, 0, bubbleLayout.getPaddingRight(), 0);
        }
    }

    protected void setFailViews(){
        bubbleLayout.setBackgroundResource(R.drawable.chat_voice_failed_other_selector);
    }

    /**
     * Called on bind for INIT clips and again when the user taps or asks for text on a clip that
     * is not yet OK, which acts as a retry.
     */
    protected void download(){
        if(isEncrypted){
            downloadEncrypt();
        }
        else{
            downloadOriginal();
        }
    }
    protected void downloadOriginal(){
        // Captured into a local so the thread below updates the content it started with even if
        // the holder is rebound meanwhile.
        VoiceMessageContent messageContent = this.messageContent;
        File file = messageContent.getFile();
        // Downloads are keyed by target path; if one is already running for this file the row only
        // subscribes to it instead of starting a second download.
        FileDownloader fileDownloader = FileDownloader.downloadManager.get(FileStorageClient.getInstance().getDownloadKey(file.getAbsolutePath()));
        if(fileDownloader == null){
            setProgress(0);
            final DisposableObserver<ProgressInfo> subscriber = createProgressSubscriber();
            new Thread(){
                public void run() {
                    try {
                        FileStorageClient.getInstance().getFile(messageContent.getDownloadUrl(), file.getAbsolutePath(), 0, 0, subscriber);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        // Only exceptions thrown by the call itself set FAIL here; failures
                        // reported through the observer are handled in
                        // VoiceProgressSubscriber.onError.
                        messageContent.setVoiceStatus(VoiceMessageContent.VoiceStatus.FAIL);
                    }
                    finally {
                        // Refreshes the row in both outcomes so the new status is redrawn.
                        refresh();
                    }
                };
            }.start();
        }
        else{
            fileDownloader.getDownloadSubject().subscribe(createProgressSubscriber());
        }
    }
    protected void downloadEncrypt(){
        VoiceMessageContent messageContent = this.messageContent;
        File file = messageContent.getFile();
        // The encrypted bytes are saved beside the playable file with a .enc suffix, and the
        // decrypted output goes to the plain path.
        File encryptedFile = new File(file.getAbsolutePath() + ".enc");
        FileDownloader fileDownloader = FileDownloader.downloadManager.get(FileStorageClient.getInstance()
                .getDownloadKey(encryptedFile.getAbsolutePath()));

        if(fileDownloader == null){
            setProgress(0);
            // The decryption step runs in this observer's completion callback, so it happens only
            // after the download reports completion.
            final DisposableObserver<ProgressInfo> subscriber = createEncryptProgressSubscriber(encryptedFile.getAbsolutePath(), file.getAbsolutePath());
            new Thread(){
                public void run() {
                    try {
                        FileStorageClient.getInstance()
                                .getFile(messageContent.getDownloadUrl(),
                                        encryptedFile.getAbsolutePath(), 0, 0,
                                        subscriber);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        messageContent.setVoiceStatus(VoiceMessageContent.VoiceStatus.FAIL);
                    }
                    finally {
                        refresh();
                    }
                };
            }.start();
        }
        else{
            fileDownloader.getDownloadSubject()
                    .subscribe(createEncryptProgressSubscriber(encryptedFile.getAbsolutePath(), file.getAbsolutePath()));
        }
    }

    /**
     * Returns extra bubble padding for a duration in seconds. The divide and multiply in each band
     * cancel, so each band adds one per second over its threshold: 5 s gives 25, 12 s gives 52, 20
     * s gives 115, 30 s gives 145, over 50 s gives 150, and zero or negative gives 0.
     */
    public int caculateViewLength(int duration) {
        if(duration > 50){
            return 150;
        }
        else if(duration > 25){
            return (int) (140 + (duration - 25) / 10f * 10f);
        }
        else if(duration > 15){
            return (int) (110 + (duration - 15) / 30f * 30f);
        }
        else if(duration > 10){
            return (int) (50 + (duration - 10) / 60f * 60f);
        }
        else if(duration > 0){
            return (int) (duration / 10f * 50f);
        }
        else
            return 0;
	}

    @Override
    public void onClick(View v) {
        // Tapping a clip that is not ready starts or joins its download instead of playing.
        if(messageContent.getVoiceStatus() != VoiceMessageContent.VoiceStatus.OK){
            download();
            return;
        }
        final VoiceMessageContent messageContent = this.messageContent;
        // Captured so the completion callback chains to the next voice after the clip that
        // actually played, even if this holder is rebound during playback.
        final DMessageModel playedEntity = msgEntity;
        boolean isPlaying = messageContent.isPlaying();
        if(isPlaying){
            ChatVoicePlayer.getInstance().stopVoice();
        }
        else{
            try {
                // Lets the adapter react to a new playback starting, before this clip is marked
                // played and starts.
                if(adapter != null){
                    adapter.onVoicePlayStart();
                }
                // Marks the clip played and persists it before playback starts; the read receipt
                // is sent only for received messages, as the method name indicates.
                msgEntity.setPlayed(true);
                msgEntity.save();
                sendReadedWhenReceiver();
                messageContent.setIsPlaying(true);
                File file = messageContent.getFile();

                startWaveAnimte();
                ChatVoicePlayer.getInstance().playVoice(file.getAbsolutePath(), new ChatVoicePlayer.OnVoicePlayCompleteListener() {
                    @Override
                    public void voicePlayComplete(String path) {
                        messageContent.setIsPlaying(false);
                        refresh();
                        if(adapter != null){
                            // Posted to the item view so the adapter call happens on the main
                            // thread rather than inside the player's callback.
                            itemView.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.playNextVoice(playedEntity);
                                }
                            });
                        }
                    }
                });
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                // If starting playback throws, the playing flag is cleared and the row redrawn so
                // the animation stops.
                messageContent.setIsPlaying(false);
                refresh();
            }
        }
    }

    protected void startWaveAnimte(){
        if(isReceiver)
            voiceWaveView.setImageResource(R.drawable.chat_voice_wave_anim_other);
        else
            voiceWaveView.setImageResource(R.drawable.chat_voice_wave_anim_self);
        // The cast assumes both animated wave resources are animation drawables; the null check
        // only covers a missing drawable.
        Drawable drawable = voiceWaveView.getDrawable();
        if(drawable != null)
            ((AnimationDrawable)drawable).start();
    }

    protected void stopWaveAnimte(){
        // Switches to the still frame, which also ends the animation because the animated drawable
        // is replaced.
        if(isReceiver)
            voiceWaveView.setImageResource(R.drawable.chat_voice_wave3_other);
        else
            voiceWaveView.setImageResource(R.drawable.chat_voice_wave3_self);
    }

    protected void resetProgressSubscriber(){
        if(progressSubscriber != null && !progressSubscriber.isDisposed())
            progressSubscriber.dispose();
        progressSubscriber = null;
    }

    /**
     * Disposes any current observer before creating the new one, so only the latest download or
     * upload drives this row.
     */
    protected DisposableObserver<ProgressInfo> createProgressSubscriber(){
        resetProgressSubscriber();
        progressSubscriber = new VoiceProgressSubscriber();
        return progressSubscriber;
    }

    protected DisposableObserver<ProgressInfo> createEncryptProgressSubscriber(final String encryptedFilePath, final String originalFilePath){
        resetProgressSubscriber();

        // Conversation type, id and cipher key are read now, while the intended message is bound,
        // for use when the download later completes.
        final int talkWithType = msgEntity.getTalkWithType();
        final String talkWithId = msgEntity.getTalkWithId();
        final String cipherKey = messageContent.getCipherKey();
        progressSubscriber = new VoiceProgressSubscriber(){
            @Override
            public void onComplete() {
                try
                {
                    File originalFile = new File(originalFilePath);
                    // Decryption is skipped when a non-empty plain file already exists, e.g. when
                    // a second observer completes for the same download.
                    if(!originalFile.exists() || originalFile.length() == 0)
                    {
                        MessageService.getClient().getMessageEncryptor().decryptMedia(talkWithType, talkWithId, encryptedFilePath, originalFilePath, cipherKey);
                    }
                    super.onComplete();
                }
                catch (Throwable e)
                {
                    ThrowableExtension.printStackTrace(e);
                    // A decryption failure is reported through onError, which marks the clip FAIL.
                    super.onError(e);
                }
            };
        };
        return progressSubscriber;
    }

	/**
	 * Shared progress observer: each progress event updates the progress view, completion redraws
	 * the row, and errors mark the currently bound content FAIL before redrawing.
	 */
	protected class VoiceProgressSubscriber extends DisposableObserver<ProgressInfo> {
        @Override
		public void onComplete() {
            refresh();
		}

		@Override
		public void onError(Throwable e) {
            // Reads the content of the message bound at the time of the error, not one captured
            // when the observer was created.
            VoiceMessageContent messageContent = (VoiceMessageContent)msgEntity.getMessageContent();
            messageContent.setVoiceStatus(VoiceMessageContent.VoiceStatus.FAIL);
            refresh();
		}

		@Override
		public void onNext(ProgressInfo progressInfo) {
			setProgress(progressInfo.getPercent());
		}
	}

    /**
     * 转文本
     */
    protected void convertToText() {
        // Only one conversion stream is observed per holder; an earlier one is disposed before a
        // new one starts.
        if(printWordSubscription != null && !printWordSubscription.isDisposed()) {
            printWordSubscription.dispose();
        }
        PrintWordSubscribe printWordSubscribe = new PrintWordSubscribe();
        // Text chunks are produced on the computation scheduler and delivered on the main thread,
        // so onNext can touch views directly.
        Observable.create(printWordSubscribe).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(printWordSubscription = new DisposableObserver<String>() {
                    StringBuilder allText = new StringBuilder();
                    @Override
                    public void onComplete() {
                        refresh();
                    }

                    @Override
                    public void onError(Throwable e) {
                        BaseApplication.Instance.postToast(R.string.conversion_failed, 0);
                        refresh();
                    }

                    @Override
                    public void onNext(String s) {
                        // The whole text is rebuilt on each chunk and the newest chunk is tinted
                        // gray, e.g. after "ab" then "cd" the text is "abcd" with "cd" gray.
                        allText.append(s);
                        convertLoadingView.setVisibility(View.GONE);
                        convertCompleteLayout.setVisibility(View.VISIBLE);
                        SpannableStringBuilder ssb = new SpannableStringBuilder(allText);
                        ssb.setSpan(new ForegroundColorSpan(0xff808080), ssb.length() - s.length(), ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        convertContentView.setText(ssb);
                    }
                });
        try {
            // Converter callbacks feed the stream: each partial result is pushed as a chunk,
            // finish completes it and an error fails it with the converter's message.
            messageContent.convertToText(new IVoiceToTextConverter.ConvertToTextListener() {
                @Override
                public void onResult(@NotNull String result, boolean isLast) {
                    printWordSubscribe.putText(result);
                }

                @Override
                public void onFinish(@NotNull String result) {
                    printWordSubscribe.onCompleted();
                }


                @Override
                public void onError(String errorMsg) {
                    printWordSubscribe.onError(new CustomException(errorMsg));
                }
            });
            // Redraws right after the conversion starts so the binding code sees isConvertingText
            // and shows the loading panel.
            refresh();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            // A converter that throws on start fails the stream and posts the failure toast.
            printWordSubscribe.onError(e);
            BaseApplication.Instance.postToast(R.string.conversion_failed, 0);
        }
    }

    @Override
    protected String getMenuDeleteText() {
        return UITools.getLocaleTextResource(R.string.delete_voice);
    }

    @Override
    protected boolean canOpenSelectMode() {
        return false;
    }

    @Override
    protected List<String> getContextMenuItemList() {
        // Voice messages are never forwarded. When the ATCompileUtil flag is on, the menu offers
        // collapse while a result is showing and convert otherwise; collection is always added
        // last.
        List<String> menuItemList = super.getContextMenuItemList();
        menuItemList.remove(getLongClickMenuForward());
        if(ATCompileUtil.IS_FLYTEK_ENABLED) {
            if(isShowConvertResult) {
                menuItemList.add(getLongClickMenuPackUpText());
            }
            else {
                menuItemList.add(getLongClickMenuTurnText());
            }
        }
        menuItemList.add(getLongClickMenuCollection());
        return menuItemList;
    }

    @Override
    protected void onContextMenuItemClick(String text) {
        if(text.equals(getLongClickMenuCollection())) {
            UnityCollectionModel collectionModel = new UnityCollectionModel();
            collectionModel.setSourceType(msgEntity.getFromType());
            collectionModel.setSourceId(msgEntity.getFromId());
            collectionModel.setSourceName(msgEntity.getFromName());
            collectionModel.setSourceDisplayName(msgEntity.getSourceDisplayName());
            // Content type 2 and the raw message JSON are sent to the collection service together
            // with the sender details.
            collectionModel.setContentType(2);
            collectionModel.setContent(msgEntity.getContent());
            UamApiService.addUnityCollection(collectionModel);
        }
        else if(text.equals(getLongClickMenuPackUpText())) {
            // Collapse is persisted on the stored result and the redraw hides the panel; the
            // result itself is kept for re-expanding.
            msgVoiceConvertTextModel.setCollapse(true);
            msgVoiceConvertTextModel.save();
            refresh();
        }
        else if(text.equals(getLongClickMenuTurnText())) {
            if(messageContent.getVoiceStatus() != VoiceMessageContent.VoiceStatus.OK) {
                download();
            }
            else if(msgVoiceConvertTextModel != null && msgVoiceConvertTextModel.getState() == 1) {
                msgVoiceConvertTextModel.setCollapse(false);
                msgVoiceConvertTextModel.save();
                refresh();
            }
            else {
                convertToText();
            }
        }
        else {
            super.onContextMenuItemClick(text);
        }
    }

    /**
     * Divides the measured duration by 1000 and rounds up to whole seconds, e.g. 60200 gives 61,
     * clamped to 60, and 300 gives 1. Results below 1, including 0, become 1; a missing file or
     * any exception returns -1.
     */
    public static int getAudioDuration(Context context, String filePath) {
        try {
            File file = new File(filePath);

            if (file.exists()) {
                double duraF = MediaDurationMeasurer.getDuration(filePath) / 1000.0;
                int duration = (int) Math.ceil(duraF);


                if(duration == 61) duration = 60;
                if(duration < 1) duration = 1;

                return duration;
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return -1;
    }
}

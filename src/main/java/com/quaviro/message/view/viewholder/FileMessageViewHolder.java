/*
 * Shows a file message as an icon, name and size, overlays upload or download progress, and lets
 * the user open or collect the file. Each bind disposes the previous progress observer and resets
 * the views to their idle state. If the message is still being sent, the bind also attaches to the
 * matching uploader's progress stream. Binding, uploads and downloads share the one
 * progressSubscriber field, and createProgressSubscriber() keeps at most one live observer per
 * holder. Progress may arrive on any thread and is moved to the UI handler before it touches
 * views; completion or error calls refresh().
 */
package com.quaviro.message.view.viewholder;

import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.file.FileUnityUtil;
import com.quaviro.sled.file.StoreUnityUtil;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.http.UamApiService;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.http.file.FileUploader;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.message.FileMessageContent;
import com.quaviro.sled.util.UITools;
import com.dinuscxj.progressbar.CircleProgressBar;

import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.util.List;

public class FileMessageViewHolder extends MessageOrientationBubbleViewHolder
{
    protected ImageView fileStatusView;
    protected TextView fileNameView;
    protected TextView fileSizeView;
    protected TextView transmittedSizeView;
    protected View fileIconView;
    protected View progressMaskView;
    protected CircleProgressBar progressBar;

    protected FileMessageContent messageContent;
    protected FileUnityUtil fileUnityUtil;

    /**
     * This is the holder's single live progress observer; it is disposed and replaced whenever a
     * new one is created or the holder is rebound.
     */
    protected DisposableObserver<ProgressInfo> progressSubscriber;

    public FileMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean receiver) {
        super(itemView, adapter, receiver);
    }

    @Override
    public void initialize() {
        super.initialize();

        View contentView = layoutInflater.inflate(R.layout.chat_msg_content_file, null);
        fileIconView = contentView.findViewById(R.id.file_icon_view);

        progressMaskView = contentView.findViewById(R.id.progress_mask_view);
        progressBar = (CircleProgressBar) contentView.findViewById(R.id.progress_bar);
        fileStatusView = (ImageView) contentView.findViewById(R.id.file_status_view);
        fileNameView = (TextView) contentView.findViewById(R.id.file_name_view);
        transmittedSizeView = (TextView) contentView.findViewById(R.id.transmitted_size_view);
        fileSizeView = (TextView) contentView.findViewById(R.id.file_size_view);

        setContentView(contentView);
        contentView.setOnLongClickListener(defaultLongClickListener);
    }

    @Override
    protected void initSelfAfterSetContentView() {
        super.initSelfAfterSetContentView();
        contentLayout.setBackgroundResource(R.drawable.chat_msg_cell_self_inversion_white_content_selector);
    }

    protected void setProgress(final ProgressInfo progressInfo, final boolean isDownload){
        // Observers can be called from transfer threads, so views are changed directly only on the
        // main looper and otherwise through a posted Runnable.
        if(Looper.myLooper() == Looper.getMainLooper()){
            setProgressOnMainThread(progressInfo, isDownload);
        }
        else{
            BaseApplication.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    setProgressOnMainThread(progressInfo, isDownload);
                }
            });
        }
    }
    protected void setProgressOnMainThread(ProgressInfo progressInfo, boolean isDownload){
        int progress = progressInfo.getPercent();
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
        progressMaskView.setVisibility(View.VISIBLE);

        transmittedSizeView.setVisibility(View.VISIBLE);
        // Appends '/' after the transferred size; the total is set separately in fileSizeView.
        transmittedSizeView.setText(FileUtil.getFileSize(progressInfo.transferred) + "/");
    }

    @Override
    public void setMessageEntityCore(DMessageModel msgEntity) {

        // Disposed before super and before the new content is read, so the previous message's
        // transfer stops updating views that now show this message.
        if(progressSubscriber != null) {
            progressSubscriber.dispose();
            progressSubscriber = null;
        }

        super.setMessageEntityCore(msgEntity);
        messageContent = (FileMessageContent) msgEntity.getMessageContent();

        // Resets to idle first; any progress events that follow show the bar and mask again.
        setDefaultViews();

        if(msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_SENDING){
            // Uploads are looked up by the content's upload key; with no uploader registered, a
            // sending message shows no progress.
            FileUploader fileUploader = FileUploader.uploadManager.get(messageContent.getUploadKey());
            if(fileUploader != null) {
                fileUploader.getUploadSubject().subscribe(createProgressSubscriber(false));
            }
        }

        // Rebuilt on every bind from the URL, name and size; it supplies the icon and what
        // openFileListener opens.
        fileUnityUtil = FileUnityUtil.create(context, messageContent.getDownloadUrl(), messageContent.getFileName(), messageContent.getSize());
        // Only received messages of the store kind get their message id set as the receive id.
        if(isReceiver && fileUnityUtil instanceof StoreUnityUtil){
            StoreUnityUtil storeUnityUtil = (StoreUnityUtil) fileUnityUtil;
            storeUnityUtil.setReceiveMsgId(msgEntity.getMsgId());
        }
        fileUnityUtil.putExtra("msgId", msgEntity.getMsgId());

        fileIconView.setBackgroundResource(fileUnityUtil.getIconResId());
        fileNameView.setText(messageContent.getFileName());
        fileSizeView.setText(FileUtil.getFileSize(messageContent.getSize()));
    }

    /**
     * 设置默认状态视图
     */
    protected void setDefaultViews(){
        // Hides every progress and status view and resets the click target to opening the file,
        // undoing whatever a previous message left on this reused holder.
        transmittedSizeView.setVisibility(View.GONE);
        fileStatusView.setVisibility(View.INVISIBLE);
        progressMaskView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        contentView.setOnClickListener(openFileListener);
    }
    /**
     * 设置失败状态视图
     */
    protected void setFailViews(){
        // Only shows the failure icon; the progress views are left as they are.
        fileStatusView.setVisibility(View.VISIBLE);
        fileStatusView.setImageResource(R.drawable.chat_msg_disk_failed_ic);
    }

    protected View.OnClickListener downloadFileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Copied into finals so the background thread keeps working on this message even if
            // the holder is rebound meanwhile.
            final FileMessageContent messageContent = FileMessageViewHolder.this.messageContent;
            final File file = messageContent.getFile();

            // If a downloader is already registered for the same local path, the click attaches to
            // its progress stream instead of starting another download.
            FileDownloader fileDownloader = FileDownloader.downloadManager.get(FileStorageClient.getInstance().getDownloadKey(file.getAbsolutePath()));
            if(fileDownloader == null){
                // Shows 0 of the file size at once so the bar appears before the first progress
                // event.
                ProgressInfo progressInfo = new ProgressInfo(0, messageContent.getSize());
                setProgress(progressInfo, true);
                // Created on the main thread before the worker starts, which replaces and disposes
                // any earlier observer.
                final DisposableObserver<ProgressInfo> downloadSubscriber = createProgressSubscriber(true);
                new Thread(){
                    @Override
                    public void run() {
                        try {

                            FileStorageClient.getInstance().getFile(messageContent.getDownloadUrl(), file.getAbsolutePath(), 0, 0, downloadSubscriber);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The failure is only recorded on the content; refresh() in finally
                            // runs after both success and failure.
                            messageContent.setFileStatus(FileMessageContent.FileStatus.FAIL);
                        }
                        finally {
                            refresh();
                        }
                    }
                }.start();
            }
            else{
                fileDownloader.getDownloadSubject().subscribe(createProgressSubscriber(true));
            }
        }
    };

    protected View.OnClickListener openFileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With an empty download URL, the click returns silently if a local send file exists;
            // if there is none, a toast reports the empty id.
            if(TextUtils.isEmpty(messageContent.getDownloadUrl())){
                if(messageContent.getSendFile() != null) return;

                BaseApplication.Instance.postToast("fileId is empty!", Toast.LENGTH_SHORT);
            }
            else {
                fileUnityUtil.openDetail();
            }
        }
    };

    /**
     * Disposes any previous observer first, so retries and rebinds do not leave two observers from
     * this method updating the same views.
     */
    protected DisposableObserver<ProgressInfo> createProgressSubscriber(final boolean isDownload){
        if(progressSubscriber != null) {
            progressSubscriber.dispose();
            progressSubscriber = null;
        }
        progressSubscriber = new DisposableObserver<ProgressInfo>() {
            @Override
            public void onComplete() {
                refresh();
            }

            @Override
            public void onError(Throwable e) {
                // Reads the content from msgEntity at error time, which is the message bound then,
                // marks it FAIL and refreshes.
                FileMessageContent messageContent = (FileMessageContent) msgEntity.getMessageContent();
                messageContent.setFileStatus(FileMessageContent.FileStatus.FAIL);
                refresh();
            }

            @Override
            public void onNext(ProgressInfo progressInfo) {
                setProgress(progressInfo, isDownload);
            }
        };
        return progressSubscriber;
    }

    @Override
    protected List<String> getContextMenuItemList() {
        List<String> result = super.getContextMenuItemList();
        // On top of the superclass list, adds Collect under the same flag and talk-type rule as
        // text messages, and always adds Reply.
        if(!ATCompileUtil.ATGlobal.IS_DISABLE_ACCOUNT_MESSAGE_DISSEMINATE || msgEntity.getTalkWithType() != BaseMessageModel.TALK_WITH_TYPE_ACCOUNT)
            result.add(getLongClickMenuCollection());
        result.add(getLongClickMenuReply());
        return result;
    }

    @Override
    protected void onContextMenuItemClick(String text) {
        if(text.equals(getLongClickMenuCollection())){
            UnityCollectionModel collectionModel = new UnityCollectionModel();
            collectionModel.setSourceType(msgEntity.getFromType());
            collectionModel.setSourceId(msgEntity.getFromId());
            collectionModel.setSourceName(msgEntity.getFromName());
            collectionModel.setSourceDisplayName(msgEntity.getSourceDisplayName());
            // Content type 6 is paired with the whole raw message content string, not just the
            // file name.
            collectionModel.setContentType(6);
            collectionModel.setContent(msgEntity.getContent());
            UamApiService.addUnityCollection(collectionModel);
        } else {
            super.onContextMenuItemClick(text);
        }
    }

    /**
     * These four overrides replace the generic read-status wording with file-specific received and
     * not-received text.
     */
    @Override
    protected String getReadedString() {
        return UITools.getString(R.string.received_file);
    }

    @Override
    protected String getUnreadedString() {
        return UITools.getString(R.string.not_received_file);
    }

    @Override
    protected String getAllReadedString() {
        return UITools.getString(R.string.all_received_file);
    }

    @Override
    protected String getUnreadedPersonCountString() {
        return UITools.getString(R.string.not_received_person_count);
    }
}

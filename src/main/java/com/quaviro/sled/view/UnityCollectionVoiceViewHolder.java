/*
 * Binds a saved voice item to a list row: it shows the clip length, one progress bar with download
 * percent as secondary progress and play percent as primary progress, and a play/pause icon. A tap
 * on the icon or the row does one of three things: it toggles the shared VoicePlayer, starts this
 * file from a saved position, or starts or joins a download when the file is not on disk. setModel
 * is the refresh point. It disposes the old download and play observers and then subscribes again
 * to match the file's state, and those observers call setModel again on completion or error. Play
 * position is kept in the model's extra data, so it survives rebinding.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.common.R;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.fragment.UnityCollectionFragment;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.collection.VoiceCollectionContent;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.VoicePlayer;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.observers.DisposableObserver;

import java.io.File;

public class UnityCollectionVoiceViewHolder extends RecyclerView.ViewHolder implements UnityCollectionFragment.IUnityCollectionViewHolder {
    protected Context context;
    protected ImageView voicePlayView;
    protected ProgressBar voiceProgressBar;
    protected TextView playTimeView;
    protected TextView voiceTimeView;
    protected UnityCollectionViewHolderHeader header;

    public UnityCollectionVoiceViewHolder(Context context) {
        // Inflating with a null parent means the layout root's layout_ attributes are not applied
        // to itemView.
        this(LayoutInflater.from(context).inflate(R.layout.unity_collection_voice_view_holder, null));
    }

    public UnityCollectionVoiceViewHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        // initialize runs inside the constructor, before any model exists; the click handlers read
        // model and collectionContent only when fired, so setModel must be called before the row
        // can be tapped.
        initialize();
    }

    protected void initialize() {
        voicePlayView = itemView.findViewById(R.id.voice_play_view);
        voiceProgressBar = itemView.findViewById(R.id.voice_progress_bar);
        playTimeView = itemView.findViewById(R.id.play_time_view);
        voiceTimeView = itemView.findViewById(R.id.voice_time_view);
        header = new UnityCollectionViewHolderHeader(itemView);

        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The popup has a single entry, and the click handler matches the chosen text
                // against the same localized string to decide what to do.
                final String[] items = {UITools.getLocaleTextResource(R.string.delete)};
                new CommonPopupWindow(CMBaseApplication.Instance).showPopupWindow(v, null, items, new CommonPopupWindow.PopupWindowItemClickListener() {
                    @Override
                    public void itemClick(int position) {
                        String itemName = items[position];
                        if (itemName.equals(UITools.getLocaleTextResource(R.string.delete))) {
                            // With no delete listener set, the menu still shows but choosing
                            // delete does nothing.
                            if (onDeleteMenuClickListener != null) {
                                onDeleteMenuClickListener.invoke();
                            }
                        }
                    }
                });
                // Returning true consumes the long press, so the row's click handler is not also
                // triggered.
                return true;
            }
        });

        voicePlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Depends on setModel having run; collectionContent is null before that.
                final File file = collectionContent.getFile();
                if(file.exists()) {
                    VoicePlayer voicePlayer = VoicePlayer.getInstance();
                    // If the shared player already holds this file, the tap toggles pause and
                    // resume; otherwise the file is loaded and played from the position saved in
                    // extra data, or with null when none has been recorded.
                    if (voicePlayer.isLoadedVoice(file.getAbsolutePath())) {
                        if (voicePlayer.isPlaying()) {
                            voicePlayer.pause();
                        } else {
                            voicePlayer.play();
                        }
                    } else {
                        VoicePlayer.ProgressInfo progressInfo = (VoicePlayer.ProgressInfo) model.getExtraData();
                        voicePlayer.play(file.getAbsolutePath(), progressInfo == null ? null : progressInfo.position);
                    }
                    // Rebinding updates the play/pause icon and, now that this file is loaded,
                    // subscribes the row to player progress.
                    setModel(model);
                } else {
                    // A download entry keyed by this local path means a download for the file is
                    // already running, so the row joins it instead of starting a second one.
                    FileDownloader fileDownloader = FileDownloader.downloadManager.get(FileStorageClient.getInstance().getDownloadKey(file.getAbsolutePath()));
                    if(fileDownloader == null) {
                        setDownloadProgress(0);
                        final DisposableObserver<ProgressInfo> subscriber = createDownloadProgressSubscriber();
                        // getFile runs on a new thread, and progress reaches the row through the
                        // subscriber made just above.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    FileStorageClient.getInstance().getFile(collectionContent.getDownloadUrl(), file.getAbsolutePath(), 0, 0, subscriber);
                                } catch (Exception e) {
                                    // Exceptions thrown by getFile are only logged here.
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        }.start();
                    } else {
                        fileDownloader.getDownloadSubject().subscribe(createDownloadProgressSubscriber());
                    }
                }
            }
        });

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the row behaves exactly like a tap on the play icon.
                voicePlayView.performClick();
            }
        });
    }

    protected UnityCollectionModel model;
    protected VoiceCollectionContent collectionContent;
    @Override
    public void setModel(UnityCollectionModel model) {
        this.model = model;
        // The cast assumes the model's content is a VoiceCollectionContent; any other content type
        // throws ClassCastException.
        this.collectionContent = (VoiceCollectionContent) model.getCollectionContent();
        header.setModel(model);
        // The length is passed to formatDisplayTime as seconds, the same unit setPlayProgress
        // uses.
        int timeSecond = collectionContent.getTimeLong();
        voiceTimeView.setText(DateUtil.formatDisplayTime(timeSecond));
        File file = collectionContent.getFile();
        // Reset first, because a recycled holder may still show the previous item's bar; the
        // file-exists branch below raises it to 100.
        setDownloadProgress(0);
        VoicePlayer.ProgressInfo playProgress = (VoicePlayer.ProgressInfo) model.getExtraData();
        setPlayProgress(playProgress);

        // Disposing the old observers stops a recycled holder from receiving progress for the item
        // it showed before.
        if(downloadProgressSubscriber != null && !downloadProgressSubscriber.isDisposed()) {
            downloadProgressSubscriber.dispose();
            downloadProgressSubscriber = null;
        }
        if(playProgressSubscriber != null && !playProgressSubscriber.isDisposed()) {
            playProgressSubscriber.dispose();
            playProgressSubscriber = null;
        }

        if(file.exists()) {
            setDownloadProgress(100);
            VoicePlayer voicePlayer = VoicePlayer.getInstance();
            if(voicePlayer.isLoadedVoice(file.getAbsolutePath())) {
                if(voicePlayer.isPlaying()){
                    voicePlayView.setImageResource(R.drawable.ic_item_pause);
                } else {
                    voicePlayView.setImageResource(R.drawable.ic_item_play);
                }
                // Only the row whose file is loaded in the player follows play progress, so other
                // rows keep showing their saved position.
                voicePlayer.getProgressSubject().subscribe(createPlayProgressSubscriber());
            } else {
                voicePlayView.setImageResource(R.drawable.ic_item_play);
            }
        } else {
            FileStorageClient.getInstance().getDownloadKey(file.getAbsolutePath());
            FileDownloader fileDownloader = FileDownloader.downloadManager.get(FileStorageClient.getInstance().getDownloadKey(file.getAbsolutePath()));
            // Rejoining a running download lets a rebound row keep showing its percent.
            if(fileDownloader != null){
                fileDownloader.getDownloadSubject().subscribe(createDownloadProgressSubscriber());
            }
        }
    }

    /**
     * Download percent goes in secondary progress so it can sit behind play progress on the same
     * bar; 100 marks a finished file.
     */
    protected void setDownloadProgress(int progress) {
        voiceProgressBar.setSecondaryProgress(progress);
    }

    protected void setPlayProgress(VoicePlayer.ProgressInfo info) {
        if(info == null) {
            voiceProgressBar.setProgress(0);
            playTimeView.setText(DateUtil.formatDisplayTime(0));
        } else {
            if(info.duration > 0) {
                // Both values are rounded up to whole seconds before dividing; e.g. position 4500
                // ms and duration 10000 ms give 5 and 10 s, which is 50 percent. Because duration
                // is above 0, it rounds up to at least 1, so the division cannot be by zero.
                int position = (int)Math.ceil((1.0 * info.position) / 1000);
                int duration = (int)Math.ceil((1.0 * info.duration) / 1000);
                // Integer division drops any remainder: 3 s of 7 s gives 42.
                int precent = position * 100 / duration;
                voiceProgressBar.setProgress(precent);
                playTimeView.setText(DateUtil.formatDisplayTime(position));
            } else {
                voiceProgressBar.setProgress(0);
                playTimeView.setText(DateUtil.formatDisplayTime(0));
            }
        }
    }

    protected DisposableObserver<ProgressInfo> downloadProgressSubscriber;
    protected DisposableObserver<VoicePlayer.ProgressInfo> playProgressSubscriber;

    protected DisposableObserver<ProgressInfo> createDownloadProgressSubscriber() {
        // Each holder keeps at most one live download observer; creating a new one disposes the
        // previous one.
        if(downloadProgressSubscriber != null && !downloadProgressSubscriber.isDisposed()) {
            downloadProgressSubscriber.dispose();
            downloadProgressSubscriber = null;
        }
        downloadProgressSubscriber = new DisposableObserver<ProgressInfo>() {
            @Override
            public void onComplete() {
                // Rebinding after the download ends reads the file state again; after success the
                // file exists, so the bar shows 100 and the play icon appears.
                setModel(model);
            }

            @Override
            public void onError(Throwable e) {
                setModel(model);
            }

            @Override
            public void onNext(ProgressInfo progressInfo) {
                setDownloadProgress(progressInfo.getPercent());
            }
        };

        return downloadProgressSubscriber;
    }

    protected DisposableObserver<VoicePlayer.ProgressInfo> createPlayProgressSubscriber() {
        if(playProgressSubscriber != null && !playProgressSubscriber.isDisposed()) {
            playProgressSubscriber.dispose();
            playProgressSubscriber = null;
        }
        playProgressSubscriber = new DisposableObserver<VoicePlayer.ProgressInfo>() {
            @Override
            public void onComplete() {
                setModel(model);
            }

            @Override
            public void onError(Throwable e) {
                setModel(model);
            }

            @Override
            public void onNext(VoicePlayer.ProgressInfo progressInfo) {
                // Saving progress in the model lets setModel restore the bar on rebind and lets a
                // later tap resume from this position.
                model.setExtraData(progressInfo);
                setPlayProgress(progressInfo);
            }
        };

        return playProgressSubscriber;
    }

    @Override
    public UnityCollectionModel getModel() {
        return model;
    }

    protected Method.Action onDeleteMenuClickListener;
    @Override
    public void setOnDeleteMenuClickListener(Method.Action action) {
        this.onDeleteMenuClickListener = action;
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        // Row-level click and long-click listeners are attached to itemView itself.
        itemView.setOnClickListener(onClickListener);
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        itemView.setOnLongClickListener(onLongClickListener);
    }
}

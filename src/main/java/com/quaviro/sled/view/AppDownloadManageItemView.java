/*
 * Shows one entry of the download management list and lets the user pause, resume, retry or open
 * it. setModel binds a DownloadContext, picks a hint or speed display from its state and, while
 * the download is still active, subscribes a fresh observer to the downloader's progress subject.
 * That observer moves its work onto the activity's UI thread and redraws the item through setModel
 * on error or completion. A zero-speed runnable on the shared BaseApplication.uiHandler is
 * re-armed by each speed update and removed on every rebind. A tap on the item goes to
 * optionViewClick, which changes the download and then calls setModel again.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.app.DownloadContext;
import com.quaviro.sled.app.DownloadManager;
import com.quaviro.sled.appmarket.R;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.util.UriUtil;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;

public class AppDownloadManageItemView extends FrameLayout {
    protected ImageView iconView;
    protected TextView nameView;
    protected TextView speedView;
    protected View sizeLayout;
    protected TextView downloadSizeView;
    protected TextView sizeView;
    protected TextView hintView;
    protected TextView optionView;

    /**
     * Only the Activity constructor sets this; with the AttributeSet constructors it stays null,
     * and every progress callback then returns without touching the UI.
     */
    protected Activity activity;
    protected DownloadContext downloadContext;
    protected Observer<ProgressInfo> downloadProgressObserver;
    /**
     * Handle captured in onSubscribe, disposed by releaseDownloadProgressSubscriber before a new
     * observer is made or the item is rebound.
     */
    protected io.reactivex.disposables.Disposable downloadProgressDisposable;

    public AppDownloadManageItemView(@NonNull Activity context) {
        super(context);
        activity = context;
        initialize();
    }

    public AppDownloadManageItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AppDownloadManageItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    protected void initialize(){

        inflate(getContext(), R.layout.app_download_manage_item_view, this);

        iconView = (ImageView)findViewById(R.id.icon_view);
        nameView = (TextView)findViewById(R.id.name_view);
        speedView = (TextView)findViewById(R.id.speed_view);
        sizeLayout = findViewById(R.id.size_layout);
        downloadSizeView = (TextView)findViewById(R.id.download_size_view);
        sizeView = (TextView)findViewById(R.id.size_view);
        hintView = (TextView)findViewById(R.id.hint_view);
        optionView = (TextView)findViewById(R.id.option_view);

        // The whole item is clickable, not just optionView; any tap on it runs optionViewClick.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                optionViewClick();
            }
        });
    }

    public void setModel(DownloadContext downloadContext)
    {
        // A recycled item may still be subscribed to an earlier download and have a zero-speed
        // update pending; both are dropped before the new context is stored, so old events cannot
        // redraw this entry.
        releaseDownloadProgressSubscriber();
        BaseApplication.uiHandler.removeCallbacks(zeroSpeedRunnable);
        this.downloadContext = downloadContext;

        AppModel appModel = downloadContext.appModel;
        final FileDownloader fileDownloader = downloadContext.fileDownloader;

        // Reset to the placeholder first so a recycled item does not show the previous app's icon
        // while the new one loads.
        iconView.setImageResource(R.drawable.app_default_image);
        BGImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(appModel.getIcon()), iconView);
        nameView.setText(appModel.getName());
        sizeView.setText(FileUtil.getFileSize(appModel.getSize()));
        optionView.setVisibility(VISIBLE);

        // Failed, finished and paused entries show a fixed hint (error text, download finished,
        // paused) and get no progress subscription; a finished entry also hides its option button.
        if (downloadContext.getState() == DownloadContext.State.FAIL) {
            setError(downloadContext.errorMsg);
        } else if(downloadContext.getState() == DownloadContext.State.SUCCESS) {
            setHint("下载完毕");
            optionView.setVisibility(INVISIBLE);
        } else if(downloadContext.getState() == DownloadContext.State.CANCEL) {
            setHint("已暂停");
        } else {
            // The remaining states are still active: DOWNLOADING shows the waiting hint, any other
            // state shows the downloader's current speed, and both then subscribe to progress.
            if(downloadContext.getState() == DownloadContext.State.DOWNLOADING)
                setHint("等待中");
            else
                setSpeedView(fileDownloader.getSpeed());
            // createDownloadProgressSubscriber disposes any recorded earlier subscription first,
            // so repeated binds leave only the newest observer attached.
            fileDownloader.getDownloadSubject().subscribe(createDownloadProgressSubscriber());
        }

        // Set last, so the label follows fileDownloader.isDownloading(): pause while transferring,
        // continue download otherwise.
        optionView.setText(fileDownloader.isDownloading() ? "暂停" : "继续下载");
    }

    protected void optionViewClick()
    {
        // A finished download hands the saved file to whatever handles the package-archive MIME
        // type; the read-URI grant lets that app read the URI built by UriUtil.fromFile.
        if(downloadContext.getState() == DownloadContext.State.SUCCESS) {
            //运行
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(UriUtil.fromFile(new File(downloadContext.savePath)), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            BaseActivity.currentActivity.startActivity(intent);
        } else {
            FileDownloader fileDownloader = downloadContext.fileDownloader;
            // A running download is cancelled, its context is marked CANCEL and the rebind lands
            // in the paused branch, which drops the progress subscription.
            if (fileDownloader.isDownloading()) {
                fileDownloader.cancel();
                optionView.setText("继续下载");
                downloadContext.setState(DownloadContext.State.CANCEL);
                setModel(downloadContext);
            } else {
                // A failed download is restarted through DownloadManager.downloadApp with the same
                // listener; otherwise the existing downloader resumes.
                if(downloadContext.getState() == DownloadContext.State.SUCCESS || downloadContext.getState() == DownloadContext.State.FAIL)
                    DownloadManager.downloadApp(BaseActivity.currentActivity, downloadContext.appModel, downloadContext.downloadListener);
                else
                    fileDownloader.download();

                optionView.setText("暂停");
                setModel(downloadContext);
            }
        }
    }

    /**
     * Shows zero speed once no update has come for 3 s; because setSpeedView re-posts it, it then
     * repeats every 3 s until a rebind, error or completion removes it.
     */
    protected Runnable zeroSpeedRunnable = new Runnable() {
        @Override
        public void run() {
            setSpeedView(0);
        }
    };

    /**
     * Fields are cleared only when a live subscription is disposed; an already disposed handle
     * stays until the next onSubscribe overwrites it.
     */
    protected void releaseDownloadProgressSubscriber(){
        if(downloadProgressDisposable != null && !downloadProgressDisposable.isDisposed()) {
            downloadProgressDisposable.dispose();
            downloadProgressDisposable = null;
            downloadProgressObserver = null;
        }
    }

    protected Observer<ProgressInfo> createDownloadProgressSubscriber()
    {
        releaseDownloadProgressSubscriber();
        downloadProgressObserver = new Observer<ProgressInfo>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                // kept so that releaseDownloadProgressSubscriber can dispose this subscription
                downloadProgressDisposable = d;
            }

            @Override
            public void onNext(final ProgressInfo progressInfo) {
                // Progress can arrive after the host activity is finishing or destroyed; such
                // events are dropped instead of touching its views.
                if(activity == null || activity.isDestroyed() || activity.isFinishing())
                    return;

                // View changes are posted to the activity's UI thread, since the subject may emit
                // from the download thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sizeLayout.setVisibility(VISIBLE);
                        downloadSizeView.setText(FileUtil.getFileSize(progressInfo.transferred));
                        // Each progress event re-arms the zero-speed countdown through
                        // setSpeedView.
                        setSpeedView(downloadContext.fileDownloader.getSpeed());
                    }
                });
            }

            @Override
            public void onError(final Throwable e) {
                if(activity == null || activity.isDestroyed() || activity.isFinishing())
                    return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The pending zero-speed update is removed before redrawing, since the
                        // failed entry no longer shows speed.
                        BaseApplication.uiHandler.removeCallbacks(zeroSpeedRunnable);
                        // The error is recorded on the context first, so the following setModel
                        // redraws the item from it.
                        downloadContext.setError(e);
                        setModel(downloadContext);
                    }
                });
            }

            @Override
            public void onComplete() {
                if(activity == null || activity.isDestroyed() || activity.isFinishing())
                    return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseApplication.uiHandler.removeCallbacks(zeroSpeedRunnable);
                        // Marking SUCCESS before setModel makes the rebind show the finished hint,
                        // hide the option button and skip resubscribing.
                        downloadContext.setState(DownloadContext.State.SUCCESS);
                        setModel(downloadContext);
                    }
                });
            }
        };

        return downloadProgressObserver;
    }

    protected void setSpeedView(long speed)
    {
        sizeLayout.setVisibility(VISIBLE);
        speedView.setVisibility(VISIBLE);
        speedView.setText(FileUtil.getFileSize(speed) + "/s");
        hintView.setVisibility(INVISIBLE);
        // Each call restarts the 3000 ms countdown, so updates arriving more often than every 3 s
        // keep zeroSpeedRunnable from firing.
        Handler uiHandler = BaseApplication.uiHandler;
        uiHandler.removeCallbacks(zeroSpeedRunnable);
        uiHandler.postDelayed(zeroSpeedRunnable, 3000);
    }

    protected void setError(String text)
    {
        sizeLayout.setVisibility(INVISIBLE);
        speedView.setVisibility(INVISIBLE);
        hintView.setVisibility(VISIBLE);
        // Opaque red text marks failures; setHint uses opaque grey for neutral states.
        hintView.setTextColor(0xffFF0700);
        hintView.setText(text);
        optionView.setText("重新下载");
    }

    protected void setHint(String text)
    {
        sizeLayout.setVisibility(INVISIBLE);
        speedView.setVisibility(INVISIBLE);
        hintView.setVisibility(VISIBLE);
        hintView.setTextColor(0xff808080);
        hintView.setText(text);
    }
}

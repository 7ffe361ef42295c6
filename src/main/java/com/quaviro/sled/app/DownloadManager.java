/*
 * Runs app downloads and installs, reporting them through local broadcasts on DOWNLOAD_BROADCAST,
 * optional listeners and a shared notification. downloadApp picks the path by framework type:
 * types 1 and 7 go through download(), which wraps a FileDownloader, throttles its progress and
 * then opens the system installer; type 2 hands the work to BTInstallTask. Active tasks sit in
 * downloadContextList, and download() also records each in a per-URL history used to count
 * failures. A single-permit semaphore serialises FileDownloader transfers, and a registered
 * receiver cancels and restarts a task on request.
 */
package com.quaviro.sled.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.Toast;

import bingo.touch.link.BTInstallTask;
import bingo.touch.link.CallbackObject;
import bingo.touch.link.TaskListener;
import bingo.touch.link.TaskObject;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.appmarket.R;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.IAppApi;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UriUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DownloadManager {
    /**
     * Listener variant that also hears about the installer; downloadApp calls onInstalled once the
     * installed versionCode matches the downloaded package.
     */
    public static interface DownloadAndInstallListener extends IAppApi.DownloadListener {
        void onInstalled();
        void onCancelInstall();
    }

    public static final String DOWNLOAD_BROADCAST = AppGlobal.packageName + ".DOWNLOAD_BROADCAST";
    public static final String APP_CHANGED_BROADCAST = AppGlobal.packageName + ".APP_CHANGE_BROADCAST";

    /**
     * Values of the "type" extra on DOWNLOAD_BROADCAST; every broadcast sent here also carries a
     * "url" extra.
     */
    public final static int DOWNLOAD_START = 0;
    public final static int DOWNLOAD_PROGRESS = 1;
    public final static int DOWNLOAD_COMPLETE = 2;

    /**
     * Latest context per URL from download(), kept after the task ends so refreshNotification can
     * count failures; addDownloadContext replaces any earlier entry with the same URL.
     */
    protected List<DownloadContext> downloadContextHistoryList;
    /**
     * Tasks currently running; entries leave on completion, error or cancel(), and a URL listed
     * here is refused by download() and the type 2 path.
     */
    protected List<DownloadContext> downloadContextList;
    /**
     * One permit: each FileDownloader blocks the thread calling downloadStart until the previous
     * one reaches downloadEnd, so transfers run one at a time while later ones wait.
     */
    protected Semaphore downloadCountSemaphore = new Semaphore(1);

    public static DownloadManager instance;

    /**
     * Created lazily on first call; creation registers retryDownloadReceiver with the application
     * context.
     */
    public static DownloadManager getInstance() {
        if(instance == null) {
            instance = new DownloadManager();
        }

        return instance;
    }

    private DownloadManager() {
        this.downloadContextHistoryList = new ArrayList<>();
        this.downloadContextList = new ArrayList<>();

        IntentFilter intentFilter = new IntentFilter(CommonStatic.ACTION_CANCEL_DOWNLOAD_AND_RETRY);
        BaseApplication.Instance.registerReceiver(retryDownloadReceiver, intentFilter);
    }

    /**
     * Unregisters the retry receiver; instance is left set, so getInstance keeps returning this
     * object.
     */
    public void destory()
    {
        BaseApplication.Instance.unregisterReceiver(retryDownloadReceiver);
    }

    public List<DownloadContext> getDownloadContextHistoryList() {
        return downloadContextHistoryList;
    }

    /**
     * 判断是否有这个下载对象
     *
     * @param url
     * @return
     */
    public boolean hasDownloadContext(String url) {
        return getDownloadContext(url) != null;
    }

    /**
     * 获取下载对象
     *
     * @param url
     * @return
     */
    public synchronized DownloadContext getDownloadContext(String url) {
        // Searches active tasks only, not history; a null url never matches.
        for (DownloadContext tmpContext : downloadContextList) {
            if (url != null && url.equals(tmpContext.url)) {
                return tmpContext;
            }
        }

        return null;
    }

    /**
     * The context goes into the active list and is also appended to history after any earlier
     * entry for the same URL is removed through the iterator, leaving at most one history entry
     * per URL.
     */
    protected synchronized void addDownloadContext(DownloadContext downloadContext) {
        this.downloadContextList.add(downloadContext);

        // remove history
        for (Iterator<DownloadContext> iterator = downloadContextHistoryList.iterator(); iterator.hasNext(); ) {
            DownloadContext tmp = iterator.next();

            if (tmp.url.equals(downloadContext.url)) {
                iterator.remove();
            }
        }

        downloadContextHistoryList.add(downloadContext);
    }

    /**
     * Only the active list changes; the history entry stays so its final state can still be
     * counted.
     */
    protected synchronized void removeDownloadContext(DownloadContext downloadContext) {
        this.downloadContextList.remove(downloadContext);
    }

    /**
     * Re-posted every 3 s while tasks run, so the aggregate speed in the notification keeps
     * refreshing even when no progress event arrives.
     */
    protected Runnable zeroSpeedRunnable = new Runnable() {
        @Override
        public void run() {
            refreshNotification();
        }
    };

    protected synchronized void refreshNotification() {
        Handler uiHandler = BaseApplication.uiHandler;
        // Dropping any pending run first keeps at most one refresh queued.
        uiHandler.removeCallbacks(zeroSpeedRunnable);
        // With nothing active, shows a final summary; FAIL contexts whose cancel flag is set are
        // left out, so a cancelled download that then errored is not counted, and two real
        // failures give "2个应用下载失败".
        if (downloadContextList.isEmpty()) {
            int failCount = 0;
            for (DownloadContext downloadContext : downloadContextHistoryList) {
                if (downloadContext.getState() == DownloadContext.State.FAIL && !downloadContext.cancel) {
                    failCount++;
                }
            }
            if (failCount == 0) {
                DownloadAppTaskNotification.getInstance(BaseApplication.Instance).refresh("下载完毕", "已结束");
            } else {
                DownloadAppTaskNotification.getInstance(BaseApplication.Instance).refresh(String.format("%s个应用下载失败", failCount), "已结束");
            }
        } else {
            // Schedules the next refresh, then sums the speeds of all active downloaders, skipping
            // tasks that have no fileDownloader.
            uiHandler.postDelayed(zeroSpeedRunnable, 3000);
            long speech = 0;

            for (DownloadContext downloadContext : downloadContextList) {
                FileDownloader fileDownloader = downloadContext.fileDownloader;
                // 离线包安装任务没有 fileDownloader
                if (fileDownloader != null) {
                    speech += fileDownloader.getSpeed();
                }
            }
            DownloadAppTaskNotification.getInstance(BaseApplication.Instance).refresh(downloadContextList.size(), speech);
        }
    }

    /**
     * Starts a FileDownloader for the context unless its URL is already active, in which case a
     * toast is shown and nothing else happens. The context is registered before the start
     * broadcast and listener call, so receivers that query getDownloadContext already find it.
     */
    public void download(final DownloadContext downloadContext, final IAppApi.DownloadListener downloadListener) {
        if (hasDownloadContext(downloadContext.url)) {
            Toast.makeText(CMBaseApplication.Instance, UITools.getLocaleTextResource(R.string.file_have_add_task), Toast.LENGTH_LONG).show();
            return;
        }
        // Any old file at savePath is deleted, and a sibling path with ".tmp" appended is passed
        // as the temporary file.
        File saveFile = new File(downloadContext.savePath);
        File parentFile = saveFile.getParentFile();
        if (!parentFile.exists()) {
            // mkdir creates only the final directory level.
            parentFile.mkdir();
        }
        if (saveFile.exists()) {
            saveFile.delete();
        }

        File tmpFile = new File(saveFile.getAbsolutePath() + ".tmp");

        // The subclass adds 30 s read and write timeouts, requests downloadContext.url, and wraps
        // the transfer's start and end with the shared semaphore.
        FileDownloader downloader = new FileDownloader(saveFile.getAbsolutePath(), saveFile, tmpFile) {
            @Override
            protected OkHttpClient.Builder createHttpClientBuilder() throws Exception {
                return CMOkHttpClientFactory.getInstance().createOkHttpClientBuilder()
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS);
            }

            @Override
            protected Request.Builder createRequestBuilder() throws Exception {
                return new Request.Builder().url(downloadContext.url);
            }

            @Override
            protected void downloadStart() {
                // Waits for the single permit before the transfer begins, so DOWNLOADING_START
                // marks a task that has acquired it.
                downloadCountSemaphore.acquireUninterruptibly();
                downloadContext.setState(DownloadContext.State.DOWNLOADING_START);
                super.downloadStart();
            }

            @Override
            protected void downloadEnd() {
                super.downloadEnd();
                // Releasing after super.downloadEnd lets the next waiting download proceed.
                downloadCountSemaphore.release();
            }

            @Override
            public void setDownloading(boolean downloading) {
                super.setDownloading(downloading);
                // Only a change to true updates state; false leaves the current state as it is.
                if(downloading) {
                    downloadContext.setState(DownloadContext.State.DOWNLOADING);
                }
            }
        };
        // Assigned before addDownloadContext so cancel() on this URL can stop the downloader as
        // soon as the context is visible.
        downloadContext.fileDownloader = downloader;
        addDownloadContext(downloadContext);

        Intent intent = new Intent(DOWNLOAD_BROADCAST);
        intent.putExtra("type", DOWNLOAD_START);
        intent.putExtra("url", downloadContext.url);
        CMBaseApplication.Instance.sendLocalBroadcast(intent);

        if (downloadListener != null) {
            downloadListener.downloadStart();
        }

        refreshNotification();
        // Separate broadcast that asks download management lists to reload.
        Intent refreshAppDownloadManageListIntent = new Intent("com.quaviro.action.CHANGE_DOWNLOAD_MANAGE_LIST_ACTION");
        BaseApplication.Instance.sendLocalBroadcast(refreshAppDownloadManageListIntent);

        // Passes the latest item of each 500 ms window, so a steady fast stream still shows
        // regular updates.
        downloader.download()
                .throttleLast(500, TimeUnit.MILLISECONDS)
                .doOnTerminate(new Action() {
                    @Override
                    public void run() throws Exception {
                    }
                })
                .subscribe(new Observer<ProgressInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ProgressInfo progressInfo) {
                        // The cancel flag is checked on each throttled item; a cancelled context
                        // stops its downloader and sends no more progress.
                        if (downloadContext.cancel) {
                            downloader.cancel();
                            return;
                        }

                        // At most one item per 500 ms reaches here, so broadcasts and notification
                        // refreshes follow that rate.
                        int progress = progressInfo.getPercent();

                        Intent intent = new Intent(DOWNLOAD_BROADCAST);
                        intent.putExtra("type", DOWNLOAD_PROGRESS);
                        intent.putExtra("url", downloadContext.url);
                        intent.putExtra("progress", progress);
                        CMBaseApplication.Instance.sendLocalBroadcast(intent);

                        if (downloadListener != null) {
                            downloadListener.downloadUpdate(progress);
                        }
                        refreshNotification();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // setError records FAIL even for a cancelled task; the isCancel extra and
                        // listener argument tell the two apart.
                        downloadContext.setError(e);

                        // Removed before broadcasting so receivers that check hasDownloadContext
                        // see the task as finished and can start it again.
                        removeDownloadContext(downloadContext);

                        String errorMsg = downloadContext.errorMsg;

                        Intent intent = new Intent(DOWNLOAD_BROADCAST);
                        intent.putExtra("type", DOWNLOAD_COMPLETE);
                        intent.putExtra("url", downloadContext.url);
                        intent.putExtra("isSuccess", false);
                        intent.putExtra("isCancel", downloadContext.cancel);
                        intent.putExtra("msg", errorMsg);
                        CMBaseApplication.Instance.sendLocalBroadcast(intent);

                        if (downloadListener != null) {
                            downloadListener.downloadComplete(false, downloadContext.cancel, errorMsg);
                        }

                        refreshNotification();
                    }

                    @Override
                    public void onComplete() {
                        // Removed before the success broadcast for the same reason as in onError;
                        // the history entry keeps SUCCESS for the failure count.
                        downloadContext.setState(DownloadContext.State.SUCCESS);

                        removeDownloadContext(downloadContext);

                        Intent intent = new Intent(DOWNLOAD_BROADCAST);
                        intent.putExtra("type", DOWNLOAD_COMPLETE);
                        intent.putExtra("url", downloadContext.url);
                        intent.putExtra("isSuccess", true);
                        intent.putExtra("isCancel", downloadContext.cancel);
                        CMBaseApplication.Instance.sendLocalBroadcast(intent);

                        if (downloadListener != null) {
                            downloadListener.downloadComplete(true, downloadContext.cancel, null);
                        }

                        refreshNotification();
                    }
                });
    }

    /**
     * Marks the first active context with this URL as cancelled, stops its downloader if there is
     * one, removes it from the active list and cancels its notification; the history entry stays.
     * An unknown URL does nothing.
     */
    public synchronized void cancel(String url) {
        DownloadContext cancelContext = null;
        for (DownloadContext tmpContext : downloadContextList) {
            if (tmpContext.url.equals(url)) {
                tmpContext.cancel();
                cancelContext = tmpContext;
                break;
            }
        }

        if (cancelContext != null) {
            removeDownloadContext(cancelContext);

            if (cancelContext.getNotification() != null)
                cancelContext.getNotification().cancel();
        }
    }

    public static void downloadApp(BaseActivity activity, AppModel appModel) {
        downloadApp(activity, appModel, null);
    }

    /**
     * The path is chosen by appModel.getAppFrameworkType(); any type other than 1, 2 or 7 does
     * nothing.
     */
    public static void downloadApp(final BaseActivity activity, final AppModel appModel, final IAppApi.DownloadListener downloadListener) {
        switch (appModel.getAppFrameworkType()) {
            case 1:
            case 7: {
                PackageInfo packageInfo = PackageUtil.getPackageInfo(activity, appModel.getCorrelateAppCode());
                // Downloads unless the package is installed and its versionName matches
                // appModel.getVersionCode() under StringUtil.isEqualsNoCaseEmptyOrNull; a match
                // reports success without downloading.
                if (packageInfo == null || !StringUtil.isEqualsNoCaseEmptyOrNull(packageInfo.versionName, appModel.getVersionCode())) {
                    DownloadContext downloadContext = new DownloadContext();
                    downloadContext.url = HttpRequestClient.getFileUrl(appModel.getDownloadUrl());
                    downloadContext.size = (long) appModel.getSize();
                    // Saved under MARKET_APKS/ with the app code as file name and no extension.
                    downloadContext.savePath = AppGlobal.sdcardDir + "MARKET_APKS/" + appModel.getCode();
                    downloadContext.appModel = appModel;
                    downloadContext.downloadListener = downloadListener;
                    getInstance().download(downloadContext, new IAppApi.DownloadListener() {
                        // Used by downloadUpdate to add a 200 ms rate limit on top of the 500 ms
                        // throttle in download().
                        long lastTimeMillis;

                        @Override
                        public void downloadStart() {
                            // Its action and url extra match what retryDownloadReceiver reads.
                            Intent tryAgainIntent = new Intent().setAction(CommonStatic.ACTION_CANCEL_DOWNLOAD_AND_RETRY);
                            tryAgainIntent.putExtra("url", downloadContext.url);
                            PendingIntent.getBroadcast(activity, 0, tryAgainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            if (downloadListener != null) {
                                downloadListener.downloadStart();
                            }
                        }

                        @Override
                        public void downloadUpdate(int progress) {
                            long currentTimeMillis = System.currentTimeMillis();
                            // Drops an update within 200 ms of the last forwarded one unless it is
                            // 100; lastTimeMillis starts at 0, so 40 at t=0 passes, 45 at t=150 is
                            // dropped and 100 at t=180 passes.
                            if (currentTimeMillis - lastTimeMillis < 200 && progress != 100) {
                                return;
                            }
                            lastTimeMillis = currentTimeMillis;

                            if (downloadListener != null) {
                                downloadListener.downloadUpdate(progress);
                            }
                        }

                        @Override
                        public void downloadComplete(boolean isSuccess, boolean isCancel, String msg) {
                            if (isSuccess) {
                                // 读取安装包的版本号，安装结束后与本机已安装版本比对
                                int apkVersion = -1;
                                try {
                                    PackageManager packageManager = activity.getPackageManager();
                                    PackageInfo apkInfo = packageManager.getPackageArchiveInfo(downloadContext.savePath,
                                            PackageManager.GET_ACTIVITIES);
                                    // If the archive cannot be parsed, the exception is caught and
                                    // apkVersion stays -1, which later lets any installed version
                                    // count.
                                    apkVersion = apkInfo.versionCode;
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(UriUtil.fromFile(new File(downloadContext.savePath)),
                                        "application/vnd.android.package-archive");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                final int finalApkVersion = apkVersion;
                                // The installer's result code is not read; success is inferred
                                // afterwards from the versionCode that is now installed.
                                activity.startActivityForResult(intent, activity.new ActivityResultAction(
                                ) {
                                    @Override
                                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                                        int newNativeVersionCode = getAppVersionCode(activity, appModel.getCorrelateAppCode());
                                        // Package still not installed, so nothing is reported.
                                        if(newNativeVersionCode == -1) {
                                            return;
                                        }
                                        // -1 means the archive version was unknown, so any
                                        // installed version counts; otherwise they must be equal,
                                        // e.g. 12 downloaded but 11 installed reports nothing.
                                        if(finalApkVersion == -1 || newNativeVersionCode == finalApkVersion) {
                                            Intent changeIntent = new Intent(APP_CHANGED_BROADCAST);
                                            CMBaseApplication.Instance.sendLocalBroadcast(changeIntent);
                                            if(downloadListener instanceof DownloadAndInstallListener) {
                                                ((DownloadAndInstallListener) downloadListener).onInstalled();
                                            }
                                        }
                                    }
                                });
                            } else {
                                // Cancelled downloads show no toast, and returning here also skips
                                // the caller's listener below.
                                if (isCancel) {
                                    return;
                                }

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            // On success this runs right after the installer is launched, before
                            // it finishes; onInstalled comes later from the result action.
                            if (downloadListener != null) {
                                downloadListener.downloadComplete(isSuccess, isCancel, msg);
                            }
                        }
                    });
                } else {
                    // Already installed: broadcasts a successful completion keyed by
                    // appModel.getAppUrl() rather than the download URL, and the listener receives
                    // the message "already_installed".
                    Intent intent = new Intent(DOWNLOAD_BROADCAST);
                    intent.putExtra("type", DOWNLOAD_COMPLETE);
                    intent.putExtra("url", appModel.getAppUrl());
                    intent.putExtra("isSuccess", true);
                    intent.putExtra("isCancel", false);
                    intent.putExtra("msg", "");
                    CMBaseApplication.Instance.sendLocalBroadcast(intent);

                    if (downloadListener != null) {
                        downloadListener.downloadComplete(true, false, "already_installed");
                    }
                }
            }
            break;

            // Installs through BTInstallTask instead of FileDownloader; the context here only
            // tracks the URL, the cancel flag and the notification.
            case 2: {
                // 下载路径组装
                final String url = HttpRequestClient.getFileUrl(appModel.getDownloadUrl());
                DownloadContext dlContext = new DownloadContext();
                dlContext.url = HttpRequestClient.getFileUrl(appModel.getDownloadUrl());
                // Same duplicate check download() applies, since this path does not go through it.
                if (getInstance().hasDownloadContext(dlContext.url)) {
                    Toast.makeText(CMBaseApplication.Instance, UITools.getLocaleTextResource(R.string.file_have_add_task), Toast.LENGTH_LONG).show();
                    return;
                }
                // Added directly, bypassing addDownloadContext, so this context never
                // enters history and has no fileDownloader.
                synchronized (getInstance()) {
                    getInstance().downloadContextList.add(dlContext);
                }

                final TaskObject taskObject = new TaskObject();
                taskObject.setAppId(appModel.getCode());
                taskObject.setAppName(appModel.getName());
                taskObject.setAppVersion(appModel.getVersionName());
                taskObject.setAppVersionCode(appModel.getVersionCode());
                taskObject.setStartPage(appModel.getAppUrl());
                taskObject.setDownloadUrl(url);
                taskObject.setSize(appModel.getSize());
                // Starts uncancelled; onTaskProgress sets it to true once dlContext has been
                // cancelled.
                taskObject.setCancel(false);

                new BTInstallTask(activity, taskObject, new TaskListener() {
                    // Created in onTaskBegin; the progress and finish callbacks use it, so they
                    // depend on onTaskBegin running first.
                    DownloadAppNotification notification;
                    long lastTimeMillis;

                    @Override
                    public void onTaskProgress(Integer... values) {
                        // Cancellation reaches the task through taskObject at the next progress
                        // callback, and that update is not reported.
                        if (dlContext.cancel) {
                            taskObject.setCancel(true);
                            return;
                        }

                        long currentTimeMillis = System.currentTimeMillis();
                        // Same 200 ms limit as the type 1 and 7 path, with 100 always let through.
                        if (currentTimeMillis - lastTimeMillis < 200 && values[0] != 100) {
                            return;
                        }
                        lastTimeMillis = currentTimeMillis;

                        // At 100 the bar is filled and the text switches to the installing label,
                        // because installation follows the download.
                        if (values[0] == 100) {
                            try {
                                notification.getContentView().setProgressBar(R.id.progressbar_view, 100, 100, false);
                                notification.getContentView().setTextViewText(R.id.speed_view, UITools.getLocaleTextResource(R.string.being_installed));
                                notification.notifyTo();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            notification.setProgress(values[0]);
                        }

                        Intent intent = new Intent(DOWNLOAD_BROADCAST);
                        intent.putExtra("type", DOWNLOAD_PROGRESS);
                        intent.putExtra("url", taskObject.getDownloadUrl());
                        intent.putExtra("progress", values[0]);
                        CMBaseApplication.Instance.sendLocalBroadcast(intent);

                        if (downloadListener != null) {
                            downloadListener.downloadUpdate(values[0]);
                        }
                    }

                    @Override
                    public void onTaskFinish(CallbackObject obj) {
                        // A cancelled task sends only a cancelled-completion broadcast; the
                        // listener is not called, and cancel(url) has already removed the context.
                        if (dlContext.cancel) {
                            Intent intent = new Intent(DOWNLOAD_BROADCAST);
                            intent.putExtra("type", DOWNLOAD_COMPLETE);
                            intent.putExtra("url", taskObject.getDownloadUrl());
                            intent.putExtra("isSuccess", false);
                            intent.putExtra("isCancel", true);
                            CMBaseApplication.Instance.sendLocalBroadcast(intent);
                            return;
                        }

                        getInstance().removeDownloadContext(dlContext);

                        boolean isSuccess = false;
                        // A result other than "ok" is reported with isSuccess false and isCancel
                        // false.
                        boolean isCancel = false;

                        // Success needs a non-null result whose mode is "ok"; the notification
                        // text is set either way and then posted.
                        if (!(obj != null && "ok".equals(obj.getMode()))) {
                            notification.getContentView().setTextViewText(R.id.speed_view, UITools.getLocaleTextResource(R.string.install_fail));
                        } else {
                            isSuccess = true;
                            isCancel = false;

                            notification.getContentView().setTextViewText(R.id.speed_view, UITools.getLocaleTextResource(R.string.install_complete));
                        }
                        notification.notifyTo();

                        Intent intent = new Intent(DOWNLOAD_BROADCAST);
                        intent.putExtra("type", DOWNLOAD_COMPLETE);
                        intent.putExtra("url", taskObject.getDownloadUrl());
                        intent.putExtra("isSuccess", isSuccess);
                        intent.putExtra("isCancel", isCancel);
                        CMBaseApplication.Instance.sendLocalBroadcast(intent);

                        // Only a successful install announces an app change.
                        if(isSuccess) {
                            Intent changeIntent = new Intent(APP_CHANGED_BROADCAST);
                            CMBaseApplication.Instance.sendLocalBroadcast(changeIntent);
                        }

                        if (downloadListener != null) {
                            downloadListener.downloadComplete(isSuccess, isCancel, null);
                        }
                    }

                    @Override
                    public void onTaskBegin() {
                        Intent intent = new Intent(DOWNLOAD_BROADCAST);
                        intent.putExtra("type", DOWNLOAD_START);
                        intent.putExtra("url", url);
                        CMBaseApplication.Instance.sendLocalBroadcast(intent);

                        notification = new DownloadAppNotification(activity);
                        notification.setAppName(appModel.getName());
                        notification.setIcon(HttpRequestClient.getFileUrl(appModel.getIcon()));
                        notification.setProgress(0);
                        dlContext.setNotification(notification);

                        if (downloadListener != null) {
                            downloadListener.downloadStart();
                        }
                    }
                }).execute();
                break;
            }
        }
    }

    /**
     * Returns -1 when the package info is null, which the install check treats as not installed.
     */
    protected static int getAppVersionCode(Context context, String packageId) {
        PackageInfo packageInfo = PackageUtil.getPackageInfo(context, packageId);
        if(packageInfo != null) {
            return packageInfo.versionCode;
        }
        return -1;
    }

    /**
     * Handles ACTION_CANCEL_DOWNLOAD_AND_RETRY for an active context that has an appModel: it
     * cancels first so the URL is no longer active and download() accepts it, then starts again
     * from the current activity with the same listener. Only the type 1 and 7 path sets appModel,
     * so type 2 tasks are ignored.
     */
    protected BroadcastReceiver retryDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("url");
            DownloadContext downloadContext = getDownloadContext(url);
            if (downloadContext != null && downloadContext.appModel != null) {
                cancel(url);
                downloadApp(BaseActivity.currentActivity, downloadContext.appModel, downloadContext.downloadListener);
            }
        }
    };
}

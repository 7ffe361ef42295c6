/*
 * Singleton that fits the base disk SDK client to this app. It supplies the logged-in user id, a
 * Retrofit service for ATCompileUtil.DISK_URL, the OkHttp client builder, fixed request headers
 * and the temp directory. downloadFile wraps the caller's observer, so that a finished or failed
 * file updates its parent folder tasks. That update sends local broadcasts and starts the owner's
 * next waiting download. createShareBySelector checks the recipients' company codes before it
 * creates a share.
 */
package com.quaviro.sled.sdk;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sdk.disk.BaseDiskSdkClient;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.common.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.IDiskSdkService;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.model.DownloadDiskTaskModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.DirectoryUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class DiskSdkClient extends BaseDiskSdkClient {
    /**
     * Created on the first getInstance call and shared by every later call.
     */
    protected static DiskSdkClient instance;
    protected IDiskSdkService diskSdkService;

    private DiskSdkClient(){
        // Sets diskSdkService here, so _getDiskSdkService has a value as soon as the instance
        // exists.
        initSdkService();
    }

    public static DiskSdkClient getInstance() {
        if(instance == null){
            instance = new DiskSdkClient();
        }
        return instance;
    }

    @Override
    public String getLoginUserId() {
        return ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
    }

    public void initSdkService() {
        // Calling this again overwrites the field with whatever createService returns.
        diskSdkService = RetrofitRequestClient.getInstance().createService(
                ATCompileUtil.DISK_URL,
                IDiskSdkService.class);
    }

    @Override
    public OkHttpClient.Builder createHttpClientBuilder() throws Exception {
        return CMOkHttpClientFactory.getInstance().createOkHttpClientBuilder();
    }

    @Override
    public Request.Builder createRequestBuilder() {
        Request.Builder reqBuilder = new Request.Builder();

        // Each request built from this builder carries the same fixed headers. The device info
        // "os" entry is sent both as os and as user-agent.
        Map<String, String> deviceInfo = CMBaseApplication.getDeviceInfo();
        reqBuilder.addHeader("appId", "MobileDrive");
        reqBuilder.addHeader("appVersion", AppGlobal.versionName);
        reqBuilder.addHeader("deviceId", DeviceUniqueIdFactory.generateDeviceUniqueId(BaseApplication.Instance));
        reqBuilder.addHeader("os", deviceInfo.get("os"));
        reqBuilder.addHeader("user-agent", deviceInfo.get("os"));
        reqBuilder.addHeader("okhttpRetryCount", "0");

        return reqBuilder;
    }

    @Override
    public void downloadFile(final DownloadDiskModel downloadDiskModel, final DiskShareModel diskShareModel, final Observer<ProgressInfo> subscriber) throws Exception {
        // A DownloadDiskTaskModel is replaced by the DownloadDiskModel loaded with its id, and any
        // other model is used as given.
        DownloadDiskModel finalDownloadDiskModel = downloadDiskModel instanceof DownloadDiskTaskModel ? DownloadDiskModel.getById(downloadDiskModel.getId()) : downloadDiskModel;

        // Every event is forwarded to subscriber only when it is non-null. The chained downloads
        // started from updateParentState pass null here.
        super.downloadFile(finalDownloadDiskModel, diskShareModel, new Observer<ProgressInfo>(){
            @Override
            public void onSubscribe(Disposable d) {
                if(subscriber != null){
                    subscriber.onSubscribe(d);
                }
            }

            @Override
            public void onError(Throwable e) {
                // A failed file of a folder download goes on to the next one as well.
                updateParentState(finalDownloadDiskModel, diskShareModel);
                if(subscriber != null){
                    subscriber.onError(e);
                }
            }

            @Override
            public void onNext(ProgressInfo progressInfo) {
                if(subscriber != null){
                    subscriber.onNext(progressInfo);
                }
            }

            @Override
            public void onComplete() {
                // Parents are updated before the caller hears of completion.
                updateParentState(finalDownloadDiskModel, diskShareModel);
                if(subscriber != null){
                    subscriber.onComplete();
                }
            }
        });
    }

    @Override
    public IDiskSdkService _getDiskSdkService() {
        return diskSdkService;
    }

    @Override
    public String getTempDirectory() {
        return DirectoryUtil.getTempDirectory();
    }

    /**
     * Walks up from a finished download. Each parent directory's state is recomputed, announced
     * when non-zero, and then the walk recurses to the next level. The next waiting file starts
     * with the share (and its password) the folder is downloaded from.
     */
    protected void updateParentState(DownloadDiskModel diskModel, final DiskShareModel diskShareModel) {
        // One id can match several task entries, and each entry that has a parent id triggers a
        // parent update.
        List<DownloadDiskTaskModel> taskModelList = DownloadDiskTaskModel.getTaskListById(diskModel.getId());
        for(DownloadDiskTaskModel taskModel : taskModelList) {
            if (TextUtils.isEmpty(taskModel.getParentId()))
                continue;
            List<DownloadDiskTaskModel> parentTaskModelList = DownloadDiskTaskModel.getTaskListById(taskModel.getParentId());
            for (DownloadDiskTaskModel parent : parentTaskModelList) {
                // Recomputes the folder's state from its children before the check below reads it.
                DownloadDiskTaskModel.updateDirState(parent);
                if (parent.getState() != 0) {
                    // Listeners inside this app process get the parent task under the "model"
                    // extra.
                    Intent intent = new Intent("DISK_SDK_DOWNLOAD_COMPLETE_ACTION");
                    intent.putExtra("model", parent);
                    LocalBroadcastManager.getInstance(BaseApplication.Instance).sendBroadcast(intent);
                }
                // Recursion stops at a task with an empty parent id. For a file in A/B, B is
                // updated first, then A, and then the walk ends because A has no parent.
                updateParentState(parent, diskShareModel);

                // Start the next waiting download of the same owner
                DownloadDiskTaskModel nextDownloadTask = DownloadDiskTaskModel.getFirstWaitStateDownload(parent.getTaskOwner());
                // Only a top-level parent starts the next waiting task. Lower levels find the task
                // but skip it, so each finished file starts at most one next download per
                // top-level folder it belongs to.
                if (nextDownloadTask != null && TextUtils.isEmpty(parent.getParentId())) {
                    final DownloadDiskModel nextDownloadDiskModel = DownloadDiskModel.getById(nextDownloadTask.getId());
                    if (nextDownloadDiskModel != null) {
                        // The next download runs on a new thread with no subscriber, and any
                        // exception it throws is only printed. When it finishes, it comes back
                        // through updateParentState and so keeps the owner's queue moving.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    downloadFile(nextDownloadDiskModel, diskShareModel, null);
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            }
                        }.start();
                    }
                }
            }
        }
    }

    /**
     * Every selector's id becomes a share target, but only distinct, non-empty company codes from
     * other companies are checked. Codes [own, X, X, ""] leave eCodes as [X]. A null or empty list
     * skips the check and shares with no one.
     */
    public String createShareBySelector(DiskModel diskModel, List<SelectorModel> shareToSelectorModels) throws Throwable {
        List<String> shareTo = new ArrayList<>();
        ArrayList<String> eCodes = new ArrayList<>();
        if(shareToSelectorModels != null && !shareToSelectorModels.isEmpty()) {
            for (SelectorModel selectorModel : shareToSelectorModels) {
                shareTo.add(selectorModel.getId());
                String ecode = selectorModel.getECode();
                if (TextUtils.isEmpty(ecode) || LoginInfo.isSameCompany(ecode) || eCodes.contains(ecode)) {
                    continue;
                }
                eCodes.add(ecode);
            }
        }

        if(!eCodes.isEmpty()){
            // If any foreign company does not use the same disk configuration, the share is
            // refused with a CustomException before it is created.
            boolean isSameDiskConfig = ModuleApiManager.getDisk2Api().checkIsSameDiskConfig(eCodes);
            if(!isSameDiskConfig){
                throw new CustomException(R.string.can_not_share_it_with_these_friends);
            }
        }
        return super.createShare(diskModel, shareTo, null);
    }
}

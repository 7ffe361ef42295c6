/*
 * Implements the app-module facade by forwarding to AppUtil, DownloadManager, AppVersionChecker
 * and AppMarketService, and by opening fragment screens through NormalFragmentActivity intents.
 * Lookups by code use the locally stored AppModel, and getAppModel alone falls back to a remote
 * fetch. The download paths cast the given context, or the current activity, to CMBaseActivity, so
 * they need an activity of that type. Pre-install and the version checks follow the same sequence:
 * find what is missing or outdated, install it, then persist the model.
 */
package com.quaviro.sled.module;

import android.content.Context;
import android.content.Intent;

import bingo.touch.link.BTInstallTaskCore;
import bingo.touch.link.TaskObject;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.app.AppUtil;
import com.quaviro.sled.app.AppVersionChecker;
import com.quaviro.sled.app.DownloadManager;
import com.quaviro.sled.fragment.AppDesktopFragment;
import com.quaviro.sled.fragment.AppDetailFragment;
import com.quaviro.sled.fragment.AppMarketFragment;
import com.quaviro.sled.fragment.ClearAppFragment;
import com.quaviro.sled.http.AppMarketService;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.empty.EmptyApi;
import com.quaviro.sled.util.Method;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.List;

public class AppApi extends EmptyApi implements IAppApi {
    @Override
    public String getModuleName() {
        return "App";
    }

    @Override
    public boolean isEnable() {
        return true;
    }

    @Override
    public void startDesktopActivity(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, AppDesktopFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void startApp(Context context, AppModel appModel) {
        AppUtil.startApp(context, appModel, null);
    }

    @Override
    public void startApp(Context context, AppModel appModel, HashMap<String, String> customParams) {
        AppUtil.startApp(context, appModel, customParams);
    }

    /**
     * Returns false when the code has no locally stored model. Unlike getAppModel, it makes no
     * remote lookup.
     */
    @Override
    public boolean isExistsApp(Context context, String appCode) {
        AppModel appModel = AppModel.getByCode(appCode);
        return appModel != null && AppUtil.isExistsApp(context, appModel);
    }

    @Override
    public boolean isExistsApp(Context context, AppModel appModel) {
        return AppUtil.isExistsApp(context, appModel);
    }

    @Override
    public boolean isExistsApp(Context context, AppModel appModel, String startUrl) {
        return AppUtil.isExistsApp(context, appModel, startUrl);
    }

    /**
     * The context is cast to CMBaseActivity, so passing an application context fails with
     * ClassCastException. The null listener means the caller gets no download callbacks.
     */
    @Override
    public void downloadApp(Context context, AppModel appModel) {
        downloadApp((CMBaseActivity) context, appModel, null);
    }

    @Override
    public void downloadApp(Context context, AppModel appModel, DownloadListener downloadListener) {
        DownloadManager.downloadApp((CMBaseActivity) context, appModel, downloadListener);
    }

    /**
     * The detail screen receives either the code under the appCode extra or the whole model under
     * the model extra. Callers pick whichever they hold.
     */
    @Override
    public void gotoAppDetail(Context context, String code) {
        Intent intent = NormalFragmentActivity.makeIntent(context, AppDetailFragment.class);
        intent.putExtra("appCode", code);
        context.startActivity(intent);
    }

    @Override
    public void gotoAppDetail(Context context, AppModel appModel) {
        Intent intent = NormalFragmentActivity.makeIntent(context, AppDetailFragment.class);
        intent.putExtra("model", appModel);
        context.startActivity(intent);
    }

    /**
     * Local first, remote second: an app missing from the local store is fetched remotely, and
     * that remote call may throw. The context argument is not used.
     */
    @Override
    public AppModel getAppModel(Context context, String appCode) throws Throwable {
        AppModel appModel = AppModel.getByCode(appCode);
        if (appModel == null)
            appModel = AppUtil.getRemoteAppModel(null, appCode);
        return appModel;
    }

    @Override
    public AppModel getRemoteAppModel(Context context, String appCode) throws Throwable {
        return AppUtil.getRemoteAppModel(null, appCode);
    }

    @Override
    public void startBingoTouchApp(Context context, String eCode, String appCode, String entryUrl, HashMap<String, String> customParams) {
        AppUtil.startApp(context, eCode, appCode, entryUrl, customParams, true, null);
    }

    @Override
    public void startApp(Context context, StartAppParamsContext startAppParamsContext) {
        AppUtil.startAppWithSafeClint(context, startAppParamsContext);
    }

    @Override
    public void startAppMarketActivity(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, AppMarketFragment.class);
        context.startActivity(intent);
    }

    /**
     * Returns a marker rather than the count. For example, 3 new apps gives "." and 0 gives the
     * empty string, so callers can show a dot without a number.
     */
    @Override
    public String getNewAppNum() {
        int num = AppVersionChecker.getInstance().getNewAppNum();
        return num > 0 ? "." : "";
    }

    /**
     * Builds a task description from the model and calls the install task's three phases directly,
     * in order: pre-execute, background work, then post-execute. They are not scheduled, so the
     * method returns only after all three calls return.
     */
    @Override
    public void installApp(Context context, AppModel appModel) {
        TaskObject taskObject = AppUtil.createTaskObjectFromAppModel(appModel);
        BTInstallTaskCore task = new BTInstallTaskCore(context, taskObject);
        task.onPreExecute();
        task.doInBackground((String[]) null);
        task.onPostExecute(null);
    }

    @Override
    public void startBuiltinApp(Context context, String appCode, String appUrl, HashMap<String, String> customParams) {
        AppUtil.startBuiltinApp(context, appCode, appUrl, customParams);
    }

    /**
     * Requests the server's pre-install list and handles each returned app in turn. Each app is
     * checked for presence, its download URL is rewritten for the current scheme, it is installed,
     * and it is saved only after installApp returns.
     */
    @Override
    public void preInstallApps(final Context context) {
        AppMarketService.Instance.getPreInstallApps().subscribe(new Observer<DataResult2<List<AppModel>>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(DataResult2<List<AppModel>> listDataResult) {
                for (AppModel appModel : listDataResult.getData()) {
                    // Reuses isExistsApp, so an app that is already present is neither reinstalled
                    // nor saved again.
                    if (isExistsApp(context, appModel))
                        continue;

                    appModel.setDownloadUrl(HttpRequestClient.getDownloadUrlByScheme(appModel.getDownloadUrl()));
                    installApp(context, appModel);
                    appModel.save();
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void gotoClearApp(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, ClearAppFragment.class);
        context.startActivity(intent);
    }

    @Override
    public Observable<DataResult2<List<AppModel>>> getApps(List<String> appCodeList, List<String> eCodeList) {
        return AppMarketService.getApps(appCodeList, eCodeList);
    }

    /**
     * Returns true when the app is installed locally and AppVersionChecker reports a newer
     * version, in which case an install of that newer model is requested. Returns false when the
     * app is absent or current. The callback runs only from downloadSuccess, so a failed download
     * never triggers it. A null callback is allowed.
     */
    @Override
    public boolean checkAppVersion(String appCode, Runnable callback) {
        boolean need = false;
        AppModel nowAppModel = AppUtil.getAppByCode(BaseApplication.Instance, appCode);
        if (nowAppModel != null && AppVersionChecker.getInstance().checkHasNews(nowAppModel)) {
            AppModel newAppModel = AppVersionChecker.getInstance().getAppModelByCode(appCode);
            need = true;
            // Uses the application instance rather than a caller context, so this path needs no
            // activity.
            AppUtil.install(BaseApplication.Instance, newAppModel, new com.quaviro.sled.download.DownloadListener() {
                @Override
                public void downloadSuccess() {
                    super.downloadSuccess();
                    if (callback != null)
                        callback.run();
                }

                @Override
                public void downloadFail() {
                    super.downloadFail();
                }

                @Override
                public void downloadFinish() {
                    super.downloadFinish();
                }
            });
        }
        return need;
    }

    /**
     * Downloads through CMBaseActivity.currentActivity, so that field must hold a CMBaseActivity
     * when this is called. Each download event is relayed to the optional caller listener, and
     * install or cancel outcomes go to the optional actions.
     */
    @Override
    public void checkAppVersion(final AppModel nowAppModel, final DownloadListener downloadListener,
                                final Method.Action onInstalledAction,
                                final Method.Action onCancelInstallAction) {
        DownloadManager.downloadApp((CMBaseActivity) CMBaseActivity.currentActivity, nowAppModel, new DownloadManager.DownloadAndInstallListener() {
            @Override
            public void onInstalled() {
                // The model is persisted before the installed action runs, so the action already
                // sees the saved record.
                AppUtil.saveAppModel(nowAppModel);
                if (onInstalledAction != null) {
                    onInstalledAction.invoke();
                }
            }

            @Override
            public void onCancelInstall() {
                if (onCancelInstallAction != null) {
                    onCancelInstallAction.invoke();
                }
            }

            @Override
            public void downloadStart() {
                if (downloadListener != null) {
                    downloadListener.downloadStart();
                }
            }

            @Override
            public void downloadUpdate(int progress) {
                if (downloadListener != null) {
                    downloadListener.downloadUpdate(progress);
                }
            }

            @Override
            public void downloadComplete(boolean success, boolean isCancel, String message) {
                if (downloadListener != null) {
                    downloadListener.downloadComplete(success, isCancel, message);
                }
            }
        });
    }

    @Override
    public void initLinkNativeParams(Context context, Intent intent) {
        AppUtil.initLinkNativeParams(context, intent);
    }
}

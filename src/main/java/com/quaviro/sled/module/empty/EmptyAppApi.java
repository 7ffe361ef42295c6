/*
 * Implements IAppApi with no effect: the start, download, install and navigation methods have
 * empty bodies, and the queries answer with no data. Callers must handle these empty answers: null
 * for app models and the new-app count, false for the existence and version checks, and a stream
 * that emits nothing.
 */
package com.quaviro.sled.module.empty;

import android.content.Context;
import android.content.Intent;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.util.Method;
import io.reactivex.Observable;
import java.util.HashMap;
import java.util.List;
import com.quaviro.sled.module.*;

/**
 * Stand-in used by ModuleApiManager while no real IAppApi is registered (the module is absent or
 * disabled in res/raw/module_api_config): every call does nothing and returns an empty result.
 */
public class EmptyAppApi extends EmptyApi implements IAppApi {

    @Override
    public Observable<DataResult2<List<AppModel>>> getApps(List<String> appCodeList,List<String> eCodeList) {
        // Observable.empty() completes without any item. Subscribers get only onComplete, and
        // blockingFirst() on it throws NoSuchElementException.
        return io.reactivex.Observable.empty();
    }

    /**
     * The method is declared to throw but returns null, so callers must check for null before
     * using the model.
     */
    @Override
    public AppModel getAppModel(Context context, String appCode) throws Throwable {
        return null;
    }

    @Override
    public AppModel getRemoteAppModel(Context context, String appCode) throws Throwable {
        return null;
    }

    @Override
    public void startApp(Context context, StartAppParamsContext pContext) {
    }

    @Override
    public void startApp(Context context, AppModel appModel, HashMap<String,String> param) {
    }

    @Override
    public void startApp(Context context, AppModel appModel) {
    }

    /**
     * Neither the listener nor either action is ever called, so a caller waiting on them gets no
     * signal.
     */
    @Override
    public void checkAppVersion(AppModel appModel,DownloadListener listener,Method.Action onInstalledAction,Method.Action onCancelInstallAction) {
    }

    @Override
    public String getNewAppNum() {
        return null;
    }

    @Override
    public void startBuiltinApp(Context context, String appCode, String appUrl,HashMap<String, String> param) {
    }

    /**
     * Each existence check reports the app as absent.
     */
    @Override
    public boolean isExistsApp(Context context, AppModel appModel) {
        return false;
    }

    @Override
    public boolean isExistsApp(Context context, AppModel appModel, String startUrl) {
        return false;
    }

    @Override
    public boolean isExistsApp(Context context, String appCode) {
        return false;
    }

    /**
     * Reports false, and callback never runs.
     */
    @Override
    public boolean checkAppVersion(String appCode,Runnable callback) {
        return false;
    }

    @Override
    public void gotoAppDetail(Context context, AppModel appModel) {
    }

    @Override
    public void gotoAppDetail(Context context, String appCode) {
    }

    @Override
    public void downloadApp(Context context, AppModel appModel,DownloadListener listener) {
    }

    @Override
    public void downloadApp(Context context, AppModel appModel) {
    }

    @Override
    public void installApp(Context context, AppModel appModel) {
    }

    @Override
    public void startBingoTouchApp(Context context, String eCode, String appCode, String entryUrl,HashMap<String, String> param) {
    }

    @Override
    public void preInstallApps(Context context) {
    }

    @Override
    public void startAppMarketActivity(Context context) {
    }

    @Override
    public void gotoClearApp(Context context) {
    }

    /**
     * The intent is left untouched.
     */
    @Override
    public void initLinkNativeParams(Context context, Intent intent) {
    }

    @Override
    public void startDesktopActivity(Context context) {
    }
}

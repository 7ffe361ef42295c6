/*
 * App-management contract with the app type codes, fetching app models, starting apps, checking
 * versions, and downloading and installing. The app list comes back through an RxJava Observable
 * wrapped in DataResult2, while single-model lookups return directly and declare Throwable.
 * Download progress returns through the nested DownloadListener callbacks. Launch options can be
 * bundled in the nested StartAppParamsContext bean and passed to startApp.
 */
package com.quaviro.sled.module;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.util.Method;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;

public interface IAppApi {
    /**
     * App type codes shared as interface constants; the values run 1, 2, 3, 6, 7, so code that
     * maps them must not assume a contiguous range.
     */
    int NATIVE_APP = 1;
    int BINGO_TOUCH = 2;
    int WEB = 3;
    int WEEX= 6;
    int NATIVE_APP_PLUGIN= 7;

    /**
     * Takes a list of app codes and a list of eCodes and delivers an AppModel list wrapped in
     * DataResult2 through an Observable rather than returning it directly.
     */
    Observable<DataResult2<List<AppModel>>> getApps(List<String> appCodeList,List<String> eCodeList);

    /**
     * Both lookups return an AppModel directly and declare Throwable, so callers have to catch
     * Throwable rather than Exception.
     */
    AppModel getAppModel(Context context, String appCode) throws Throwable ;
    AppModel getRemoteAppModel(Context context, String appCode) throws Throwable ;

    /**
     * The StartAppParamsContext overload carries every launch option in one object, while the
     * other two take an AppModel with or without a parameter map.
     */
    void startApp(Context context, StartAppParamsContext pContext);
    void startApp(Context context, AppModel appModel, HashMap<String,String> param);
    void startApp(Context context, AppModel appModel);

    /**
     * This overload reports its outcome through onInstalledAction or onCancelInstallAction rather
     * than a return value.
     */
    void checkAppVersion(AppModel appModel,DownloadListener listener,Method.Action onInstalledAction,Method.Action onCancelInstallAction);

    String getNewAppNum();

    void startBuiltinApp(Context context, String appCode, String appUrl,HashMap<String, String> param);

    /**
     * Existence can be checked by AppModel, by AppModel plus a start URL, or by app code alone,
     * and each overload returns a plain boolean.
     */
    boolean isExistsApp(Context context, AppModel appModel);
    boolean isExistsApp(Context context, AppModel appModel, String startUrl);
    boolean isExistsApp(Context context, String appCode);
    /**
     * This overload looks the app up by code, returns a boolean and takes only a Runnable, run when
     * the download succeeds.
     */
    boolean checkAppVersion(String appCode,Runnable callback);
    void gotoAppDetail(Context context, AppModel appModel);
    void gotoAppDetail(Context context, String appCode);
    void downloadApp(Context context, AppModel appModel,DownloadListener listener);
    /**
     * The downloadApp overload without a listener gives the caller no progress or completion
     * callbacks.
     */
    void downloadApp(Context context, AppModel appModel);
    void installApp(Context context, AppModel appModel);

    /**
     * Unlike startApp, this takes the eCode, app code and entry URL as separate strings instead of
     * an AppModel.
     */
    void startBingoTouchApp(Context context, String eCode, String appCode, String entryUrl,HashMap<String, String> param);

    void preInstallApps(Context context);
    void startAppMarketActivity(Context context);
    void gotoClearApp(Context context);

    void initLinkNativeParams(Context context, Intent intent);
    void startDesktopActivity(Context context);

    /**
     * Progress arrives through downloadUpdate, and the final result arrives once in
     * downloadComplete with its succeeded and isCancel flags.
     */
    public interface DownloadListener{
        public void downloadStart();
        public void downloadUpdate(int progress);
        public void downloadComplete(boolean succeed,boolean isCancel,String message);
    }

    /**
     * Mutable options bean for startApp(Context, StartAppParamsContext). It has only the default
     * constructor, so strings, the map and the listener stay null and the flags stay false until
     * their setters run. The fields are protected, so subclasses can read them without the
     * getters.
     */
    public class StartAppParamsContext{
        protected String eCode;
        protected String appCode;
        protected String appUrl;
        protected HashMap<String, String> param;
        protected boolean takeScreenShot;
        protected boolean withProgressDialog;
        /**
         * This is com.quaviro.sled.download.DownloadListener, not the nested
         * IAppApi.DownloadListener, and the two are not interchangeable.
         */
        protected com.quaviro.sled.download.DownloadListener listener;
        protected String taskAffinityId;
        protected String appTitle;
        protected String appIconUri;
        protected boolean isRunOnTaskAffinity;


        public String geteCode() {
            return eCode;
        }

        public void seteCode(String eCode) {
            this.eCode = eCode;
        }

        public String getAppCode() {
            return appCode;
        }

        public void setAppCode(String appCode) {
            this.appCode = appCode;
        }

        public String getAppUrl() {
            return appUrl;
        }

        public void setAppUrl(String appUrl) {
            this.appUrl = appUrl;
        }

        /**
         * Returns the stored map itself, not a copy, so later changes by the caller show up in
         * this context.
         */
        public HashMap<String, String> getParam() {
            return param;
        }

        public void setParam(HashMap<String, String> param) {
            this.param = param;
        }

        public boolean isTakeScreenShot() {
            return takeScreenShot;
        }

        public void setTakeScreenShot(boolean takeScreenShot) {
            this.takeScreenShot = takeScreenShot;
        }

        public boolean isWithProgressDialog() {
            return withProgressDialog;
        }

        public void setWithProgressDialog(boolean withProgressDialog) {
            this.withProgressDialog = withProgressDialog;
        }

        public com.quaviro.sled.download.DownloadListener getListener() {
            return listener;
        }

        public void setListener(com.quaviro.sled.download.DownloadListener listener) {
            this.listener = listener;
        }

        public String getTaskAffinityId() {
            return taskAffinityId;
        }

        public void setTaskAffinityId(String taskAffinityId) {
            this.taskAffinityId = taskAffinityId;
        }

        public String getAppTitle() {
            return appTitle;
        }

        public void setAppTitle(String appTitle) {
            this.appTitle = appTitle;
        }

        public String getAppIconUri() {
            return appIconUri;
        }

        public void setAppIconUri(String appIconUri) {
            this.appIconUri = appIconUri;
        }

        public boolean isRunOnTaskAffinity() {
            return isRunOnTaskAffinity;
        }

        /**
         * The setter name drops the field's is prefix, following JavaBean naming for the
         * isRunOnTaskAffinity getter.
         */
        public void setRunOnTaskAffinity(boolean runOnTaskAffinity) {
            isRunOnTaskAffinity = runOnTaskAffinity;
        }
    }
}

/*
 * Finds, installs, launches and removes market apps described by AppModel rows, choosing each
 * action by the model's framework type code (1, 2, 6 or 7). A launch request runs through a fixed
 * chain. The startApp overloads pack their arguments into a StartAppParamsContext.
 * startAppWithSafeClint finds the model locally or remotely and runs the safe-client check.
 * startApp(Context, StartAppParamsContext) decides whether a download or update must come first.
 * downloadAndRun and downloadAndRunCore wrap the caller's DownloadListener and call install.
 * startAppCore merges parameters, passes the lock check and opens the app. RunAppParamsContext
 * carries the model, URL, parameter map and listener through these steps, and saveAppModel writes
 * the local row once a download succeeds.
 */
package com.quaviro.sled.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import bingo.touch.link.BTExecuteTask;
import bingo.touch.link.BTInstallTask;
import bingo.touch.link.BTInstallTaskCore;
import bingo.touch.link.BTSharedPreferences;
import bingo.touch.link.BTUnistallTask;
import bingo.touch.link.BingoTouchHelper;
import bingo.touch.link.CallbackObject;
import bingo.touch.link.TaskListener;
import bingo.touch.link.TaskObject;
import bingo.weex.WeexPackager;

import com.activeandroid.query.Select;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.SafeClient.SafeClientManager;
import com.quaviro.sled.SafeClient.SimpleSafeClientCheckListener;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.analytic.Event;
import com.quaviro.sled.analytic.EventLogHelper;
import com.quaviro.sled.appmarket.R;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.download.DownloadListener;
import com.quaviro.sled.download.ForwardDownloadListener;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.AppMarketService;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.lockscreen.LockValidator;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.module.IAppApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.IniReader;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PercentProgressListener;
import com.quaviro.sled.util.SerializeUtil;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CommonDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Callable;

import rx.extension.RxHelper;

/**
 * Holds only static methods and no static fields. The state shared between calls lives in the
 * AppModel table, in CMBaseApplication.currentActivity and in the RunAppParamsContext handed down
 * the chain.
 */
public class AppUtil
{
    /**
     * Opens the app with no extra parameters by passing null on to the parameter-map overload.
     */
    public static void startApp(final Context context,final AppModel appModel)
    {
        startApp(context, appModel, null);
    }

    /**
     * Takes the eCode, code and URL from the model, with no progress dialog and no listener. The
     * full check path then reloads the model from the local table by code, so this model object
     * itself is not the one that gets launched.
     */
    public static void startApp(final Context context, final AppModel appModel, HashMap<String, String> param)
    {
        startApp(context, appModel.geteCode(), appModel.getCode(), appModel.getAppUrl(), param, false, null);
    }


    /**
     * Skips the existence, version and safe-client checks and goes straight to the lock check and
     * launch, with screenshots on by default.
     */
    public static void startAppCore(final Context context, final AppModel appModel, final HashMap<String, String> param)
    {
        startAppCore(context, appModel, param, true);
    }

    /**
     * Wraps the model in a RunAppParamsContext whose appUrl stays null, so startAppCore falls back
     * to the model's own app URL.
     */
    public static void startAppCore(final Context context, final AppModel appModel, final HashMap<String, String> param, boolean takeScreenShot)
    {
        RunAppParamsContext runAppParamsContext = new RunAppParamsContext(appModel);
        runAppParamsContext.setParam(param);
        runAppParamsContext.setTakeScreenShot(takeScreenShot);
        startAppCore(context, runAppParamsContext);
    }

    /**
     * Resolves the URL and the parameter map first. It then builds goonAction, which does the real
     * launch, and hands it to a LockValidator as its success callback. Nothing opens unless
     * verify() reports success.
     */
    public static void startAppCore(final Context context, final RunAppParamsContext runAppParamsContext)
    {
        // A URL set on the context wins over the model's URL. When both are empty, appUrl stays
        // empty: type 1 then looks up the package's main activity, and type 7 sends a plain
        // ACTION_MAIN intent.
        String tmpAppUrl = runAppParamsContext.getAppUrl();
        if (TextUtils.isEmpty(tmpAppUrl))
            tmpAppUrl = runAppParamsContext.getAppModel().getAppUrl();

        // The context's own map object is used when one is set, so defaults merged below are also
        // added to the caller's map. A null map is replaced so later get and put calls never meet
        // null.
        HashMap<String, String> tmpParams = runAppParamsContext.getParam();
        if (tmpParams == null)
        {
            tmpParams = new HashMap<String, String>();
        }


        final HashMap<String, String> params = tmpParams;
        String appAction = runAppParamsContext.getAppModel().getAppAction();


        // appAction holds INI text. Keys from its current section are added only when the caller
        // did not already supply them, so caller values take priority. Example: the section has
        // verifyType=1 and the caller passes verifyType=0, so params keeps 0.
        if (!TextUtils.isEmpty(appAction))
        {
            // Any failure while reading the INI text, including a missing current section, is
            // printed and ignored. The launch then goes on with the caller's parameters alone.
            try
            {
                IniReader iniReader = new IniReader(appAction);
                Properties properties = iniReader.getSections().get(iniReader.getCurrentSecion());
                Enumeration enumeration = Collections.enumeration(properties.keySet());
                while (enumeration.hasMoreElements())
                {
                    String key = (String)enumeration.nextElement();
                    if (params.containsKey(key)) continue;
                    String val = properties.getProperty(key);
                    params.put(key, val);
                }
            }
            catch(Throwable e)
            {
                e.printStackTrace();
            }
        }

        final String appUrl = tmpAppUrl;

        // The deferred launch step. It runs only when LockValidator calls its success callback,
        // and it reads the captured context, appUrl and merged params.
        Method.ActionE goonAction = new Method.ActionE()
        {
            @Override
            public void invoke() throws Exception
            {
                // Logs the open event before the type switch, so it is recorded even when the
                // launch below fails or the type code matches no case.
                EventLogHelper.onEvent(Event.ModuleCategory.AppPackage, "程序包操作", "打开程序包", null, runAppParamsContext.getAppModel().getAppId(), runAppParamsContext.getAppModel().getName());


                // A type code other than 1, 2, 6 or 7 matches no case, so nothing opens and no
                // message is shown.
                switch (runAppParamsContext.getAppModel().getAppFrameworkType()) {
                    case 1:
                        String activityName = null;
                        // With no URL, asks PackageManager for the ACTION_MAIN activities of the
                        // correlated package and takes the first one. If none are found,
                        // activityName stays null and the "no entry found" toast is shown.
                        if (TextUtils.isEmpty(appUrl)) {
                            PackageManager localPackageManager = context.getPackageManager();
                            Intent intent = new Intent();
                            intent.setPackage(runAppParamsContext.getAppModel().getCorrelateAppCode());
                            intent.setAction(Intent.ACTION_MAIN);
                            List<ResolveInfo> localList = localPackageManager.queryIntentActivities(intent, 0);
                            if ((localList != null) && (localList.size() > 0)) {
                                ResolveInfo info = localList.get(0);
                                activityName = info.activityInfo.name;
                            }
                        } else {
                            // A non-empty URL for this type is taken as the fully qualified
                            // activity class name inside the correlated package.
                            activityName = appUrl;
                        }

                        if (StringUtil.isNullOrWhiteSpace(activityName)) {
                            CMBaseApplication.Instance.postToast("没有找到应用入口", Toast.LENGTH_SHORT);
                        } else {
                            // ComponentName needs the exact class name, so stray spaces from the
                            // stored URL are removed first.
                            activityName = activityName.trim();

                            try {
                                LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
                                String loginId = loginInfo.getLoginId();
                                if (!TextUtils.isEmpty(ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX)) {
                                    if (!loginId.endsWith(ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX)) {
                                        loginId = loginId + ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX;
                                    }

                                }

                                // Opens an explicit component in a fresh task. NEW_TASK is
                                // required when context is not an Activity, and CLEAR_TASK removes
                                // any older task of that app first. The login extras and the
                                // merged params, under the key "param", go along with it.
                                ComponentName componet = new ComponentName(runAppParamsContext.getAppModel().getCorrelateAppCode(), activityName);
                                Intent intent = new Intent();
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.setComponent(componet);
                                initLinkNativeParams(context, intent);
                                intent.putExtra("param", params);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                CMBaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.open_app_fail), Toast.LENGTH_SHORT);
                            }
                        }


                        break;
                    case 2:
                        // Type 2 is run through BTExecuteTask. The model code serves as the task's
                        // app id, and appUrl is the start page; it may be empty, in which case the
                        // task decides its own page.
                        TaskObject taskObject = new TaskObject();
                        taskObject.setAppId(runAppParamsContext.getAppModel().getCode());
                        taskObject.setAppName(runAppParamsContext.getAppModel().getName());
                        taskObject.setStartPage(appUrl);
                        // Hands over the cookie store from HttpRequest.
                        taskObject.setOauthCookieObject(HttpRequest.getCookieStore());
                        // Debug mode is turned on only when the app code is exactly "bingotouch".
                        taskObject.setDebug(runAppParamsContext.getAppModel().getCode().equals("bingotouch"));
                        taskObject.setParam(params);
                        taskObject.setRunOnTaskAffinity(runAppParamsContext.isRunOnTaskAffinity());
                        taskObject.setAppTitle(runAppParamsContext.getAppTitle());
                        taskObject.setIconUri(runAppParamsContext.getAppIconUri());
                        taskObject.setTaskAffinityId(runAppParamsContext.getTaskAffinityId());

                        // takeScreenShot comes from the context (true by default in the overloads
                        // above) and is passed to the task unchanged.
                        new BTExecuteTask(context, taskObject, runAppParamsContext.isTakeScreenShot()).execute();
                        break;
                    case 7:
                        // For type 7 the URL is used as an intent action name, not as a class
                        // name.
                        String action = appUrl;
                        // With no action, an implicit ACTION_MAIN intent goes to the model's code
                        // package. That is the model code here, not the correlated code used by
                        // type 1. The result variant uses request code 1 and needs context to be
                        // an Activity.
                        if (TextUtils.isEmpty(action)) {
                            Intent intent = new Intent();
                            intent.setPackage(runAppParamsContext.getAppModel().getCode());
                            intent.setAction(Intent.ACTION_MAIN);

                            if (runAppParamsContext.startActivityForResult) {
                                ((Activity) context).startActivityForResult(intent, 1);
                            } else {
                                context.startActivity(intent);
                            }

                            return;
                        } else {

                            try {
                                // The target package prefers the correlated code and falls back to
                                // the model code when that is empty.
                                String targetPackage = runAppParamsContext.getAppModel().getCorrelateAppCode();
                                if (TextUtils.isEmpty(targetPackage))
                                    targetPackage = runAppParamsContext.getAppModel().getCode();
                                // Unlike type 1, this intent sets no task flags, so it opens in
                                // the caller's task. The login extras and params are attached as
                                // for type 1.
                                Intent intent = new Intent();
                                intent.setAction(action);
                                intent.setPackage(targetPackage);
                                initLinkNativeParams(context, intent);
                                intent.putExtra("param", params);
                                if (runAppParamsContext.startActivityForResult) {
                                    ((Activity) context).startActivityForResult(intent, 1);
                                } else {
                                    context.startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                CMBaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.open_app_fail), Toast.LENGTH_SHORT);
                            }
                        }
                        break;
                    case 6:
                        // Type 6 hands the model, URL and params to WeexPackager, which runs the
                        // package itself.
                        WeexPackager weexPackager = new WeexPackager(runAppParamsContext.getAppModel());
                        weexPackager.run(context, appUrl, params);
                        break;
                }
            }
        };

        try
        {
            // The verify type comes from the merged params, so it can be set either by the caller
            // or by the app action defaults.
            LockValidator lockValidator = new LockValidator(context, params.get("verifyType"));
            // Only the exact string "1" turns the option on. A missing key or any other value
            // leaves it off.
            boolean finishOnRespondWhenFace = "1".equals(params.get("verifyType.finishOnRespond"));
            lockValidator.setFinishOnRespondWhenFace(finishOnRespondWhenFace);
            lockValidator.setSuccessCallback(goonAction);
            lockValidator.setFailOnRespondCallback(new Method.ActionE() {
                @Override
                public void invoke() throws Exception {
                    // On a failed check, an optional follow-up action is taken from params and
                    // passed to the discovery API. Both real tab characters and the two-character
                    // sequence backslash-t become newlines first. Example: a stored "a\tb" reaches
                    // invoke as "a", a newline and "b".
                    String verifyFailAction = params.get("verifyFailAction");
                    if (!TextUtils.isEmpty(verifyFailAction))
                    {
                        try
                        {
                            HashMap<String, String> tmpParams = new HashMap<>();
                            tmpParams.put("takeScreenShot", "0");
                            verifyFailAction = verifyFailAction.replace("\t", "\n").replace("\\t", "\n");
                            ModuleApiManager.getDiscoveryApi().invoke(context,verifyFailAction,null);
                        }
                        catch (Throwable throwable)
                        {
                            throwable.printStackTrace();
                        }
                    }
                }
            });


            // verify() starts the check, and goonAction runs later from its success callback. Any
            // exception thrown while setting up or starting the check produces the generic
            // open-failure toast.
            lockValidator.verify();
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            CMBaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.open_app_fail), Toast.LENGTH_SHORT);
        }


    }

    /**
     * Adds the signed-in user's identity, organisation and tokens to a launch intent. It adds
     * nothing when the intent is null or no login info is available.
     */
    public static void initLinkNativeParams(Context context, Intent intent)
    {
        if (intent == null) return;

        LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
        if (loginInfo == null) return;
        // The user model's login id is preferred, with a fallback to the login info's id. A
        // configured suffix is appended only if it is not already there. Example: suffix "S" and
        // id "bob" give "bobS", and "bobS" stays "bobS".
        String loginId = loginInfo.getUserModel().getLoginId();
        if (TextUtils.isEmpty(loginId))
            loginId = loginInfo.getLoginId();
        if (!TextUtils.isEmpty(ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX))
        {
            if(!loginId.endsWith(ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX))
            {
                loginId = loginId + ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX;
            }
        }
        // The receiving app reads these extra keys by name, so renaming any key changes what it
        // receives. "userId" and "UserId" both carry the same user id.
        intent.putExtra("from", "com.quaviro.link");
        intent.putExtra("loginId", loginId);
        intent.putExtra("userId", loginInfo.getUserId());
        intent.putExtra("userName", loginInfo.getUserModel().getName());
        intent.putExtra("orgId", loginInfo.getUserModel().getOrgId());
        intent.putExtra("orgName", loginInfo.getUserModel().getOrgName());
        intent.putExtra("identityNum", loginInfo.getUserModel().getIdentityNum());
        // orgNum is added only when a local organisation row matches the user's org id. Otherwise
        // the extra is absent rather than null.
        DOrganizationModel orgModel = DOrganizationModel.getById(loginInfo.getUserModel().getOrgId());
        if (orgModel != null)
        {
            intent.putExtra("orgNum", orgModel.getOrgNum());
        }
        // The password is passed through BingoTouchHelper.encryptPassword before it is added. The
        // access and refresh tokens are read from SharedPrefManager at the moment of the call.
        intent.putExtra("password", BingoTouchHelper.encryptPassword(loginInfo.getPassWord()));
        intent.putExtra("accessToken", SharedPrefManager.getInstance(context).getAccessToken().token);
        intent.putExtra("refreshToken", SharedPrefManager.getInstance(context).getRefreshToken().token);
        intent.putExtra("ssoUrl", ATCompileUtil.SSO_URL);
        intent.putExtra("uamUrl", ATCompileUtil.UAM_URL);
        intent.putExtra("UserId",loginInfo.getUserId());
        intent.putExtra("userNum",loginInfo.getUserModel().getUserNum());
        intent.putExtra("namePinYin",loginInfo.getUserModel().getNamePinYin());
    }

    /**
     * Checks whether an app is present, optionally for one start page. Only type 2 with a
     * non-empty URL checks a page file. All other cases defer to the model-level check.
     */
    public static boolean isExistsApp(Context context, AppModel appModel, String startUrl)
    {
        String tmpStartUrl = startUrl;
        if (TextUtils.isEmpty(tmpStartUrl))
            tmpStartUrl = appModel.getAppUrl();

        if (appModel.getAppFrameworkType() == 2 && !TextUtils.isEmpty(tmpStartUrl))
        {
            // Cuts the URL at whichever comes first, '?' or '#', to get the page path. Example:
            // "page#a?b" has '#' at 4 and '?' at 6, so "page" is kept. "index.html?x=1" keeps
            // "index.html".
            int pos = tmpStartUrl.indexOf("?");
            int hashPos = tmpStartUrl.indexOf("#");

            if (pos == -1) pos = tmpStartUrl.length();
            if (hashPos == -1) hashPos = tmpStartUrl.length();

            pos = Math.min(pos, hashPos);

            tmpStartUrl = tmpStartUrl.substring(0, pos);

            // BTExecuteTask works out where the page would sit on disk for this app code. An empty
            // result means there is no install location, so the app counts as absent.
            String path = BTExecuteTask.getRunPath(context, appModel.getCode(), tmpStartUrl);
            if (TextUtils.isEmpty(path))
                return false;

            if (path.startsWith("file://"))
                path = path.substring("file://".length());

            path = path.replace("\\", "/");

            File indexFile = new File(path);
            // The page file alone is not enough: the app must also pass the model-level check
            // below.
            if (indexFile.exists())
            {
                return isExistsApp(context, appModel);
            }
            return false;
        }
        else
        {
            return isExistsApp(context, appModel);
        }
    }

    /**
     * Returns false for a null model and for any type code other than 1, 2, 6 or 7. Types 1 and 7
     * look for an installed Android package under the correlated code. Type 2 asks
     * BTSharedPreferences about the model code. Type 6 asks WeexPackager.
     */
    public static  boolean isExistsApp(Context context, AppModel appModel)
    {
        if (appModel == null){
            return false;
        }

        boolean isExists = false;
        switch (appModel.getAppFrameworkType())
        {
            case 1:
            case 7:
                isExists = PackageUtil.isExistsApp(context, appModel.getCorrelateAppCode());
                break;
            case 2:
                isExists = BTSharedPreferences.checkExistApp(context, appModel.getCode());
                break;
            case 6:
            {
                WeexPackager weexPackager = new WeexPackager(appModel);
                isExists = weexPackager.isExists();
            }
        }
        return  isExists;
    }

    /**
     * Downloads and installs the package for the model's type and reports progress to an optional
     * listener. On success, each branch calls downloadSuccess first and then saveAppModel. Other
     * type codes only log the event.
     */
    public static void install(final Context context, final AppModel appModel, final DownloadListener listener)
    {

        // The download event is logged before the type switch, so it is recorded even for type
        // codes that install nothing.
        EventLogHelper.onEvent(Event.ModuleCategory.AppPackage, "程序包操作", "下载程序包", null, appModel.getAppId(), appModel.getName());

        switch (appModel.getAppFrameworkType()) {
            case 1:
            case 7:
                // Types 1 and 7 use DownloadManager with CMBaseActivity.currentActivity, not the
                // context argument. onCancelInstall and downloadComplete are empty here, so this
                // branch never calls downloadFail on the listener.
                DownloadManager.downloadApp((CMBaseActivity)CMBaseActivity.currentActivity, appModel, new DownloadManager.DownloadAndInstallListener() {
                    @Override
                    public void onInstalled() {
                        if (listener != null)
                            listener.downloadSuccess();

                        AppUtil.saveAppModel(appModel);
                    }

                    @Override
                    public void onCancelInstall() {

                    }

                    @Override
                    public void downloadStart() {
                        if (listener != null)
                            listener.downloadStart();
                    }

                    @Override
                    public void downloadUpdate(int percent) {
                        if (listener != null)
                            listener.downloadUpdate(percent);
                    }

                    @Override
                    public void downloadComplete(boolean success, boolean isCancel, String msg) {

                    }
                });
                break;
            case 2:
                // Type 2 installs through BTInstallTask. onTaskBegin reports 0%, each progress
                // call forwards its first value, and the install counts as successful only when
                // the callback mode equals "ok".
                TaskObject taskObject = createTaskObjectFromAppModel(appModel);
                new BTInstallTask(context, taskObject, new TaskListener() {

                    @Override
                    public void onTaskBegin() {
                        if (listener != null)
                            listener.downloadUpdate(0);
                    }

                    @Override
                    public void onTaskProgress(Integer... values) {
                        if (listener != null)
                            listener.downloadUpdate(values[0]);
                    }

                    @Override
                    public void onTaskFinish(CallbackObject obj) {
                        // A null callback object or a null mode counts as a failure, so the
                        // listener gets downloadFail and no row is saved.
                        if (obj != null && obj.getMode() != null && obj.getMode().equals("ok")) {
                            if (listener != null)
                                listener.downloadSuccess();

                            AppUtil.saveAppModel(appModel);
                        } else {
                            if (listener != null)
                                listener.downloadFail();
                        }
                    }


                }).execute();
                break;
            case 6:
                // defer delays the Weex install until subscription, so it runs on a computation
                // thread while the results arrive on the main thread. Any throwable becomes
                // onError and then downloadFail. onComplete after just(true) gives downloadSuccess
                // followed by the save.
                Observable.defer(new Callable<ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> call() throws Exception {
                        try
                        {
                            WeexPackager weexPackager = new WeexPackager(appModel);
                            PercentProgressListener progressListener = null;
                            if (listener != null)
                            {
                                // A progress listener is created only when there is a listener to
                                // forward to. Otherwise WeexPackager gets null.
                                progressListener = new PercentProgressListener() {
                                    @Override
                                    public void onPercentProgress(int percent) {
                                        listener.downloadUpdate(percent);
                                    }
                                };
                            }

                            weexPackager.install(progressListener);

                            return Observable.just(true);
                        }
                        catch (Throwable throwable)
                        {
                            return Observable.error(throwable);
                        }
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {

                    }

                    @Override
                    public void onError(Throwable e) {

                        if (listener != null)
                            listener.downloadFail();
                    }

                    @Override
                    public void onComplete() {

                        if (listener != null)
                            listener.downloadSuccess();

                        AppUtil.saveAppModel(appModel);
                    }
                });

                break;
        }
    }

    /**
     * Removes the app for its type and then calls the optional callback. The callback also runs on
     * a cancelled uninstall screen, after any finished type 2 task, and after a Weex error, so it
     * signals "finished", not "removed".
     */
    public static void uninstall(final BaseActivity activity, final AppModel appModel, final Method.Action callback)
    {
        switch (appModel.getAppFrameworkType())
        {
            case 1:
            case 7:
                String packageName = appModel.getCorrelateAppCode();

                // Types 1 and 7 open the system uninstall screen for the correlated package.
                Uri packageURI = Uri.parse("package:" + packageName);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                activity.startActivityForResult(uninstallIntent,
                        Objects.requireNonNull(activity).new ActivityResultAction() {
                            @Override
                            public void run(Integer requestCode, Integer resultCode, Intent data) {
                                if (callback != null)
                                    callback.invoke();

                            }
                        });
                break;
            case 2:
                // Uninstalling type 2 only needs the id and version fields, unlike the fuller
                // TaskObject used for install.
                TaskObject taskObject = new TaskObject();
                taskObject.setAppId(appModel.getCode());
                taskObject.setAppVersion(appModel.getVersionName());
                taskObject.setAppVersionCode(appModel.getVersionCode());
                new BTUnistallTask(activity, taskObject, new TaskListener() {

                    @Override
                    public void onTaskBegin() {

                    }

                    @Override
                    public void onTaskProgress(Integer... values) {

                    }

                    @Override
                    public void onTaskFinish(CallbackObject obj) {
                        if (callback != null)
                            callback.invoke();
                    }


                }).execute();
                break;
            case 6:
                // The Weex uninstall runs on a computation thread, and the callback runs on the
                // main thread.
                Observable.defer(new Callable<ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> call() throws Exception {
                        WeexPackager weexPackager = new WeexPackager(appModel);
                        weexPackager.uninstall();
                        return Observable.just(true);
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean o) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null)
                            callback.invoke();
                    }

                    @Override
                    public void onComplete() {
                        if (callback != null)
                            callback.invoke();
                    }
                });

                break;
        }
    }


    /**
     * Downloads a market app and saves its row when it finishes. The download URL is rewritten in
     * place on the caller's model before DownloadManager starts. Start and progress events are
     * ignored.
     */
    public static void downloadApp(final CMBaseActivity activity, final AppModel appModel)
    {

        EventLogHelper.onEvent(Event.ModuleCategory.APP, "应用操作", "下载应用", null, appModel.getAppId(), appModel.getName());

        // Rewrites the stored URL according to its scheme through HttpRequestClient, then writes
        // it back into appModel. This changes the caller's object.
        String downloadUrl = HttpRequestClient.getDownloadUrlByScheme(appModel.getDownloadUrl());
        LogPrint.debug("downloadUrl:"+downloadUrl);
        appModel.setDownloadUrl(downloadUrl);
        DownloadManager.downloadApp(activity, appModel, new DownloadManager.DownloadAndInstallListener() {

            @Override
            public void onInstalled() {
                // Types 1 and 7 are saved only once the package is installed. Cancelling the
                // install leaves no row.
                if (appModel.getAppFrameworkType() == 1 || appModel.getAppFrameworkType() == 7)
                {
                    AppUtil.saveAppModel(appModel);
                }
            }

            @Override
            public void onCancelInstall() {

            }

            @Override
            public void downloadStart() {

            }

            @Override
            public void downloadUpdate(int percent) {

            }

            @Override
            public void downloadComplete(boolean success, boolean isCancel, String msg) {

                if (success)
                {
                    // All other types are saved as soon as the download reports success, because
                    // they have no separate install step here.
                    if (appModel.getAppFrameworkType() != 1 && appModel.getAppFrameworkType() != 7)
                    {
                        AppUtil.saveAppModel(appModel);
                    }
                }
            }


        });
    }



    /**
     * Replaces the local row for this app. The display order of any existing row with the same
     * code is carried over. Example: an old row with order 5 means the new row is saved with order
     * 5; with no old row, the model's own order is kept.
     */
    public static void saveAppModel(AppModel appModel)
    {
        AppModel tmpModel = new Select()
                .from(AppModel.class).where("appCode=?", appModel.getCode())
                .executeSingle();
        if (tmpModel != null)
        {
            int order = tmpModel.getOrder();
            appModel.setOrder(order);
        }
        // Rows matching either the app id or the code are deleted. Clearing the local id then
        // makes save() insert a new row instead of updating one.
        AppModel.delete(appModel.getAppId());
        AppModel.deleteByCode(appModel.getCode());
        appModel.setMId(null);
        appModel.save();
    }

    /**
     * Blocks until AppMarketService returns its first result, so it must not be called on the main
     * thread; the callers use a worker Thread or Schedulers.io. An empty eCode is replaced with
     * the one stored in SharedPrefManager. The result may be null, and callers check for that.
     */
    public static AppModel getRemoteAppModel(String eCode, String appCode) throws Throwable
    {
        if(TextUtils.isEmpty(eCode))
            eCode = SharedPrefManager.getInstance(CMBaseApplication.Instance).getECode();


        return RxHelper.<AppModel>getNextFirstResult(AppMarketService.getApps(eCode, appCode));
    }


    public static void updateApp()
    {

    }


    /**
     * Screenshots are on by default.
     */
    public static void startApp(Context context, String eCode, String appCode, String startUrl, HashMap<String, String> param,
                                boolean withProgressDialog, final DownloadListener listener)
    {
        startApp(context, eCode, appCode, startUrl, param, true, withProgressDialog, listener);
    }

    /**
     * Packs all arguments into a StartAppParamsContext and starts the safe-client path. None of
     * the checks run on this thread before that handoff.
     */
    public static void startApp(Context context, String eCode, String appCode, String startUrl, HashMap<String, String> param,
                                  boolean takeScreenShot,
                                  boolean withProgressDialog, final DownloadListener listener)
    {

        IAppApi.StartAppParamsContext startAppParamsContext = new IAppApi.StartAppParamsContext();
        startAppParamsContext.seteCode(eCode);
        startAppParamsContext.setAppCode(appCode);
        startAppParamsContext.setAppUrl(startUrl);
        startAppParamsContext.setParam(param);
        startAppParamsContext.setTakeScreenShot(takeScreenShot);
        startAppParamsContext.setWithProgressDialog(withProgressDialog);
        startAppParamsContext.setListener(listener);

        startAppWithSafeClint(context, startAppParamsContext);
    }

    /**
     * action1 runs the safe-client check for the model's security type and calls startApp when the
     * client is ready or enabled. A local row is checked at once. Otherwise the model is fetched
     * on an io thread and checked on the main thread.
     */
    public static void startAppWithSafeClint(final Context context, final IAppApi.StartAppParamsContext startAppParamsContext)
    {
        final AppModel dbModel = AppModel.getByCode(startAppParamsContext.getAppCode());
        final Method.Action1<AppModel> action1 = new Method.Action1<AppModel>() {
            @Override
            public void invoke(AppModel checkModel) {
                try {
                    SafeClientManager
                            .getSafeClient()
                            .checkEnable(checkModel.getSecurityType(), AppGlobal.packageName, new SimpleSafeClientCheckListener((Activity) context) {
                                @Override
                                public void onReady(boolean ready, int errorCode, String errorMsg) throws RemoteException {
                                    super.onReady(ready, errorCode, errorMsg);

                                    if (ready) {
                                        startApp(context, startAppParamsContext);
                                    }
                                }

                                @Override
                                public void onResult(boolean enable, int errorCode, String errorMsg) throws RemoteException {
                                    super.onResult(enable, errorCode, errorMsg);

                                    if (enable) {
                                        startApp(context, startAppParamsContext);
                                    }

                                }

                                @Override
                                public void onStartConnect() throws RemoteException {
                                    super.onStartConnect();
                                }

                                @Override
                                public void onProgressUpdate() throws RemoteException {
                                    super.onProgressUpdate();
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                    CMBaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.open_app_fail), Toast.LENGTH_SHORT);
                }
            }
        };

        if (dbModel != null)
        {
            action1.invoke(dbModel);
        }
        else
        {
            try
            {
                ObservableOnSubscribe<AppModel> subscribe = new ObservableOnSubscribe<AppModel>() {
                    @Override
                    public void subscribe(ObservableEmitter<AppModel> emitter) throws Exception {
                        try
                        {
                            AppModel remoteAppModel = AppUtil.getRemoteAppModel(startAppParamsContext.geteCode(), startAppParamsContext.getAppCode());
                            if (remoteAppModel == null)
                            {
                                // A null remote model becomes a CustomException. onError then
                                // shows its message through formatMessage, which also has its own
                                // default text.
                                emitter.onError(new CustomException("找不到应用"));
                            }
                            else
                            {
                                emitter.onNext(remoteAppModel);
                            }
                        }
                        catch (Throwable ex)
                        {
                            ex.printStackTrace();
                            emitter.onError(ex);
                        }
                    }
                };

                Observable.create(subscribe)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<AppModel>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(AppModel appModel) {

                                if (appModel != null) {
                                    // The fetched model is saved before the check, so startApp
                                    // finds it when it reloads by code. It still goes through the
                                    // existence and version checks there.
                                    appModel.save();

                                    action1.invoke(appModel);
                                }

                            }

                            @Override
                            public void onError(Throwable e) {
                                BaseApplication.Instance.postToast(CustomException.formatMessage(e, "启动应用失败！"), Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onComplete() {

                            }
                        });

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses among download or update, a downgrade prompt, or a direct launch. A missing row, a
     * missing package, or AppVersionChecker reporting a newer version leads to the worker thread
     * below. Otherwise a downgrade opens the prompt, and in every other case the local row is
     * launched directly.
     */
    public static void startApp(final Context context, final IAppApi.StartAppParamsContext startAppParamsContext)
    {
        final AppModel dbModel = AppModel.getByCode(startAppParamsContext.getAppCode());


        boolean isExists = dbModel != null && AppUtil.isExistsApp(context, dbModel, startAppParamsContext.getAppUrl());

        if (!isExists || AppVersionChecker.getInstance().checkHasNews(dbModel))
        {
            // A plain Thread is used because getRemoteAppModel blocks. Dialogs and downloads for
            // types 2 and 6, and the dialog fallback for other types, are posted to uiHandler.
            new Thread()
            {
                @Override
                public void run() {
                    try
                    {
                        // downloadStart is called on this worker thread, before the remote model
                        // is fetched.
                        if (startAppParamsContext.getListener() != null)
                            startAppParamsContext.getListener().downloadStart();

                        final AppModel appModel = AppUtil.getRemoteAppModel(startAppParamsContext.geteCode(), startAppParamsContext.getAppCode());

                        // If the market has no such app, the user gets a toast and the listener
                        // gets downloadCancel instead of downloadFail.
                        if (appModel == null) {
                            CMBaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.app_not_exist), Toast.LENGTH_SHORT);
                            if (startAppParamsContext.getListener() != null)
                                startAppParamsContext.getListener().downloadCancel();

                            return;
                        }

                        // Existence is checked again against the local row. The result only
                        // decides the dialog text and buttons below.
                        final boolean _isExists = dbModel != null
                                && AppUtil.isExistsApp(context, dbModel, startAppParamsContext.getAppUrl());


                        if (appModel.getAppFrameworkType() == 2
                                || appModel.getAppFrameworkType() == 6)// H5 / Weex 应用
                        {
                            CMBaseApplication.uiHandler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    // An app with a built-in URL, or one marked for silent
                                    // install, is downloaded and launched without any prompt or
                                    // network check.
                                    String builtinUrl = BTInstallTaskCore.getBuiltinUrl(appModel);
                                    if (!TextUtils.isEmpty(builtinUrl) || appModel.isSilentInstallation())
                                    {
                                        AppUtil.downloadAndRun(context, new RunAppParamsContext(appModel, startAppParamsContext));
                                    }
                                    else
                                    {
                                        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                                        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                                        // A null active network counts as not Wi-Fi, so being
                                        // offline also leads to the size prompt.
                                        boolean _isWifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;

                                        if (!_isWifi)
                                        {
                                            // The download size from the model is formatted with
                                            // M, K and B units for the prompt text.
                                            String size = FileUtil.getFileSize(appModel.getSize(), "M", "K", "B");
                                            String msg = _isExists
                                                    ? StringUtil.format(UITools.getLocaleTextResource(R.string.check_new_version), size)
                                                    : StringUtil.format(UITools.getLocaleTextResource(R.string.ensure_download_app), size);


                                            String btnOk = null;
                                            String btnCancel = null;
                                            Method.Action action = null;
                                            // A forced update or a missing app gets OK/Cancel, and
                                            // Cancel only reports downloadCancel. An optional
                                            // update gets "update now"/"remind later", and "remind
                                            // later" reports the cancel and then opens the copy
                                            // already installed.
                                            if (appModel.isForceUpdate() || !_isExists)
                                            {
                                                btnOk = UITools.getLocaleTextResource(R.string.ok);
                                                btnCancel = UITools.getLocaleTextResource(R.string.cancel);
                                                action = new Method.Action() {
                                                    @Override
                                                    public void invoke() {
                                                        if (startAppParamsContext.getListener() != null)
                                                            startAppParamsContext.getListener().downloadCancel();
                                                    }
                                                };
                                            }
                                            else
                                            {
                                                btnOk = UITools.getLocaleTextResource(R.string.update_now);
                                                btnCancel = UITools.getLocaleTextResource(R.string.remind_later);
                                                action = new Method.Action() {
                                                    @Override
                                                    public void invoke() {
                                                        if (startAppParamsContext.getListener() != null)
                                                            startAppParamsContext.getListener().downloadCancel();

                                                        AppUtil.startAppCore(context, new RunAppParamsContext(appModel, startAppParamsContext));
                                                    }
                                                };
                                            }

                                            // The confirm button downloads and launches. The
                                            // dialog needs context to be an Activity.
                                            new CommonDialog((Activity)context).showCommonDialog(UITools.getLocaleTextResource(R.string.reminder), false, msg, btnCancel, btnOk, new Method.Action1<String>() {
                                                @Override
                                                public void invoke(String p1)
                                                {
                                                    AppUtil.downloadAndRun(context, new RunAppParamsContext(appModel, startAppParamsContext));
                                                }
                                            }, action);


                                        }
                                        else
                                        {
                                            AppUtil.downloadAndRun(context, new RunAppParamsContext(appModel, startAppParamsContext));
                                        }
                                    }
                                }

                            });
                        }
                        else
                        {
                            // No local row but the package already installed on the device: the
                            // remote model is saved and launched without downloading.
                            if (dbModel == null && AppUtil.isExistsApp(context, appModel))
                            {
                                appModel.save();
                                AppUtil.startAppCore(context, new RunAppParamsContext(appModel, startAppParamsContext));
                            }
                            else
                            {
                                try
                                {
                                    // Otherwise the download URL is handed to the discovery API.
                                    // The download prompt appears only if that call throws.
                                    ModuleApiManager.getDiscoveryApi().invoke(context, appModel.getDownloadUrl(), null);
                                }
                                catch (Throwable ex)
                                {
                                    CMBaseApplication.uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String size = FileUtil.getFileSize(appModel.getSize(), "M", "K", "B");
                                            String msg = null;
                                            String btnOk = null;
                                            String btnCancel = null;
                                            Method.Action cancelAction = null;

                                            // When a copy is installed, the prompt offers "update"
                                            // and "open", and "open" launches the current copy.
                                            // When none is installed it offers OK/Cancel, and
                                            // Cancel has no action.
                                            if (_isExists)
                                            {
                                                msg = StringUtil.format(UITools.getLocaleTextResource(R.string.check_new_version), size);
                                                btnOk = UITools.getLocaleTextResource(R.string.update);
                                                btnCancel = UITools.getLocaleTextResource(R.string.open);
                                                cancelAction = new Method.Action() {
                                                    @Override
                                                    public void invoke() {
                                                        AppUtil.startAppCore(context, new RunAppParamsContext(appModel, startAppParamsContext));
                                                    }
                                                };
                                            }
                                            else
                                            {
                                                msg = StringUtil.format(UITools.getLocaleTextResource(R.string.ensure_download_app), size);
                                                btnOk = UITools.getLocaleTextResource(R.string.ok);
                                                btnCancel = UITools.getLocaleTextResource(R.string.cancel);
                                            }

                                            CommonDialog downloadDialog = new CommonDialog((Activity) context);
                                            downloadDialog.showCommonDialog(UITools.getLocaleTextResource(R.string.reminder), false, msg, btnCancel, btnOk, new Method.Action1<String>() {
                                                @Override
                                                public void invoke(String p1) {
                                                    // Downloads without launching afterwards, and needs
                                                    // context to be a CMBaseActivity.
                                                    AppUtil.downloadApp((CMBaseActivity) context, appModel);
                                                }
                                            }, cancelAction);
                                        }
                                    });


                                }
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        // Any failure on the worker thread, including from getRemoteAppModel, is
                        // shown as a toast through CustomException.formatMessage.
                        e.printStackTrace();
                        BaseApplication.Instance.postToast(CustomException.formatMessage(e, "启动应用失败！"), Toast.LENGTH_SHORT);
                    }

                }
            }.start();


        }
        else if (AppVersionChecker.getInstance().checkIsDownGrade(dbModel))
        {
            // The installed package is newer than the market version: offer to uninstall or keep using it
            new CommonDialog((Activity) context).showCommonDialog(UITools.getLocaleTextResource(R.string.reminder), false,
                    UITools.getString(R.string.the_app_back_please_unload_and_reinstall),
                    UITools.getString(R.string.still_use),
                    UITools.getString(R.string.to_uninstall), new Method.Action1<String>() {
                        @Override
                        public void invoke(String p1) {
                            // Starts the uninstall flow with no callback, so nothing relaunches
                            // the app after removal.
                            AppUtil.uninstall((BaseActivity) context, dbModel, null);
                        }
                    }, new Method.Action() {
                        @Override
                        public void invoke() {
                            // Launches the local row as it is, without downloading.
                            AppUtil.startAppCore(context, new RunAppParamsContext(dbModel, startAppParamsContext));
                        }
                    });
        }
        else
        {
            // The app is present and up to date, so the local row launches without a network call.
            AppUtil.startAppCore(context, new RunAppParamsContext(dbModel, startAppParamsContext));
        }
    }

    /**
     * Downloads a market model and then runs it, using a serialized copy whose download URL is
     * rewritten by scheme. The original model, with its original URL, is what gets saved on
     * success. From here on the context carries the copy, so the app is launched with the copy.
     */
    protected static void downloadAndRun(final Context context, final RunAppParamsContext runAppParamsContext) {

        try {

            final AppModel rawAppModel = runAppParamsContext.getAppModel();
            AppModel cloneAppModel = SerializeUtil.clone(rawAppModel);
            String downloadUrl = HttpRequestClient.getDownloadUrlByScheme(cloneAppModel.getDownloadUrl());
            cloneAppModel.setDownloadUrl(downloadUrl);
            runAppParamsContext.setAppModel(cloneAppModel);
            // downloadAndRunCore wraps this listener again, and that outer wrapper calls
            // startAppCore before its own super.downloadSuccess(). Any handling reached through
            // super, including this save, therefore happens after the launch attempt.
            ForwardDownloadListener forwardDownloadListener = new ForwardDownloadListener(runAppParamsContext.getListener()) {

                @Override
                public void downloadSuccess() {
                    super.downloadSuccess();
                    AppUtil.saveAppModel(rawAppModel);
                }
            };

            runAppParamsContext.setListener(forwardDownloadListener);
            downloadAndRunCore(context, runAppParamsContext);
        }
        catch (Exception ex)
        {
            // Failures such as the copy failing are printed only. The listener is not told, and no
            // toast is shown.
            ex.printStackTrace();
        }
    }

    /**
     * Fills a TaskObject for BTInstallTask from the model. The model code becomes the task's app
     * id and the app URL its start page.
     */
    public static TaskObject createTaskObjectFromAppModel(AppModel appModel)
    {
        TaskObject taskObject = new TaskObject();
        taskObject.setAppId(appModel.getCode());
        taskObject.setAppName(appModel.getName());
        taskObject.setAppVersion(appModel.getVersionName());
        taskObject.setAppVersionCode(appModel.getVersionCode());
        taskObject.setStartPage(appModel.getAppUrl());
        taskObject.setDownloadUrl(appModel.getDownloadUrl());
        taskObject.setSize(appModel.getSize());
        return taskObject;
    }

    /**
     * Searches BUILT_IN_APPS for the entry with this app code and builds a type 2 model whose
     * download URL is the built-in URL and whose version code is the built-in version. It stops
     * after the first match and does nothing when no entry matches.
     */
    public static void startBuiltinApp(Context activity, String appCode, String appUrl, HashMap<String, String> param)
    {
        for (HashMap<String, String> hashMap : ATCompileUtil.ATApp.BUILT_IN_APPS)
        {
            String pAppCode = hashMap.get("appCode");
            String builtinVersion = hashMap.get("builtinVersion");
            if (!pAppCode.equals(appCode)) continue;
            String builtinUrl = hashMap.get("builtinUrl");

            AppModel appModel = new AppModel();
            appModel.setAppFrameworkType(2);
            appModel.setCode(appCode);
            appModel.setDownloadUrl(builtinUrl);
            appModel.setAppUrl(appUrl);
            appModel.setVersionCode(builtinVersion);
            // The check includes the version code, so an installed copy of a different version
            // counts as missing and is installed again before launch.
            boolean isExists = BTSharedPreferences.checkExistApp(activity, appModel.getCode(), appModel.getVersionCode());
            if (isExists)
            {
                AppUtil.startAppCore(activity, appModel, param);
            }
            else{
                // Downloads with no progress dialog and no listener, because this new context has
                // neither.
                RunAppParamsContext runAppParamsContext = new RunAppParamsContext(appModel);
                runAppParamsContext.setAppUrl(appUrl);
                runAppParamsContext.setParam(param);
                AppUtil.downloadAndRunCore(activity, runAppParamsContext);
            }
            break;
        }
    }

    /**
     * Installs the model and launches it on success through a listener wrapper. The launch happens
     * only if the same activity is still in front and the progress dialog, if there is one, is
     * still showing. Dismissing the dialog or leaving the screen cancels the launch, not the
     * download.
     */
    public static void downloadAndRunCore(final Context context, final RunAppParamsContext runAppParamsContext)
    {

        try
        {
            // The front activity is saved here and compared with the current one when the download
            // ends.
            final Activity startActivity = CMBaseApplication.currentActivity;

            ProgressDialog dialog = null;
            if (runAppParamsContext.isWithProgressDialog())
            {
                // If the dialog cannot be shown, for example with a non-Activity context, the work
                // goes on without one instead of failing.
                try {
                    dialog = new ProgressDialog(context);
                    dialog.setMessage(UITools.getLocaleTextResource(R.string.loading));
                    dialog.show();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    dialog = null;
                }
            }

            final ProgressDialog finalDialog = dialog;
            ForwardDownloadListener forwardDownloadListener = new ForwardDownloadListener(runAppParamsContext.getListener())
            {
                @Override
                public void downloadSuccess() {

                    // goon example: with no dialog it is true. With a dialog the user dismissed,
                    // it is false, so the download finishes but nothing opens.
                    boolean goon = finalDialog == null || finalDialog.isShowing();
                    if (startActivity == CMBaseApplication.currentActivity && goon)
                        AppUtil.startAppCore(context, runAppParamsContext);

                    super.downloadSuccess();
                }

                @Override
                public void downloadFail() {

                    // The failure toast is shown only when a dialog was used, is still showing and
                    // the same activity is in front. With no dialog, only the wrapped listener
                    // learns of the failure.
                    if (finalDialog != null && startActivity == CMBaseApplication.currentActivity && finalDialog.isShowing())
                        BaseApplication.Instance.postToast(R.string.app_open_fail, Toast.LENGTH_LONG);

                    super.downloadFail();
                }

                @Override
                public void downloadFinish() {
                    super.downloadFinish();

                    try
                    {
                        // The dialog is dismissed only from downloadFinish, after the wrapped
                        // listener has been told. Errors while dismissing are printed and ignored.
                        if (finalDialog != null && finalDialog.isShowing())
                            finalDialog.dismiss();
                    }
                    catch (Throwable err)
                    {
                        err.printStackTrace();
                    }
                }
            };

            // The wrapper replaces the context's listener, so any later reader of the context sees
            // the wrapped version.
            runAppParamsContext.setListener(forwardDownloadListener);

            AppUtil.install(context, runAppParamsContext.getAppModel(), runAppParamsContext.getListener());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            CMBaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.app_open_fail), Toast.LENGTH_LONG);
        }
    }

    /**
     * Returns the local row for the code. If there is none but an installed Android package has
     * that name, it creates a type 1 row, fills it from the package and saves it. It returns null
     * when neither exists.
     */
    public static AppModel getAppByCode(Context context, String appCode)
    {
        AppModel dbModel = AppModel.getByCode(appCode);
        if (dbModel == null)
        {
            PackageInfo packageInfo = PackageUtil.getPackageInfo(context, appCode);
            if (packageInfo != null)
            {
                dbModel = new AppModel();
                dbModel.setCode(appCode);
                dbModel.setAppFrameworkType(1);

                loadLocalNativeAppInfo(dbModel);

                dbModel.save();
            }
        }

        return dbModel;
    }

    /**
     * Applies only to types 1 and 7. It copies the installed package's label into the name and its
     * versionName into the version code, and leaves the model unchanged when no package is found.
     */
    public static void loadLocalNativeAppInfo(AppModel appModel)
    {
        int appFrameworkType = appModel.getAppFrameworkType();
        if (appFrameworkType != 1  && appFrameworkType != 7)
            return;

        PackageInfo packageInfo = PackageUtil.getPackageInfo(BaseApplication.Instance, appModel.getCorrelateAppCode());
        if (packageInfo != null)
        {
            if (packageInfo.applicationInfo != null)
            {
                PackageManager pm = BaseApplication.Instance.getPackageManager();
                CharSequence label = pm.getApplicationLabel(packageInfo.applicationInfo);
                appModel.setName(label.toString());
            }

            // String concatenation turns a null versionName into the text "null" instead of null.
            appModel.setVersionCode(packageInfo.versionName + "");
        }
    }

    /**
     * A mutable bundle passed down the launch chain. It is filled from a StartAppParamsContext or
     * from a bare model, and the download steps replace its model and listener on the way.
     */
    public static class RunAppParamsContext
    {
        protected AppModel appModel;
        protected String appUrl;
        /**
         * Holds the same map object the caller passed in, so merged action defaults are written
         * into that map.
         */
        protected HashMap<String, String> param;
        protected boolean takeScreenShot;
        protected boolean withProgressDialog;
        protected DownloadListener listener;
        protected String taskAffinityId;
        protected String appTitle;
        protected String appIconUri;
        protected boolean isRunOnTaskAffinity;
        /**
         * Read only by the type 7 branch. When true, context must be an Activity because it is
         * cast for startActivityForResult.
         */
        protected boolean startActivityForResult = false;

        public RunAppParamsContext(AppModel appModel)
        {
            this.appModel = appModel;
        }

        /**
         * Copies every launch setting except startActivityForResult, which stays false. The
         * parameter map is shared by reference, not copied.
         */
        public RunAppParamsContext(AppModel appModel, IAppApi.StartAppParamsContext startAppParamsContext)
        {
            this.appModel = appModel;
            this.appUrl = startAppParamsContext.getAppUrl();
            this.param = startAppParamsContext.getParam();
            this.takeScreenShot = startAppParamsContext.isTakeScreenShot();
            this.withProgressDialog = startAppParamsContext.isWithProgressDialog();
            this.listener = startAppParamsContext.getListener();
            this.taskAffinityId = startAppParamsContext.getTaskAffinityId();
            this.appTitle = startAppParamsContext.getAppTitle();
            this.appIconUri = startAppParamsContext.getAppIconUri();
            this.isRunOnTaskAffinity = startAppParamsContext.isRunOnTaskAffinity();
        }

        public AppModel getAppModel() {
            return appModel;
        }

        /**
         * downloadAndRun calls this to swap in the copy with the rewritten URL.
         */
        public void setAppModel(AppModel appModel) {
            this.appModel = appModel;
        }

        public String getAppUrl() {
            return appUrl;
        }

        public void setAppUrl(String appUrl) {
            this.appUrl = appUrl;
        }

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

        public DownloadListener getListener() {
            return listener;
        }

        /**
         * Each download step calls this to stack its wrapper on top of the previous listener.
         */
        public void setListener(DownloadListener listener) {
            this.listener = listener;
        }

        public String getTaskAffinityId() {
            return taskAffinityId;
        }

        public String getAppTitle() {
            return appTitle;
        }

        public String getAppIconUri() {
            return appIconUri;
        }

        public boolean isRunOnTaskAffinity() {
            return isRunOnTaskAffinity;
        }

        public boolean isStartActivityForResult() {
            return startActivityForResult;
        }

        public void setStartActivityForResult(boolean startActivityForResult) {
            this.startActivityForResult = startActivityForResult;
        }
    }
}

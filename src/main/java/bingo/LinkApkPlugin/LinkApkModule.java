/*
 * Exposes a script-callable method that launches a native plugin app by intent action, first
 * making sure the app is installed and current. startPlugin checks the params and either starts
 * the app at once, or fetches the app model on an IO thread and handles the result on the main
 * thread. needUpdateOrDownload then asks the user whether to download or update. The latest
 * request's code and action are kept in fields so that late callbacks from older requests can be
 * dropped. The stored callbacks report outcomes, including the launched activity's result, and
 * destroying the activity disposes the fetch and clears them.
 */
package bingo.LinkApkPlugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.quaviro.sled.app.AppVersionChecker;
import com.quaviro.sled.common.R;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.IAppApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CommonDialog2;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LinkApkModule extends WXModule {
    /**
     * Error callback of the latest startPlugin call. Later steps, launch failures and
     * onActivityResult report through it, and activity destroy clears it.
     */
    protected JSCallback mError;
    /**
     * Prompt shown by the latest needUpdateOrDownload; while it is showing, startPlugin does
     * nothing.
     */
    protected CommonDialog2 mCommonDialog2;
    /**
     * Success callback of the latest call. It is invoked only from onActivityResult, with the
     * returned result map.
     */
    protected JSCallback mSuccess;
    /**
     * Action and code of the latest request. Asynchronous callbacks compare their captured values
     * with these fields to tell whether they are stale.
     */
    protected String mPluginAction;
    protected String mPluginCode;
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    protected int REQUEST_CODE = 1;
    /**
     * Subscription for the remote app-model fetch; a new fetch disposes it first if it is still
     * live.
     */
    protected Disposable mSubscription;
    /**
     * Download progress dialog, set only once the user accepts a download; while it is showing,
     * startPlugin does nothing.
     */
    protected ProgressDialog mProgressDialog;

    @JSMethod(uiThread = false)
    public void startPlugin(Map<String, Object> params, JSCallback success, @Nullable JSCallback error) {
        // If a prompt or progress dialog is showing, the call is silently ignored and neither
        // callback is invoked.
        if ((mProgressDialog == null || !mProgressDialog.isShowing()) && (mCommonDialog2 == null || !mCommonDialog2.isShowing())) {
            // The callbacks are stored before validation, so later asynchronous steps report to
            // the most recent caller.
            mSuccess = success;
            mError = error;

            // Null or empty params report errorCode 0, and the params appear in the message, so
            // null reads as "params error:null".
            if (params == null || params.isEmpty()) {
                HashMap<String, Object> errorMap = new HashMap<>();
                errorMap.put("errorCode", 0);
                errorMap.put("msg", "params error:" + params);
                if (error != null) {
                    error.invoke(errorMap);
                }
                return;
            }

            // Expected keys are pluginCode and pluginAction (required strings), pluginParams
            // (optional object) and startActivityForResult (optional, false when missing).
            // optString gives an empty string for a missing key, which the check below rejects.
            final JSONObject jsonObject = new JSONObject(params);
            final String pluginCode = jsonObject.optString("pluginCode");
            final String pluginAction = jsonObject.optString("pluginAction");
            // The fields are overwritten before the check, so even a rejected call makes any
            // earlier pending request stale.
            mPluginCode = pluginCode;
            mPluginAction = pluginAction;
            if(TextUtils.isEmpty(mPluginAction) || TextUtils.isEmpty(mPluginCode)){
                HashMap<String, Object> errorMap = new HashMap<>();
                errorMap.put("errorCode", 0);
                errorMap.put("msg", "params error:" + "pluginCode" + pluginCode + "\tpluginAction:" + pluginAction);
                if (error != null) {
                    error.invoke(errorMap);
                }
                return;
            }

            JSONObject paramJson = jsonObject.optJSONObject("pluginParams");
            final boolean startActivityForResult = jsonObject.optBoolean("startActivityForResult");
            // This map is later passed as the "param" extra when it is non-null.
            final HashMap<String, String> hashMap = LinkApkUtil.getHashMap(paramJson);
            boolean isExist = ModuleApiManager.getAppApi().isExistsApp(getActivity(), pluginCode);
            AppModel dbModel = AppModel.getByCode(pluginCode);

            // Fast path: if the app is installed, recorded locally and has no newer version
            // according to the checker, the plugin is started directly.
            if (isExist && (dbModel != null) && !AppVersionChecker.getInstance().checkHasNews(dbModel)) {
                startApkPlugin(pluginCode, pluginAction, startActivityForResult, hashMap);
                return;
            }

            if (isExist && dbModel != null && !AppVersionChecker.getInstance().checkHasNews(dbModel)) { //存在，不需要更新，直接运行
                startApkPlugin(pluginCode, pluginAction, startActivityForResult, hashMap);
            } else {// not installed, not recorded or outdated: fetch the app model from the network
                //判断是否有网络
                if (!NetworkUtil.checkNetwork(getActivity())) {
                    // With no network, errorCode 2 is reported and no fetch is started.
                    HashMap<String, Object> errorMap = new HashMap<>();
                    errorMap.put("msg", "Network unavailable");
                    errorMap.put("errorCode", 2);
                    if (error != null) {
                        error.invoke(errorMap);
                    }
                    return;
                }

                // A previous fetch that is still running is disposed, so only the newest lookup
                // can deliver a result.
                if (mSubscription != null && !mSubscription.isDisposed()) {
                    mSubscription.dispose();
                }
                Observable.create(new ObservableOnSubscribe<GetAppModelResult>() {
                    @Override
                    public void subscribe(ObservableEmitter<GetAppModelResult> emitter) throws Exception {
                        // Every outcome, exceptions included, is emitted through onNext, so
                        // failures reach the caller through onNext's else branch.
                        GetAppModelResult getAppModelResult = new GetAppModelResult();
                        try {
                            // mPluginCode is read when the fetch runs on the IO thread, not the
                            // pluginCode captured when the call was made.
                            AppModel appModel =  ModuleApiManager.getAppApi().getRemoteAppModel(getActivity(), mPluginCode);
                            getAppModelResult.isSuccess = true;
                            getAppModelResult.appModel = appModel;
                            // A null model without an exception becomes errorCode 4, "plugin not
                            // found".
                            if (appModel == null) {
                                getAppModelResult.isSuccess = false;
                                getAppModelResult.errorCode = 4;
                                getAppModelResult.errorMsg = "plugin not found";
                            }
                            emitter.onNext(getAppModelResult);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            getAppModelResult.isSuccess = false;
                            // A timeout maps to errorCode 3; any other throwable maps to -1 with
                            // its message.
                            if (e instanceof SocketTimeoutException) {
                                getAppModelResult.errorCode = 3;
                                getAppModelResult.errorMsg = "SocketTimeoutException";
                            } else {
                                getAppModelResult.errorCode = -1;
                                getAppModelResult.errorMsg = e.getMessage();
                            }
                            emitter.onNext(getAppModelResult);
                        }
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<GetAppModelResult>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                // Kept so that a later startPlugin or an activity destroy can
                                // dispose this fetch.
                                mSubscription = d;
                            }

                            @Override
                            public void onNext(GetAppModelResult getAppModelResult) {
                                // The result is dropped when either action or code differs from
                                // the latest request.
                                if ((mPluginAction != null && !mPluginAction.equals(pluginAction)) || (mPluginCode != null && !mPluginCode.equals(pluginCode))) {
                                    return;
                                }
                                // On success with a model, flow moves on to the install/update
                                // check. Otherwise the emitted code and message go to this call's
                                // own error callback rather than mError.
                                AppModel appModel = getAppModelResult.appModel;
                                if (getAppModelResult.isSuccess && appModel != null) {
                                    needUpdateOrDownload(appModel, pluginCode, pluginAction, startActivityForResult, hashMap);
                                } else {
                                    HashMap<String, Object> errorMap = new HashMap<>();
                                    errorMap.put("msg", getAppModelResult.errorMsg);
                                    errorMap.put("errorCode", getAppModelResult.errorCode);
                                    if (error != null) {
                                        error.invoke(errorMap);
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            // The source emits one result and never signals completion, so this is
                            // never reached.
                            @Override
                            public void onComplete() {

                            }
                        });
            }

        }
    }

    /**
     * First re-checks the installation against the freshly fetched model. If the app is installed
     * and current, the model is saved and the plugin starts with no prompt.
     */
    private void needUpdateOrDownload(final AppModel appModel, final String pluginCode, final String pluginAction, final boolean startActivityForResult, final HashMap<String, String> hashMap) {
        if (ModuleApiManager.getAppApi().isExistsApp(getActivity(), appModel) && !AppVersionChecker.getInstance().checkHasNews(appModel)) {
            appModel.save();
            startApkPlugin(pluginCode, pluginAction, startActivityForResult, hashMap);
            return;
        }

        final String messageText;
        final Method.Action cancelAction;
        final String okString;
        final String cancelString;
        // The size is formatted with the unit labels M, K and B for the prompt text.
        String fileSize = FileUtil.getFileSize(appModel.getSize(), "M", "K", "B");
        // If the app is installed but outdated, the prompt offers to update, and its negative
        // button opens the installed version anyway. If it is not installed, the negative button
        // reports errorCode 5, "user cancelled download".
        if (ModuleApiManager.getAppApi().isExistsApp(getActivity(), pluginCode)) {
            messageText = StringUtil.format(UITools.getLocaleTextResource(R.string.check_new_version), fileSize);
            okString = UITools.getLocaleTextResource(R.string.update);
            cancelString = UITools.getLocaleTextResource(R.string.open);
            cancelAction = new Method.Action() {
                @Override
                public void invoke() {
                    startApkPlugin(pluginCode, pluginAction, startActivityForResult, hashMap);
                }
            };
        } else {
            messageText = StringUtil.format(UITools.getLocaleTextResource(R.string.ensure_download_app), fileSize);
            okString = UITools.getLocaleTextResource(R.string.ok);
            cancelString = UITools.getLocaleTextResource(R.string.cancel);
            cancelAction = new Method.Action() {
                @Override
                public void invoke() {
                    HashMap<String, Object> errorMap = new HashMap<>();
                    errorMap.put("msg", "user cancelled download");
                    errorMap.put("errorCode", 5);
                    if (mError != null) {
                        mError.invoke(errorMap);
                    }
                }
            };
        }

        // Built now but shown only if the user accepts. The number format is blanked so that the
        // "x/100" counter is hidden.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(UITools.getLocaleTextResource(R.string.downloading_please_wait));
        progressDialog.setMax(100);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressNumberFormat("");
        progressDialog.setCancelable(false);
        // This button only dismisses the dialog; nothing here stops the download started below.
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, UITools.getLocaleTextResource(R.string.download_in_the_background), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.dismiss();
            }
        });

        mCommonDialog2 = new CommonDialog2.Builder(getActivity())
                .setMessage(messageText)
                .setCancelable(false)
                .setPositiveButton(okString)
                .setNegativeButton(cancelString)
                .setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, View view, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            progressDialog.show();
                            // Recorded so that startPlugin stays blocked while the progress dialog
                            // is showing.
                            mProgressDialog = progressDialog;
                            // Besides the download listener, two actions are passed: the first
                            // starts the plugin and the second reports errorCode 6, "user
                            // cancelled install". Each acts only if this request is still the
                            // latest.
                            ModuleApiManager.getAppApi().checkAppVersion(appModel, new IAppApi.DownloadListener() {
                                @Override
                                public void downloadStart() {

                                }

                                @Override
                                public void downloadUpdate(int percentage) {
                                    // The percentage fills the 0–100 range set by setMax.
                                    progressDialog.setProgress(percentage);
                                }

                                @Override
                                public void downloadComplete(boolean success, boolean canceled, String message) {
                                    progressDialog.dismiss();
                                    if (!success) {//下载失败
                                        // The failure is reported only if this request is still
                                        // the latest. Here action and code must both match, as in
                                        // the check in onNext.
                                        if (mPluginAction != null && mPluginAction.equals(pluginAction) && mPluginCode != null && mPluginCode.equals(pluginCode)) {
                                            HashMap<String, Object> errorMap = new HashMap<>();
                                            errorMap.put("msg", TextUtils.isEmpty(message) ? "download error" : message);
                                            errorMap.put("errorCode", 7);
                                            if (mError != null) {
                                                mError.invoke(errorMap);
                                            }
                                        }
                                    } else if (success && "already_installed".equals(message)) {
                                        if (mPluginAction != null && mPluginAction.equals(pluginAction) && mPluginCode != null && mPluginCode.equals(pluginCode)) {
                                            startApkPlugin(pluginCode, pluginAction, startActivityForResult, hashMap);
                                        }
                                    }
                                }
                            }, new Method.Action() {
                                @Override
                                public void invoke() {
                                    if (mPluginAction != null && mPluginAction.equals(pluginAction) && mPluginCode != null && mPluginCode.equals(pluginCode)) {
                                        startApkPlugin(pluginCode, pluginAction, startActivityForResult, hashMap);
                                    }
                                }
                            }, new Method.Action() {
                                @Override
                                public void invoke() {
                                    if (mPluginAction != null && mPluginAction.equals(pluginAction) && mPluginCode != null && mPluginCode.equals(pluginCode)) {
                                        HashMap<String, Object> errorMap = new HashMap<>();
                                        errorMap.put("msg", "user cancelled install");
                                        errorMap.put("errorCode", 6);
                                        if (mError != null) {
                                            mError.invoke(errorMap);
                                        }
                                    }
                                }
                            });
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            // Runs the open or cancel behaviour chosen above, depending on whether
                            // the app is installed.
                            cancelAction.invoke();
                        }

                    }
                }).create();
        mCommonDialog2.show();

    }

    /**
     * Builds an intent for the action, kept to the plugin app's package, carrying the params under
     * "param" when present and the login parameters. Nothing happens if the activity is null or
     * destroyed.
     */
    private void startApkPlugin(String packageName, String action, boolean startActivityForResult, HashMap<String, String> hashMap) {
        Activity activity = getActivity();
        if (activity != null && !activity.isDestroyed()) {
            try {
                Intent intent = new Intent();
                intent.setAction(action);
                AppModel appModel = AppModel.getByCode(packageName);
                // A recorded correlated app code overrides the plugin code as the target package.
                // For example, code X with correlated code Y launches in package Y.
                intent.setPackage(appModel != null && !TextUtils.isEmpty(appModel.getCorrelateAppCode()) ? appModel.getCorrelateAppCode() : packageName);
                if (hashMap != null) {
                    intent.putExtra("param", hashMap);
                }
                // Lets the app API add its link parameters to the intent before launch.
                ModuleApiManager.getAppApi().initLinkNativeParams(getActivity(), intent);
                // Only the result-mode launch can lead to onActivityResult and so to the success
                // callback; a plain start never invokes success.
                if (startActivityForResult) {
                    getActivity().startActivityForResult(intent, REQUEST_CODE);
                } else {
                    getActivity().startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                HashMap<String, Object> errorMap = new HashMap<>();
                errorMap.put("errorCode", 1);
                errorMap.put("msg", "action:" + action + " not found");
                if (mError != null) {
                    mError.invoke(errorMap);
                }
            } catch (Exception e) {
                // Any other launch failure reports -1 with the exception's message.
                LogPrint.debug("");
                HashMap<String, Object> errorMap = new HashMap<>();
                errorMap.put("errorCode", -1);
                errorMap.put("msg", e.getMessage());
                if (mError != null) {
                    mError.invoke(errorMap);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results carrying REQUEST_CODE are handled. RESULT_OK passes the "result" extra, or
        // null when there is no data, to the success callback; any other result code reports
        // errorCode -2, "canceled".
        if (REQUEST_CODE == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                Serializable serializable = data == null ? null : data.getSerializableExtra("result");
                HashMap<String, Object> map = (HashMap<String, Object>) serializable;
                if (mSuccess != null) {
                    mSuccess.invoke(map);
                }
            } else {
                HashMap<String, Object> errorMap = new HashMap<>();
                errorMap.put("errorCode", -2);
                errorMap.put("msg", "canceled");
                if (mError != null) {
                    mError.invoke(errorMap);
                }
            }
        }
    }

    /**
     * Assumes the Weex instance's context is an Activity; otherwise the cast throws
     * ClassCastException.
     */
    protected Activity getActivity() {
        Context context = mWXSDKInstance.getContext();
        return (Activity) context;
    }


    @Override
    public void onActivityDestroy() {
        // Disposing stops a pending fetch from reaching onNext. Clearing the callbacks keeps later
        // download or install callbacks from reporting to a destroyed page.
        if (mSubscription != null && !mSubscription.isDisposed()) {
            mSubscription.dispose();
        }
        mSuccess = null;
        mError = null;
        super.onActivityDestroy();
    }
}

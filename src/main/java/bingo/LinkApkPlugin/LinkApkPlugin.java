/*
 * Bridges Cordova web calls to launching a separate Android app by intent action and package, and
 * downloads or updates that app first when needed. execute hands the action name and its arguments
 * to Reflector, and startPlugin has the matching (JSONArray, CallbackContext) shape. startPlugin
 * validates the JSON parameters and launches at once when the app is installed with no newer
 * version. Otherwise it fetches the remote app model on an IO thread and passes it to
 * needUpdateOrDownload on the main thread. That method either launches directly or asks the user,
 * then drives a download behind a progress dialog before startApkPlugin sends the intent. The
 * latest pluginCode and pluginAction are kept in fields so that late callbacks from older requests
 * are ignored, and failures reach callbackContext as a JSON object with msg and errorCode.
 */
package bingo.LinkApkPlugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.quaviro.sled.app.AppVersionChecker;
import com.quaviro.sled.common.R;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.IAppApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CommonDialog2;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.InvocationTargetException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkApkPlugin extends CordovaPlugin {
    /**
     * Callback of the most recent startPlugin call; the async download callbacks and
     * onActivityResult all report through this field, so a newer call redirects them.
     */
    protected CallbackContext callbackContext;
    /**
     * Set only once a download starts; while it is showing, startPlugin drops new calls.
     */
    protected ProgressDialog mProgressDialog;
    /**
     * Confirmation dialog for download or update; while it is showing, startPlugin drops new
     * calls.
     */
    protected CommonDialog2 mCommonDialog2;
    /**
     * Handle of the in-flight remote model fetch, disposed by a new fetch or by onDestroy.
     */
    protected Disposable mSubscription;

    /**
     * Together with mPluginCode this identifies the current request; async callbacks compare their
     * captured values against these fields and stay silent on a mismatch.
     */
    protected String mPluginAction;
    protected String mPluginCode;

    /**
     * Request code passed to startActivityForResult and checked in onActivityResult; its value is
     * 1.
     */
    protected int REQUEST_CODE = 1;
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // 获取当前Activity
        Activity activity = this.cordova.getActivity();

        // The action string is combined with a two-placeholder pattern and passed with the
        // argument types to Reflector. An InvocationTargetException means the reached method
        // itself threw, so its cause is shown in a toast and reported with errorCode -1.
        try {
            Reflector.tryGet(this, action + "({0},{1})", new Object[]{args, callbackContext}, new Class[]{JSONArray.class, CallbackContext.class});
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
            Toast.makeText(activity, ex.getTargetException().getMessage(), Toast.LENGTH_SHORT).show();
            try {
                JSONObject jo = new JSONObject();
                jo.put("msg", wrapException(ex.getTargetException()));
                jo.put("errorCode", -1);
                callbackContext.error(jo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                JSONObject jo = new JSONObject();
                jo.put("msg", wrapException(e));
                jo.put("errorCode", -1);
                callbackContext.error(jo);
            } catch (Exception ex) {
                e.printStackTrace();
            }
        }
        // Always true, so Cordova never treats an action as unknown; errors travel only through
        // the callback.
        return true;
    }

    @Override
    public void onDestroy() {
        // Disposing stops the remote fetch from delivering onNext after the plugin is destroyed.
        if (mSubscription != null && !mSubscription.isDisposed()) {
            mSubscription.dispose();
        }

        super.onDestroy();
    }

    protected void startPlugin(final JSONArray args, final CallbackContext callbackContext) throws Exception {
        // Re-entry guard: while a confirmation or progress dialog is showing, the call returns
        // without touching the callback, so that caller gets no response.
        if ((mProgressDialog != null && mProgressDialog.isShowing()) ||
                mCommonDialog2 != null && mCommonDialog2.isShowing()) {
            return;
        }
        this.callbackContext = callbackContext;

        // Missing or null first argument gives errorCode 0. If the first element is not a JSON
        // object, getJSONObject throws a JSONException, which execute reports as -1.
        if(args == null || args.length() == 0 || args.opt(0) == null){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("errorCode",0);
            jsonObject.put("msg","params error:" + String.valueOf(args));
            callbackContext.error(jsonObject);
            return;
        }
        JSONObject paramsJson = args.getJSONObject(0);
        final String pluginCode = paramsJson.optString("pluginCode");
        final String pluginAction = paramsJson.optString("pluginAction");
        // Overwriting these fields marks this call as the current request and invalidates
        // callbacks from any earlier one.
        mPluginCode = pluginCode;
        mPluginAction = pluginAction;

        // optString yields an empty string for absent keys, so a missing code or action ends here
        // with errorCode 0.
        if(TextUtils.isEmpty(mPluginAction) || TextUtils.isEmpty(mPluginCode)){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("errorCode",0);
            jsonObject.put("msg","params error:" + "pluginCode"+ pluginCode + "\t" + "pluginAction:" + pluginAction);
            callbackContext.error(jsonObject);
            return;
        }
        JSONObject pluginParamsJson = paramsJson.optJSONObject("pluginParams");
        // Defaults to false when absent, so the app is started without waiting for a result.
        final boolean requestCode = paramsJson.optBoolean("startActivityForResult");

        // A null pluginParams object gives a null map, and startApkPlugin then adds no "param"
        // extra.
        final HashMap<String, String> pluginParams = LinkApkUtil.getHashMap(pluginParamsJson);
        boolean isExists = ModuleApiManager.getAppApi().isExistsApp(cordova.getActivity(), pluginCode);
        AppModel dbModel = AppModel.getByCode(pluginCode);
        // Fast path: the app is installed, a local model exists and no newer version is found, so
        // the app launches without any network call.
        if(isExists && dbModel != null){
            if(!AppVersionChecker.getInstance().checkHasNews(dbModel)) {
                startApkPlugin(pluginCode, pluginAction, requestCode, pluginParams);
                return;
            }
        }

        if(isExists && dbModel != null) {
            if(!AppVersionChecker.getInstance().checkHasNews(dbModel)) {
                startApkPlugin(pluginCode, pluginAction, requestCode, pluginParams);
                return;
            }
        }

        // Reached when the app is missing, has no local model or has an update; all of these need
        // the network, and without it the call fails with errorCode 2.
        if(!NetworkUtil.checkNetwork(cordova.getActivity())) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msg","Network unavailable");
            jsonObject.put("errorCode", 2);
            callbackContext.error(jsonObject);
            return;
        }

        // Only one remote fetch stays alive; the previous one is cancelled before the next starts.
        if(mSubscription != null && !mSubscription.isDisposed()){
            mSubscription.dispose();
        }
        Observable
                .create(new ObservableOnSubscribe<GetAppModelResult>() {
                    @Override
                    public void subscribe(ObservableEmitter<GetAppModelResult> observableEmitter) throws Exception {
                        // Exactly one result is emitted and then onComplete, so errors never reach
                        // onError. They become codes instead: 4 for a null model, 3 for a socket
                        // timeout and -1 for anything else.
                        GetAppModelResult getAppModelResult = new GetAppModelResult();
                        try {
                            AppModel appModel = ModuleApiManager.getAppApi().getRemoteAppModel(cordova.getActivity(), pluginCode);
                            getAppModelResult.isSuccess = true;
                            getAppModelResult.appModel = appModel;
                            if(appModel == null) {
                                getAppModelResult.isSuccess = false;
                                getAppModelResult.errorCode = 4;
                                getAppModelResult.errorMsg = "plugin not found";
                            }
                            observableEmitter.onNext(getAppModelResult);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            getAppModelResult.isSuccess = false;
                            if (e instanceof SocketTimeoutException) {
                                getAppModelResult.errorCode = 3;
                                getAppModelResult.errorMsg = "SocketTimeoutException";
                            } else {
                                getAppModelResult.errorCode = -1;
                                getAppModelResult.errorMsg = e.getMessage();
                            }
                            observableEmitter.onNext(getAppModelResult);
                        }finally {
                            observableEmitter.onComplete();
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<GetAppModelResult>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Keeps the disposable so a later call or onDestroy can cancel this fetch.
                        mSubscription = disposable;
                    }

                    @Override
                    public void onNext(GetAppModelResult getAppModelResult) {
                        //已经有另外一次请求了，当前这次就丢弃
                        if((mPluginAction != null && !mPluginAction.equals(pluginAction)) ||
                                (mPluginCode != null && !mPluginCode.equals(pluginCode)))
                            return;
                        // Runs on the main thread because of observeOn, so dialogs can be created
                        // from here.
                        AppModel appModel = getAppModelResult.appModel;
                        if(getAppModelResult.isSuccess && appModel != null) {
                            needUpdateOrDownload(appModel, pluginCode, pluginAction, requestCode, pluginParams);
                        } else {
                            try {
                                JSONObject jo = new JSONObject();
                                jo.put("msg", getAppModelResult.errorMsg);
                                jo.put("errorCode", getAppModelResult.errorCode);
                                callbackContext.error(jo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void needUpdateOrDownload(final AppModel appModel, final String pluginCode, final String pluginAction, final boolean startActivityForResult, final HashMap<String, String> pluginParams) {
        // Re-checks against the fetched model; if it is installed and current, the model is saved
        // before launching.
        if(ModuleApiManager.getAppApi().isExistsApp(cordova.getActivity(), appModel) && !AppVersionChecker.getInstance().checkHasNews(appModel)){
            appModel.save();
            startApkPlugin(pluginCode, pluginAction, startActivityForResult, pluginParams);
        }else {
            String messageFormat;
            String confirmStr;
            String cancelStr;
            final Method.Action cancelAction;
            // Size text shown in both prompts.
            String fileSize = FileUtil.getFileSize(appModel.getSize(), "M", "K", "B");
            // Installed but outdated: the positive button updates and the negative one opens the
            // installed version. Not installed: the positive button downloads and the negative one
            // reports errorCode 5.
            if (ModuleApiManager.getAppApi().isExistsApp(cordova.getActivity(), pluginCode)) {
                messageFormat = UITools.getLocaleTextResource(R.string.check_new_version);
                messageFormat = StringUtil.format(messageFormat, fileSize);
                confirmStr = UITools.getLocaleTextResource(R.string.update);
                cancelStr = UITools.getLocaleTextResource(R.string.open);
                cancelAction = new Method.Action() {
                    @Override
                    public void invoke() {
                        startApkPlugin(pluginCode, pluginAction, startActivityForResult, pluginParams);
                    }
                };
            } else {
                messageFormat = UITools.getLocaleTextResource(R.string.ensure_download_app);
                messageFormat = StringUtil.format(messageFormat, fileSize);
                confirmStr = UITools.getLocaleTextResource(R.string.ok);
                cancelStr = UITools.getLocaleTextResource(R.string.cancel);
                cancelAction = new Method.Action() {
                    @Override
                    public void invoke() {
                        try {
                            JSONObject jo = new JSONObject();
                            jo.put("msg","user cancelled download");
                            jo.put("errorCode", 5);
                            callbackContext.error(jo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
            }

            // Progress runs from 0 to 100 as percent. An empty number format hides the numeric
            // count, and the dialog cannot be dismissed by back or outside taps.
            final ProgressDialog progressDialog = new ProgressDialog(cordova.getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(UITools.getLocaleTextResource(R.string.downloading_please_wait));
            progressDialog.setMax(100);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressNumberFormat("");
            progressDialog.setCancelable(false);
            // Only dismisses the dialog; nothing here cancels the download, and later callbacks
            // still update the dismissed dialog.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, UITools.getLocaleTextResource(R.string.download_in_the_background), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog.dismiss();
                }
            });

            mCommonDialog2 = new CommonDialog2.Builder(cordova.getActivity()).setMessage(messageFormat)
                    .setCancelable(false)
                    .setPositiveButton(confirmStr)
                    .setNegativeButton(cancelStr)
                    .setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, View view, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                progressDialog.show();
                                // Stored only after show(), so the re-entry guard in startPlugin
                                // blocks new calls for as long as the download dialog is visible.
                                mProgressDialog = progressDialog;
                                ModuleApiManager.getAppApi().checkAppVersion(appModel, new IAppApi.DownloadListener() {
                                    @Override
                                    public void downloadStart() {

                                    }

                                    @Override
                                    public void downloadUpdate(int progress) {
                                        // Called with the download percentage, which fits the
                                        // dialog maximum of 100.
                                        progressDialog.setProgress(progress);
                                    }

                                    @Override
                                    public void downloadComplete(boolean isSuccess, boolean isCancel, String msg) {
                                        progressDialog.dismiss();
                                        if (!isSuccess) {
                                            // A failed download is reported as errorCode 7 only if
                                            // this request is still current, falling back to
                                            // "download error" when msg is empty.
                                            if (mPluginAction != null && mPluginAction.equals(pluginAction) &&
                                                    mPluginCode != null && mPluginCode.equals(pluginCode)) {
                                                try {
                                                    JSONObject jo = new JSONObject();
                                                    jo.put("msg", TextUtils.isEmpty(msg) ? "download error" : msg);
                                                    jo.put("errorCode",7);
                                                    callbackContext.error(jo);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } else if(isSuccess && "already_installed".equals(msg)){ //已经安装了
                                            if (mPluginAction != null && mPluginAction.equals(pluginAction) &&
                                                    mPluginCode != null && mPluginCode.equals(pluginCode)) {
                                                startApkPlugin(pluginCode, pluginAction, startActivityForResult, pluginParams);
                                            }
                                        }
                                    }
                                }, new Method.Action() {
                                            @Override
                                            public void invoke() {
                                                // Starts the plugin through this Action, again only
                                                // while this request is current.
                                                if (mPluginAction != null && mPluginAction.equals(pluginAction) &&
                                                        mPluginCode != null && mPluginCode.equals(pluginCode)) {
                                                    startApkPlugin(pluginCode, pluginAction, startActivityForResult, pluginParams);
                                                }
                                            }
                                        },
                                        new Method.Action() {
                                            @Override
                                            public void invoke() {
                                                // Reports errorCode 6, "user cancelled install",
                                                // only while this request is current.
                                                if (mPluginAction != null && mPluginAction.equals(pluginAction) &&
                                                        mPluginCode != null && mPluginCode.equals(pluginCode)) {
                                                    try {
                                                        JSONObject jo = new JSONObject();
                                                        jo.put("msg","user cancelled install");
                                                        jo.put("errorCode",6);
                                                        callbackContext.error(jo);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                });
                            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                // Runs the branch-specific action chosen above: open the installed
                                // version, or report errorCode 5.
                                cancelAction.invoke();
                            }
                        }
                    }).create();
            mCommonDialog2.show();
        }
    }

    private void startApkPlugin(String pluginCode, String pluginAction, boolean startActivityForResult, HashMap<String,String> params) {
        // Nothing is launched and no callback is sent if the activity is gone or destroyed.
        if (cordova.getActivity() == null || cordova.getActivity().isDestroyed())
            return;

        try {
            Intent intent = new Intent();
            intent.setAction(pluginAction);
            AppModel appModel = AppModel.getByCode(pluginCode);
            // Targets the correlated app code stored with the model when one is set, and otherwise
            // the plugin code itself as the package name.
            intent.setPackage(appModel != null && !TextUtils.isEmpty(appModel.getCorrelateAppCode()) ? appModel.getCorrelateAppCode() : pluginCode);
            if (params != null) {
                intent.putExtra("param", params);
            }
            // Both tokens come from shared preferences and are passed so the launched app can use
            // the current session.
            intent.putExtra("accessToken", SharedPrefManager.getInstance(cordova.getActivity()).getAccessToken().token);
            intent.putExtra("refreshToken", SharedPrefManager.getInstance(cordova.getActivity()).getRefreshToken().token);
            if(startActivityForResult){
                // Registers this plugin so onActivityResult reaches it for REQUEST_CODE.
                cordova.setActivityResultCallback(this);
                cordova.getActivity().startActivityForResult(intent,REQUEST_CODE);
            }
            else{
                cordova.getActivity().startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            try {
                JSONObject jo = new JSONObject();
                jo.put("errorCode", 1);
                jo.put("msg", "action:" + pluginAction + " not found");
                callbackContext.error(jo);
            } catch (Exception e1) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            LogPrint.debug(wrapException(e));
            try {
                JSONObject jo = new JSONObject();
                jo.put("errorCode", -1);
                jo.put("msg", wrapException(e));
                callbackContext.error(jo);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LogPrint.debug("");
        super.onActivityResult(requestCode, resultCode, intent);
        // Only results for REQUEST_CODE are handled; any other request code is ignored.
        if(LinkApkPlugin.this.REQUEST_CODE == requestCode){
            if(resultCode == Activity.RESULT_OK) {
                // The launched app returns its data as a serializable HashMap under "result". A
                // missing intent or extra yields an empty JSON object rather than an error.
                HashMap<String, Object> map = intent == null ? null : (HashMap<String, Object>) intent.getSerializableExtra("result");
                callbackContext.success(map == null ? new JSONObject() : new JSONObject(map));
            }
            else if(callbackContext !=null) {
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("errorCode", -2);
                    jo.put("msg", "canceled");
                    callbackContext.error(jo);
                } catch (Exception je) {
                    je.printStackTrace();
                }

            }
        }
    }

    /**
     * Builds the class name followed by the message when one exists. For example, an IOException
     * with message "x" gives "java.io.IOException:x", and a null message gives
     * "java.io.IOException".
     */
    protected String wrapException(Throwable ex)
    {
        String msg = ex.getClass().getName();
        if(ex.getMessage() != null) {
            msg += ":" + ex.getMessage();
        }
        return msg;
    }
}

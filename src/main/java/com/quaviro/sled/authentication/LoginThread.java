/*
 * Runs one login attempt on a worker thread. It drops the previous session, loads server config if
 * needed, signs in through SSO, checks device binding, syncs the current user, and stores
 * credentials and enterprise data. It then reports through onSuccess, onError or onCancel, which
 * subclasses override. A static counter numbers the attempts: each constructor call and each
 * cancel() increments it, and checkLoginNum between steps aborts any attempt that is no longer the
 * latest. The inner TimeOut gives each network step a deadline and, when checkTimeOut is set
 * before start(), polls every second on the main thread and reports an expired step through
 * onError.
 */
package com.quaviro.sled.authentication;

import android.content.Context;
import android.text.TextUtils;

import bingo.sso.client.android.AuthenticationException;
import bingo.sso.client.android.Credentials;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.exception.CancelException;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.exception.ExceptionUtil;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.GLoginRecordModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.EnterpriseUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.ServerConfigManager;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.XmlConfig;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.extension.GsonFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginThread extends Thread {
    protected Context context;
    protected boolean saveLoginInfo;
    protected String loginId;
    protected String passWord;
    protected Credentials.LoginMode loginMode;
    protected int loginNum;
    /**
     * Number of the latest attempt; loginNum keeps the value this instance received at
     * construction.
     */
    protected static int curLoginNumId;
    protected TimeOut timeOut;
    protected boolean checkTimeOut;

    public LoginThread(Context context, String loginId, String passWord, boolean saveLoginInfo, Credentials.LoginMode loginMode) {
        ++curLoginNumId;
        this.context = context;
        this.loginId = loginId;
        this.passWord = passWord;
        this.loginNum = curLoginNumId;
        this.saveLoginInfo = saveLoginInfo;
        this.loginMode = loginMode;
        this.timeOut = null;
        checkTimeOut = false;
    }

    /**
     * Invalidates the running attempt: its next checkLoginNum throws, and its failure is routed to
     * onCancel instead of onError.
     */
    public static void cancel() {
        ++curLoginNumId;
    }

    /**
     * Stops the timeout polling; does nothing when run has not yet created the TimeOut.
     */
    public void dispose() {
        if (timeOut != null) {
            timeOut.dispose();
        }
    }

    public boolean isCheckTimeOut() {
        return checkTimeOut;
    }

    public void setCheckTimeOut(boolean checkTimeOut) {
        this.checkTimeOut = checkTimeOut;
    }

    /**
     * A deadline is set before each network step and reset after it, so only that step can expire;
     * steps run between a reset and the next setting carry no deadline.
     */
    public void run() {
        super.run();

        try {
            timeOut = new TimeOut();
            timeOut.startCheck();
            HttpRequestClient.serverRefuseErrorMessage = null;
            HttpRequestClient.logout();
            ChatConversationManager.getInstance().reset();
            // Server config loads under the default 15 second deadline; SSO and the user sync
            // below get 30 seconds.
            if (!ServerConfigManager.isInited()) {
                timeOut.setStartTime(System.currentTimeMillis());
                ServerConfigManager.loadRemote();
                timeOut.reset();
            }

            // Only the remembered login name depends on saveLoginInfo; saveLoginData stores the
            // name, password and user id regardless.
            if (saveLoginInfo) {
                SharedPrefManager spm = SharedPrefManager.getInstance(BaseApplication.Instance);
                spm.setRememberName(loginId);
            }

            HttpRequest.setCookieStore(null);
            timeOut.setData(System.currentTimeMillis(), 30000L);
            if (!ssoLogin()) {
                throw new Exception("login fail!");
            }
            timeOut.reset();
            checkLoginNum();
            // Filled during device binding; it is stored per user only once the sync below
            // supplies the user id, and only when non-empty.
            OObject<String> bindFlag = new OObject<>();
            timeOut.setStartTime(System.currentTimeMillis());
            bindDeviceStatus(bindFlag);
            timeOut.reset();
            checkLoginNum();
            timeOut.setData(System.currentTimeMillis(), 30000L);
            DUserModel userModel = ModuleApiManager.getAuthApi().syncContextUser();
            timeOut.reset();
            if (!TextUtils.isEmpty(bindFlag.get())) {
                SharedPrefManager.getInstance(context).setLoginFlag(userModel.getUserId(), bindFlag.get());
            }

            checkLoginNum();
            this.saveLoginData(userModel);
            checkLoginNum();
            AuthManager.loginSuccess(userModel.getUserId(), loginId, passWord);
            if (SharedPrefManager.getInstance(context).getChangedEnterpriseFlag(userModel.getUserId())) {
                EnterpriseUtil.changeEnterprise(userModel.getECode(), userModel.getEName());
            }

            checkLoginNum();
            if (!DUserModel.isExists(userModel.getUserId())) {
                userModel.save();
            }

            // Enterprise sync is skipped for the "sole.com" code, and a failure there is logged
            // without failing the login.
            try {
                if (!"sole.com".equals(userModel.getECode())) {
                    timeOut.setStartTime(System.currentTimeMillis());
                    ModuleApiManager.getContactApi().getSelfEnterpriseSync(userModel.getECode());
                    timeOut.reset();
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

            // after getSelfEnterpriseSync has stored the enterprise, whose UI settings XmlConfig reads
            ATCompileUtil.init(XmlConfig.loadDocument(userModel.getECode()));
            ServerConfigManager.trySetAutoCompile();
            EnterpriseUtil.reloadDiskUrl();

            timeOut.dispose();
            this.onSuccess(this.loginNum, userModel);
            // The login record is written only for manual logins, after onSuccess has run.
            if (loginMode == Credentials.LoginMode.manual) {
                GLoginRecordModel recordModel = new GLoginRecordModel();
                recordModel.setUserId(userModel.getUserId());
                recordModel.setLoginId(loginId);
                recordModel.setUserName(userModel.getName());
                recordModel.setPostDescription(userModel.getPostDescription());
                recordModel.setLoginTime(new Date());
                recordModel.save();
            }
        } catch (Throwable e) {
            timeOut.dispose();
            ThrowableExtension.printStackTrace(e);
            boolean isCancelException = ExceptionUtil.getCause(e, CancelException.class) != null;
            // A superseded attempt, including one stopped by checkLoginNum's "login cancel!",
            // fails this check and goes to onCancel; so does any failure caused by a
            // CancelException.
            if (this.loginNum == curLoginNumId && !isCancelException) {
                this.onError(e, this.getErrorMsg(e));
            } else {
                this.onCancel(e);
            }
        }

    }

    /**
     * Protected so subclasses can sign in differently; returning false makes run fail with the
     * generic message.
     */
    protected boolean ssoLogin() throws Exception {
        return HttpRequestClient.login(this.loginId, this.passWord, this.loginMode, ATCompileUtil.AuthType.DEFAULT, false);
    }

    private void saveLoginData(DUserModel userModel) {
        SharedPrefManager spm = SharedPrefManager.getInstance(BaseApplication.Instance);
        spm.setLoginName(this.loginId);
        spm.setLoginUserId(userModel.getUserId());
        spm.setLoginPwd(this.passWord);
        spm.saveECode(userModel.getECode());
        spm.saveEName(userModel.getEName());
        AuthManager.loginSuccess(false);
    }

    // Aborts when a newer login has started or cancel() was called.
    protected void checkLoginNum() throws Exception {
        if (this.loginNum != curLoginNumId) {
            throw new Exception("login cancel!");
        }
    }

    /**
     * Starts from the generic sync-failed text. An unknown host maps to the network message, and
     * auth, custom and I/O exceptions show their own message, so the plain "login fail!" exception
     * shows the generic text.
     */
    protected String getErrorMsg(Throwable e) {
        String msg = this.context.getText(com.quaviro.sled.common.R.string.login_sync_fail).toString();
        if (e instanceof UnknownHostException) {
            msg = UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.problem_with_network_please_check_and_retry);
        } else if (e instanceof AuthenticationException || e instanceof HttpRequestClient.AuthException || e instanceof CustomException || e instanceof IOException) {
            msg = e.getMessage();
        }

        return msg;
    }

    protected void onSuccess(int loginNum, DUserModel userModel) {
    }

    protected void onError(Throwable e, String errorMsg) {
    }

    protected void onCancel(Throwable e) {
    }

    /**
     * Does nothing unless the build enables device security. Status 1 proceeds, 0 and 2 attempt a
     * bind, 3 through 7 each throw their own localized message, and any other value throws a
     * generic one.
     */
    protected static void bindDeviceStatus(OObject<String> bindFlags) throws CustomException {
        if (ATCompileUtil.ATGlobal.HAS_DEVICE_SECURITY) {
            int bindStatus = HttpRequestClient.getDeviceStatus();
            switch (bindStatus) {
                case 0:
                    if (!bindDevice(bindFlags)) {
                        throw new CustomException(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.bind_device_fail));
                    }
                    break;
                case 1:
                    break;
                case 2:
                    if (!bindDevice(bindFlags)) {
                        throw new CustomException(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.bind_device_fail));
                    }
                    break;
                case 3:
                    throw new CustomException(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.forbid_login_msg));
                case 4:
                    throw new CustomException(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.device_lose));
                case 5:
                    throw new CustomException(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.beyond_device_num));
                case 6:
                    throw new CustomException((new StringBuilder()).append(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.user_does_not_exist)).append("。").toString());
                case 7:
                    throw new CustomException(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.serve_exception));
                default:
                    throw new CustomException(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.get_device_data_fail));
            }
        }

    }

    /**
     * Takes the first entry of "results", moves lastUpdatedDate into the server field and clears
     * the local one. It caches the raw JSON in CommonStatic before the orgType check. orgType
     * defaults to 1: 1 is rejected when IS_GZMTR_EXTERNAL is set, 2 when it is not, and other
     * values pass. Any non-custom failure, such as an empty results array, becomes a generic
     * CustomException.
     */
    public static DUserModel getContextUser() throws Exception {
        try {
            JSONObject result = HttpRequestClient.getContextUser();
            JSONArray results = result.getJSONArray("results");
            JSONObject resultJson = results.getJSONObject(0);
            DUserModel userModel = GsonFactory.getGson().fromJson(resultJson.toString(), DUserModel.class);
            userModel.setLastUpdatedDateOnServer(userModel.getLastUpdatedDate());
            userModel.setLastUpdatedDate(null);
            if (StringUtil.isNullOrWhiteSpace(userModel.getUserId())) {
                LogPrint.error(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.get_userid_null));
                throw new CustomException(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.handle_fail));
            } else {
                CommonStatic.currUserJson = resultJson;
                int orgType = JsonUtil.getInteger(resultJson, "orgType", 1);
                if (orgType == 1 && ATCompileUtil.IS_GZMTR_EXTERNAL) {
                    throw new CustomException(StringUtil.format(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.internal_user_not_use), new Object[]{CMBaseApplication.Instance.getText(com.quaviro.sled.common.R.string._app_name)}));
                } else if (orgType == 2 && !ATCompileUtil.IS_GZMTR_EXTERNAL) {
                    throw new CustomException(StringUtil.format(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.external_user_not_use), new Object[]{CMBaseApplication.Instance.getText(com.quaviro.sled.common.R.string._app_name)}));
                } else {
                    return userModel;
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            if (e instanceof CustomException) {
                throw e;
            } else {
                throw new CustomException(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.get_personal_msg_fail));
            }
        }
    }

    /**
     * On failure shows a toast before returning false, after which bindDeviceStatus throws.
     */
    private static boolean bindDevice(OObject<String> bindFlag) {
        boolean bindResult = HttpRequestClient.bindDeviceWithStatus(bindFlag);
        if (bindResult) {
            return true;
        } else {
            CMBaseApplication.Instance.postTopToast(CMBaseApplication.Instance.getText(com.quaviro.sled.common.R.string.login_sync_fail).toString(), 0);
            return false;
        }
    }

    /**
     * Deadline for the current step; a startTime or timeOut of zero means no deadline, which is
     * the state after reset.
     */
    private class TimeOut {
        public static final long DEFAULT_TIMEOUT = 15000L;
        long startTime;
        long timeOut = 15000L;
        private DisposableObserver subscription;

        public TimeOut() {
        }

        public void setData(long startTime, long timeOut) {
            this.startTime = startTime;
            this.timeOut = timeOut;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
            this.timeOut = 15000L;
        }

        /**
         * Example: a startTime of 1000 and a timeOut of 15000 expire once curTime passes 16000,
         * since the gap must exceed the limit.
         */
        public boolean isTimeOut(long curTime) {
            if (this.startTime != 0L && this.timeOut != 0L) {
                return curTime - this.startTime > this.timeOut;
            } else {
                return false;
            }
        }

        /**
         * Clears the deadline first, so a poll that still runs sees no timeout, and then stops the
         * polling.
         */
        public void dispose() {
            this.reset();
            if (this.subscription != null && !this.subscription.isDisposed()) {
                this.subscription.dispose();
            }

        }

        public void reset() {
            this.startTime = 0L;
            this.timeOut = 0L;
        }

        /**
         * Reads checkTimeOut only here, so setting it after run has started has no effect; errors
         * and completion of the interval are ignored.
         */
        public void startCheck() {
            if (LoginThread.this.checkTimeOut) {
                Observable.interval(1L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(this.subscription = new DisposableObserver<Long>() {
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onNext(Long aLong) {
                        LogPrint.debug("LoginThread", "call");
                        // Reporting a timeout does not interrupt the worker thread; polling stops
                        // through dispose before onError runs on the main thread.
                        if (TimeOut.this.isTimeOut(System.currentTimeMillis())) {
                            TimeOut.this.dispose();
                            String errorMsg = UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.login_timeout_please_try_again_later);
                            LoginThread.this.onError(new CustomException(errorMsg), errorMsg);
                        }

                    }
                });
            }
        }
    }
}

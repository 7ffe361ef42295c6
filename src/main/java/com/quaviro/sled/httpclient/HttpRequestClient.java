/*
 * Static HTTP and authentication layer for the app's UAM (OData) server and SSO service. Most
 * calls go through doRequest, which wraps doRequestCore: it refuses to run on the main thread,
 * packs the relative URL onto UAM_URL, retries once, refreshes the token when the response flags
 * it as expired, and unwraps an OData "d" envelope. Login and token renewal share refreshTokenLock
 * and the static flags isAuthed, preventConcurrent and serverRefuseErrorMessage. Once
 * logoutWithServerRefuse sets the message, every later login or refresh fails fast with it. Device
 * binding, password, upload and file-URL helpers sit on top of these calls.
 */
package com.quaviro.sled.httpclient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import bingo.sso.client.android.Authentication;
import bingo.sso.client.android.AuthenticationException;
import bingo.sso.client.android.AuthenticationFailModeException;
import bingo.sso.client.android.Credentials;
import bingo.sso.client.android.Token;
import bingo.sso.client.android.login.LoginHandler;
import bingo.sso.client.android.utils.HttpClientUtils;
import bingo.sso.client.android.utils.HttpUtils;
import bingo.sso.client.android.utils.OpenIdUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.DefaultCreateSchemeRegistryFunction;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.authentication.TokenModel;
import com.quaviro.sled.common.R;
import com.quaviro.sled.eventbus.BGEventBus;
import com.quaviro.sled.eventbus.event.CustomLoginEvent;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.http.ByteArrayFormItem;
import com.quaviro.sled.http.FormItem;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.http.ResponseContext;
import com.quaviro.sled.http.UamApiService;
import com.quaviro.sled.http.ssl.SSLSocketFactoryEx;
import com.quaviro.sled.model.DeviceModel;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.PathUtil;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

import rx.extension.RxHelper;

public class HttpRequestClient {
	public static String TAG = "HTTP";
	public static Authentication mAuthentication;
	public static String serverToken;
	public static String WEB_BASE_URL_SSO = ATCompileUtil.SSO_URL;
    // 登录
    public static boolean login() throws Exception {
        // Holding refreshTokenLock makes the isAuthed check and the login atomic with respect to
        // updateRefreshToken; the nested GetToken(..., true) takes the same lock again, which Java
        // monitors allow because they are reentrant.
        synchronized (refreshTokenLock) {
            // 已经登录过了，就直接返回true
            if (isAuthed)
                return true;

            // Credentials come from the auth module's stored login info; auto mode and the
            // persisted auth type reproduce the user's last login.
            LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
            return login(loginInfo.getLoginId(), loginInfo.getPassWord2(), Credentials.LoginMode.auto,
                    SharedPrefManager.getInstance(BaseApplication.Instance).getAuthType(), true);
        }
    }

    /**
     * The access token is read before waiting on updateTokenLock so a caller that queued behind
     * another refresh can detect that the token has already changed and skip a second refresh.
     */
    public static boolean updateToken() throws Exception {
        String tokenOld = SharedPrefManager.getInstance(BaseApplication.Instance).getAccessToken().token;
        synchronized (updateTokenLock) {
            String tokenNow = SharedPrefManager.getInstance(BaseApplication.Instance).getAccessToken().token;
            // For example, thread A and thread B both read token T1; A refreshes to T2 while B
            // waits; B then sees T1 versus T2 and returns true at once.
            if (!StringUtil.isEqualsNoCaseEmptyOrNull(tokenOld, tokenNow))
                return true;
            boolean isSuccess = false;
            try {
                TokenModel tokenModel = ModuleApiManager.getAuthApi().refreshToken();
                SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(BaseApplication.Instance);
                parseLoginResult(tokenModel, sharedPrefManager);
                isSuccess = true;
            } catch (Throwable ex) {
                // Network failures and HTTP errors other than 401 are rethrown, so a transient
                // outage does not trigger a full re-login; a 401 or any other failure falls
                // through with isSuccess still false.
                ThrowableExtension.printStackTrace(ex);
                // 刷新token时如果报网络异常或者非401的HTTP异常，直接抛出
                if (SwitchServerInterceptor.isNetworkThrowable(ex)) {
                    throw new Exception(ex);
                } else if (ex instanceof HttpException) {
                    HttpException httpException = (HttpException) ex;
                    int errorCode = httpException.code();
                    if (errorCode != 401) {
                        throw new Exception(ex);
                    }
                }
            }

            // Fallback: when the refresh token was rejected, log in again from the stored
            // credentials under refreshTokenLock.
            if (!isSuccess) {
                isSuccess = updateRefreshToken();
            }

            return isSuccess;
        }
    }

    /**
     * Thrown by doRequestCore when it is called on the main looper; it is caught there and wrapped
     * in HttpRequestClientException.
     */
    public static class NetworkOnMainThreadException extends RuntimeException {
    }

    public static class AuthException extends Exception {
        public AuthException(String message) {
            super(message);
        }

        /**
         * Copies the cause's message, so wrapping keeps the original text that is shown to the
         * user.
         */
        public AuthException(Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }

    /**
     * Full re-login used when refreshing fails. It returns true or throws, never false, and it
     * sets isAuthed only on success.
     */
    public static boolean updateRefreshToken() throws Exception {
        synchronized (refreshTokenLock) {
            try {
                // A previous server refusal blocks every re-login until serverRefuseErrorMessage
                // is cleared; within this class it is only ever assigned by
                // logoutWithServerRefuse.
                if (!TextUtils.isEmpty(serverRefuseErrorMessage)) {
                    throw new AuthException(serverRefuseErrorMessage);
                }

                LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
                // Missing credentials mark the account as refused. logoutWithServerRefuse skips
                // its dialog for this exact message, so only the exception reaches the caller.
                if (loginInfo == null) {
                    logoutWithServerRefuse(LOGIN_INFO_EMPTY);
                    throw new AuthException(LOGIN_INFO_EMPTY);
                }

                boolean isSuccess = GetToken(loginInfo.getLoginId(), loginInfo.getPassWord2(), Credentials.LoginMode.auto,
                        SharedPrefManager.getInstance(BaseApplication.Instance).getAuthType(), true);
                if (!isSuccess) {
                    throw new AuthException("获取token失败");
                } else {
                    isAuthed = true;
                }
                // The HTTP layer is handed the cookie store filled by the SSO client, so later
                // requests carry the session cookies.
                HttpRequest.setCookieStore(HttpClientUtils.cookieStore);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                throw e;
            }
        }
        return true;
    }

    // 登录
    public static boolean login(String username, String password, Credentials.LoginMode loginMode,
                                ATCompileUtil.AuthType authType, boolean withLock) throws Exception {

        // Returns true without a network call while isAuthed is set; otherwise it delegates to
        // GetToken, whose withLock flag chooses whether refreshTokenLock is taken.
        if (!isAuthed) {
            return GetToken(username, password, loginMode, authType, withLock);
        } else {
            return isAuthed;
        }
    }

    /**
     * Same password reset as updatePwd, but sent through doRequest, so it gets the shared client,
     * retries, token handling and "d" unwrapping, and it throws instead of returning null.
     */
    public static JSONObject updatePwdPost(String oldPwd, String newPwd) throws Exception {
        JSONObject params = new JSONObject();
        params.put("oldPassword", oldPwd);
        params.put("newPassword", newPwd);
        String serverUrl = "odata/resetpassword?$format=json";
        return doRequest(serverUrl, HttpRequest.HttpType.POST, params, null);
    }

    // 修改密码
    public static JSONObject updatePwd(String oldPwd, String newPwd) throws KeyStoreException, KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException {
        // Uses a fresh DefaultHttpClient against the absolute UAM URL. The body lines are
        // concatenated without separators, a "d" wrapper is removed, and any failure is logged and
        // turned into a null return.
        HttpClient httpClient = new DefaultHttpClient();

        String baseUrl = ATCompileUtil.UAM_URL + "/odata/resetpassword?$format=json";
        StringBuilder builder = new StringBuilder();

        HttpPost post = new HttpPost(baseUrl);
        try {
            post.setEntity(new StringEntity(new JSONObject().put("oldPassword", oldPwd).put("newPassword", newPwd).toString(), "utf-8"));
            post.setHeader("Content-Type", "application/json; charset=utf-8");
            HttpResponse httpResponse = httpClient.execute(post);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            String tempString = bufferedReader.readLine();
            while (tempString != null) {
                builder.append(tempString);
                tempString = bufferedReader.readLine();
            }
            String respString = builder.toString();
            LogPrint.debug("MyTest", "updatePwd:result->" + respString);
            JSONObject respJson = new JSONObject(respString);
            if (respJson.has("d"))
                respJson = respJson.getJSONObject("d");
            return respJson;

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);

        } finally {
            // Shutting down the connection manager in finally releases the one-off client's
            // connections on both success and failure.
            httpClient.getConnectionManager().shutdown();
        }

        return null;
    }

    /**
     * Requests a new password for a login id and email. The query values are URL-encoded, so
     * characters such as '@' or '&' in the email cannot break the query string.
     */
    public static JSONObject getNewPwd(String userCode, String email) throws KeyStoreException, KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException {
        String baseUrl = packUrl("odata/getpassword?loginId=" + URLEncoder.encode(userCode) + "&email=" + URLEncoder.encode(email) + "&$format=json");
        BasicHttpParams params = new BasicHttpParams();
        // Redirects are disabled, so a redirect reply is parsed as the response body itself and
        // normally ends in the null return below.
        params.setParameter("http.protocol.handle-redirects", false);
        SSLSocketFactoryEx sf = new SSLSocketFactoryEx();
        // SSLSocketFactoryEx serves https on 443 with the browser-compatible hostname verifier,
        // while plain http uses port 80.
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        // 注册 http 和 https 端口
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sf, 443));

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

        DefaultHttpClient httpClient = new DefaultHttpClient(ccm, params);

        StringBuilder builder = new StringBuilder();

        HttpGet get = new HttpGet(baseUrl);
        get.setHeader("version", ATCompileUtil.TAG);
        try {
            HttpResponse httpResponse = httpClient.execute(get);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

            String tempString = bufferedReader.readLine();
            while (tempString != null) {
                builder.append(tempString);
                tempString = bufferedReader.readLine();
            }
            String respString = builder.toString();
            JSONObject respJson = new JSONObject(respString);
            if (respJson != null) {
                // getJSONObject throws when "d" is absent; the catch turns that into a null
                // result.
                respJson = respJson.getJSONObject("d");
                return respJson;
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);

        } finally {
            ccm.shutdown();
        }
        return null;

    }

    /**
     * Tries the newer UAM API through Rx first and reads data.status as an int. On any failure it
     * falls back to the OData endpoint, and if that fails too it rethrows the first error when it
     * is a CustomException, otherwise a generic one.
     */
    public static int getDeviceStatus() throws CustomException {
        try {
            String deviceId = DeviceUniqueIdFactory.generateDeviceUniqueId(CMBaseApplication.Instance);
            return RxHelper.getNextFirstResult(UamApiService.Instance.getDeviceStatus(deviceId)).data
                    .get("status").getAsInt();
        } catch (Throwable ex) {
            ThrowableExtension.printStackTrace(ex);
            try {
                return tryOldGetDeviceStatus();
            } catch (Throwable ex2) {
                if (ex instanceof CustomException)
                    throw (CustomException) ex;
                else
                    throw new CustomException("获取设备状态失败！");
            }
        }
    }

    /**
     * Returns -1 when the server sends an empty status string; getString throws JSONException when
     * the key is missing, and Integer.valueOf throws on non-numeric text.
     */
    protected static int tryOldGetDeviceStatus() throws Exception {
        int status = -1;
        String serverUrl = "odata/getDeviceStatus?$format=json&deviceId=" + DeviceUniqueIdFactory.generateDeviceUniqueId(CMBaseApplication.Instance);

        JSONObject obj = doRequest(serverUrl);
        LogPrint.debug("getDeviceStatus:" + obj.toString());
        if (obj.getString("getDeviceStatus") != null && !obj.getString("getDeviceStatus").equals("")) {
            status = Integer.valueOf(obj.getString("getDeviceStatus"));
        }
        return status;
    }

    // 绑定设备
    public static boolean bindDevice() {
        // Binds this device by its generated unique id and phone model sent as encoded query
        // parameters. It answers false on any exception or when the reply has no bindDevice flag.
        boolean result = false;

        String deviceId = DeviceUniqueIdFactory.generateDeviceUniqueId(CMBaseApplication.Instance);
        String deviceType = DeviceUniqueIdFactory.getPhoneModel();
        String url = "odata/bindDevice?$format=json&deviceId=" + URLEncoder.encode(deviceId) + "&deviceType=" + URLEncoder.encode(deviceType);
        try {
            JSONObject obj = doRequest(url);
            LogPrint.debug("bindDevice:" + obj.toString());
            if (obj.has("bindDevice")) {
                result = obj.getBoolean("bindDevice");
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * @description 绑定设备
     * @param bindFlagObject 接收返回状态标志的变量引用
     * @return true:调用接口成功，false:调用接口失败
     */
    public static boolean bindDeviceWithStatus(OObject<String> bindFlagObject) {
        // The reply field bindDeviceWithStatus holds a JSON string, which is parsed again into a
        // DataResult. When isS() is false its message is raised, logged by the catch, and false is
        // returned with bindFlagObject left unchanged.
        boolean result = false;

        String deviceId = DeviceUniqueIdFactory.generateDeviceUniqueId(CMBaseApplication.Instance);
        String deviceType = DeviceUniqueIdFactory.getPhoneModel();
        String url = "odata/bindDeviceWithStatus?$format=json";
        try {
            JSONObject params = new JSONObject();
            params.put("deviceId", deviceId);
            params.put("deviceType", deviceType);
            // The IMEI is read from the application's device info map; it is put into the params
            // even when it is absent from that map.
            params.put("deviceIMEI", CMBaseApplication.getDeviceInfo().get("imei"));

            JSONObject obj = doRequest(url, HttpRequest.HttpType.POST, params, null);
            LogPrint.debug("bindDevice:" + obj.toString());
            JSONObject dataObj = new JSONObject(obj.getString("bindDeviceWithStatus"));
            DataResult<String> bindDeviceStatusFlag = new DataResult<>();
            bindDeviceStatusFlag.init(dataObj);
            if (!bindDeviceStatusFlag.isS()) {
                throw new CustomException(bindDeviceStatusFlag.getM());
            } else {
                bindFlagObject.set(bindDeviceStatusFlag.getR());
            }
            result = true;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    // 解除绑定设备
    public static boolean unbindDevice() {
        // Convenience wrapper that unbinds the device this app is running on.
        String deviceId = DeviceUniqueIdFactory.generateDeviceUniqueId(CMBaseApplication.Instance);
        return unbindDeviceById(deviceId);
    }

    // 解除绑定设备
    public static boolean unbindDeviceById(String deviceId) {
        // Same pattern as bindDevice: false on any exception or when the unbindDevice key is
        // missing; otherwise the server's boolean is returned.
        boolean result = false;

        String url = "odata/unbindDevice?$format=json&deviceId=" + deviceId;
        try {
            JSONObject obj = doRequest(url);
            LogPrint.debug("unbindDevice:" + obj.toString());
            if (obj.has("unbindDevice")) {
                result = obj.getBoolean("unbindDevice");
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * Fetches devices with status=1 and stores each one through DeviceModel.saveDeviceModel. It
     * returns true whenever the request and parsing succeed, even if listDevice is absent and
     * nothing is saved.
     */
    public static boolean getBindDeviceList() {
        try {
            String url = "odata/listDevice?$format=json&status=1";

            JSONObject obj = doRequest(url);
            LogPrint.debug("getBindDeviceList:" + obj.toString());
            if (obj.has("listDevice")) {
                JSONArray deviceList = new JSONArray(obj.getString("listDevice"));
                for (int i = 0; i < deviceList.length(); i++) {
                    JSONObject device = deviceList.getJSONObject(i);
                    DeviceModel deviceModel = new DeviceModel();
                    deviceModel.set_Id(device.getString("id"));
                    deviceModel.setUser_id(device.getString("userId"));
                    deviceModel.setUser_name(device.getString("userName"));
                    deviceModel.setDevice_id(device.getString("deviceId"));
                    deviceModel.setDevice_type(device.getString("deviceType"));
                    deviceModel.setBind_date(device.getString("bindDate"));
                    // status arrives as a string and is converted, so non-numeric text aborts the
                    // loop and makes the method return false.
                    deviceModel.setStatus(Integer.valueOf(device.getString("status")));
                    DeviceModel.saveDeviceModel(deviceModel);
                }
            }
            return true;

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);

            return false;
        }
    }

    // 获取当前登录用户
    public static JSONObject getContextUser() throws Exception {
        // Returns the unwrapped "d" content of the getContextUser query, or null when the body is
        // empty.
        String serverUrl = "odata/$query?q=getContextUser&$inlinecount=allpages&x$verbose=1";
        JSONObject obj;
        obj = doRequest(serverUrl);
        return obj;
    }

    /**
     * Guards login and full re-login; it is final because every synchronized block must see the
     * same monitor.
     */
    protected static final Object refreshTokenLock = new Object();
    /**
     * Separate lock for token refresh, so refreshes queue among themselves and only a failed
     * refresh goes on to take refreshTokenLock.
     */
    protected static Object updateTokenLock = new Object();
    public static final String LOGIN_INFO_EMPTY = "LoginInfo Empty!";
    /**
     * Set by updateRefreshToken and cleared by logout; while it is true, both login overloads
     * return true without contacting the server.
     */
    public static boolean isAuthed = false;
    public static boolean isUpdating = false;

    public static String getWebLoginUrl() {
        return ATCompileUtil.UAM_URL + "/themes/default/modules/common/login/login_sso2.jsp";
    }

    public static String getDownloadFilePath() {
        return ATCompileUtil.UAM_URL + "/ui/upload?action=download&filepath=";
    }

    public static String getUploadFilePath() {
        return ATCompileUtil.UAM_URL + "/ui/upload";
    }

    /**
     * 登出
     */
    public static void logout() {
        // isAuthed is cleared first so concurrent login calls start over instead of reusing the
        // session.
        isAuthed = false;
        // WebView cookie work is done on the main thread: it runs directly there, or is posted to
        // uiHandler from other threads. In the posted case the cookies may still exist when logout
        // returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            clearCookies();
        } else {
            CMBaseApplication.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    clearCookies();
                }
            });
        }
        CMOkHttpClientFactory.logout();
    }

    /**
     * 清理页面cookies
     */
    public static void clearCookies() {
        // Drops the HTTP layer's cookie store, then wipes WebView cookies. createInstance has to
        // come before CookieSyncManager.getInstance, which fails otherwise. Failures are only
        // logged.
        HttpRequest.setCookieStore(null);
        try {
            CookieSyncManager.createInstance(CMBaseApplication.Instance);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            CookieSyncManager.getInstance().sync();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * 创建请求上下文
     */
    public static RequestContext createRequestContext() {
        // Applies the app's chosen locale before each request, then hands back a fresh empty
        // context.
        RequestContext requestContext = new RequestContext();
        UITools.changeLocaleLanguage(BaseApplication.Instance);
        return requestContext;
    }

    /**
     * 创建HttpClient客户端
     */
    public static HttpRequest createHttpClient() throws Exception {

        // Every request shares the global OkHttp client from CMOkHttpClientFactory, the same
        // client that logout resets.
        return new HttpRequest(CMOkHttpClientFactory.getGlobalOkHttpClient());
    }

    /**
     * 执行HTTP请求
     */
    public static JSONObject doRequest(String serverUrl) throws Exception {

        // GET with no body, no request hook, and the default retry count.
        return doRequest(serverUrl, HttpRequest.HttpType.GET, null, null);
    }


    /**
     * 执行HTTP请求，默认重试3次
     */
    public static JSONObject doRequest(String serverUrl, HttpRequest.HttpType type, Object param, Method.Action1E<RequestContext> initRequest) throws Exception {

        // Defaults: tryCount 3, no error-count key, no retry recording.
        return doRequest(serverUrl, type, param, initRequest, 3, null, false);
    }


    /**
     * 执行HTTP请求
     */
    public static JSONObject doRequest(String serverUrl, HttpRequest.HttpType type, Object param, Method.Action1E<RequestContext> initRequest, int tryCount, String errorCountKey, boolean isRecord) throws HttpRequestClientException, JSONException
    {
        return doRequest(serverUrl,type,param,initRequest,tryCount,errorCountKey,isRecord,null);
    }

    /**
     * 执行HTTP请求，返回结果中有 "d" 时取其内容
     */
    public static JSONObject doRequest(String serverUrl, HttpRequest.HttpType type, Object param, Method.Action1E<RequestContext> initRequest, int tryCount, String errorCountKey, boolean isRecord,OObject<ResponseContext> OOresponse) throws HttpRequestClientException, JSONException {
        // Returns null when the response text is null or empty; otherwise it parses the text and,
        // as in an OData verbose reply, replaces the object with its "d" member when that member
        // is present.
        JSONObject result = null;
        String returnString = doRequestCore(serverUrl, type, param, initRequest, tryCount, errorCountKey, isRecord,OOresponse);
        if (!TextUtils.isEmpty(returnString)) {
            result = new JSONObject(returnString);
            if (result.has("d"))
                result = result.getJSONObject("d");
        }
        return result;
    }

    /**
     * Raw-text GET variant, for callers that do not want JSON parsing.
     */
    public static String doRequestCore(String serverUrl) throws Exception {
        return doRequestCore(serverUrl, HttpRequest.HttpType.GET, null, null);
    }

    /**
     * Raw-text variant with the same defaults as the four-argument doRequest.
     */
    public static String doRequestCore(String serverUrl, HttpRequest.HttpType type, Object param, Method.Action1E<RequestContext> initRequest) throws Exception {
        return doRequestCore(serverUrl, type, param, initRequest, 3, null, false,null);
    }
    /**
     * 执行HTTP请求并返回响应文本，请求失败时按 tryCount 重试一次
     */
    public static String doRequestCore(String serverUrl, HttpRequest.HttpType type, Object param, Method.Action1E<RequestContext> initRequest, int tryCount, String errorCountKey, boolean isRecord,OObject<ResponseContext> OOresponse) throws HttpRequestClientException
    {
        // url starts as the unpacked path so HttpRetry.record still has a value if packUrl fails,
        // and it is replaced by the full URL once packing succeeds.
        String url = serverUrl;
        try {
            // The check sits inside the try, so the resulting exception is recorded when isRecord
            // is true and reaches callers wrapped in HttpRequestClientException.
            if (Looper.myLooper() == Looper.getMainLooper())
                throw new NetworkOnMainThreadException();
            IAuthApi authApi = ModuleApiManager.getAuthApi();
            serverUrl = packUrl(serverUrl);
            url = serverUrl;
            HttpRequest httpRequest = HttpRequestClient.createHttpClient();
            RequestContext requestContext = HttpRequestClient.createRequestContext();
            requestContext.setRetryCount(tryCount);

            requestContext.setUrl(serverUrl);
            requestContext.setType(type);
            requestContext.setData(param);
            // When a user is logged in, their user id is passed as the cache extra key.
            if(authApi.isLogin())
                requestContext.setCacheExtraKey(authApi.getLoginInfo().getUserId());
            // PUT and POST always send application/json. Other types get text/json only when no
            // Content-Type is set yet. initRequest runs afterwards, so it can change headers, URL
            // or data last.
            if (type == HttpRequest.HttpType.PUT || type == HttpRequest.HttpType.POST) {
                requestContext.addHeader("Content-Type", "application/json");
            } else {
                if (!requestContext.getHeaders().has("Content-Type"))
                    requestContext.addHeader("Content-Type", "text/json");
            }
            if (initRequest != null)
                initRequest.invoke(requestContext);

            ResponseContext response = null;
            // Only one extra attempt happens here: with tryCount 3 a first failure sets the count
            // to 2 and resends once, and a second failure propagates. With tryCount 0 the first
            // exception is rethrown at once.
            try {
                response = httpRequest.request(requestContext);
            }catch(Exception ex){
                if(requestContext.getRetryCount() > 0) {
                    requestContext.setRetryCount(requestContext.getRetryCount() - 1);
                    response = httpRequest.request(requestContext);
                }else{
                    throw ex;
                }
            }
            // The caller receives the raw response, status and headers, before the success check,
            // so it is available even when an error is thrown.
            if(OOresponse != null)
                OOresponse.set(response);
            try {
                // A token_expired response header triggers updateToken. Refresh errors are
                // swallowed, and the current response is still returned rather than being re-sent
                // with the new token.
                if (JsonUtil.getBoolean(response.getHeaders(), "token_expired")) {
                    updateToken();
                }
            } catch (Throwable ex) {
                ThrowableExtension.printStackTrace(ex);
            }

            int statusCode = response.getStatusCode();
            LogPrint.debug(TAG, "STATUSCODE:" + statusCode);

            String returnString = null;
            try {
                returnString = response.getResponseText();
            } catch (Exception ex) {
                ThrowableExtension.printStackTrace(ex);
            }
            if (!TextUtils.isEmpty(returnString))
                LogPrint.debug(TAG, "RESPONSE:" + returnString);


            // A non-success status becomes an HttpRequestClientException carrying the status and
            // body, with a localized message built from the return_code string and the status, for
            // example 500.
            if (!response.isSuccess())
                throw new HttpRequestClientException(statusCode, returnString, new Exception(StringUtil.format(com.quaviro.sled.util.UITools.getLocaleTextResource(R.string.return_code), statusCode+"")));
            return returnString;
        } catch (AuthenticationException ex) {
            // SSO authentication failures are wrapped without being recorded for retry.
            ThrowableExtension.printStackTrace(ex);
            throw new HttpRequestClientException(ex);
        } catch(OutOfMemoryError ex){
            // An OutOfMemoryError shows a long toast asking the user to close and retry, then
            // surfaces as an ordinary HttpRequestClientException.
            ThrowableExtension.printStackTrace(ex);
            String tipText = com.quaviro.sled.util.UITools.getLocaleTextResource(
                    R.string.oom_close_retry);
            CMBaseApplication.Instance.postToast(
                    tipText, Toast.LENGTH_LONG);
            throw new HttpRequestClientException(new Exception(tipText));
        }
        catch (Exception ex) {
            // This catch also receives the HttpRequestClientException thrown above, so failed
            // statuses are recorded for retry too and are rethrown unchanged.
            ThrowableExtension.printStackTrace(ex);
            if (isRecord)
                HttpRetry.record(errorCountKey, url, type, param);
            if (ex instanceof HttpRequestClientException)
                throw (HttpRequestClientException) ex;
            else
                throw new HttpRequestClientException(ex);
        }
    }

    /**
     * httpCode stays -1 when the failure had no HTTP status, for example a network or parsing
     * error.
     */
    public static class HttpRequestClientException extends Exception {
        public int httpCode = -1;
        public String responseText;
        public Exception innerException;

        public HttpRequestClientException(int httpCode, String responseText, Exception innerException) {
            this.httpCode = httpCode;
            this.responseText = responseText;
            this.innerException = innerException;
        }

        public HttpRequestClientException(Exception innerException) {
            this.innerException = innerException;
        }

        /**
         * The message always comes from innerException, so the localized text built in
         * doRequestCore is what callers display.
         */
        @Override
        public String getMessage() {
            return innerException.getMessage();
        }
    }

    /**
     * Runs doRequest on AsyncTask's worker thread, which satisfies the main-thread check, then
     * reports on the UI thread through the three overridable hooks.
     */
    public static class HttpRequestClientAsyncTask extends AsyncTask<Void, Void, JSONObject> {
        protected String serverUrl;
        protected Object param;
        protected Exception ex;
        protected HttpRequest.HttpType type;
        protected Method.Action1E<RequestContext> initRequest;

        public HttpRequestClientAsyncTask(String serverUrl, HttpRequest.HttpType type, Object param) {
            this(serverUrl, type, param, null);
        }

        public HttpRequestClientAsyncTask(String serverUrl, HttpRequest.HttpType type, Object param, Method.Action1E<RequestContext> initRequest) {
            this.serverUrl = serverUrl;
            this.type = type;
            this.param = param;
            this.initRequest = initRequest;
        }

        /**
         * Any failure is stored in ex instead of being thrown, because onPostExecute uses ex to
         * pick between the success and failure hooks.
         */
        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                return doRequest(serverUrl, type, param, initRequest);
            } catch (Exception ex) {
                ThrowableExtension.printStackTrace(ex);

                this.ex = ex;
            }
            return null;
        }

        /**
         * handleSuccess may receive null when the server returned an empty body; handleComplete
         * runs after either outcome.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if (ex == null)
                handleSuccess(result);
            else
                handleFail(ex);
            handleComplete();
        }

        public void handleSuccess(JSONObject result) {

        }

        public void handleFail(Exception ex) {

        }

        public void handleComplete() {

        }
    }

    /**
     * Once set, it makes every later login, re-login and refresh fail with this message;
     * logoutWithServerRefuse is the only place in this class that assigns it.
     */
    public static String serverRefuseErrorMessage;

    /**
     * Copies the arguments into a LoginContext. withLock false skips refreshTokenLock for callers
     * that already hold it or must not block.
     */
    protected static boolean GetToken(String username, String password, Credentials.LoginMode loginMode,
                                   ATCompileUtil.AuthType authType, boolean withLock) throws AuthException {

        LogPrint.debug("GetToken");
        final LoginContext loginContext = new LoginContext();
        loginContext.setUsername(username);
        loginContext.setPassword(password);
        loginContext.setLoginMode(loginMode);
        loginContext.setAuthType(authType);


        if (withLock) {
            synchronized (refreshTokenLock) {
                return GetTokenWithoutLock(loginContext);
            }
        } else {
            return GetTokenWithoutLock(loginContext);
        }

    }

    /**
     * Login generation counter; it is not atomic, so it is dependable only while callers hold
     * refreshTokenLock.
     */
    static long preventConcurrent = 0;

    /**
     * A login is stale when another login bumped preventConcurrent while this one waited on the
     * server: for example, this call records 5, and a newer call raises the counter to 6, so this
     * result is discarded with the login-timeout message.
     */
    public static boolean GetTokenWithoutLock(LoginContext loginContext) throws AuthException {
        try {
            if (!TextUtils.isEmpty(serverRefuseErrorMessage))
                throw new AuthException(serverRefuseErrorMessage);

            preventConcurrent++;
            long currentPreventConcurrent = preventConcurrent;
            Object loginResult = null;
            // DEFAULT logs in with username and password, WITHOUT_UP uses the SSO v2 flow without
            // credentials, and CUSTOM delegates to an event subscriber. Any other type leaves
            // loginResult null, so the empty-token check below decides.
            if (loginContext.getAuthType() == ATCompileUtil.AuthType.DEFAULT) {
                loginResult = ssoLogin(loginContext.getUsername(), loginContext.getPassword(), loginContext.getLoginMode());
            } else if (loginContext.getAuthType() == ATCompileUtil.AuthType.WITHOUT_UP) {
                loginResult = ssoLogin2();
            } else if (loginContext.getAuthType() == ATCompileUtil.AuthType.CUSTOM) {
                // The event's error and result are read right after post returns, so a custom
                // login handler must fill them in before then.
                CustomLoginEvent customLoginEvent = new CustomLoginEvent();
                customLoginEvent.setLoginContext(loginContext);

                BGEventBus.getInstance().getEventBus().post(customLoginEvent);
                if (customLoginEvent.getError() != null) {
                    throw new RuntimeException(customLoginEvent.getError().getMessage(), customLoginEvent.getError());
                } else {
                    loginResult = customLoginEvent.getResult();
                }
            }

            // 登录期间有新的登录发起，本次结果作废
            if (currentPreventConcurrent != preventConcurrent)
                throw new AuthException(com.quaviro.sled.util.UITools.getLocaleTextResource(R.string.login_has_time_out));


            // Authentication and TokenModel results are stored differently; any other result type
            // leaves the stored tokens unchanged.
            SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(CMBaseApplication.Instance);
            if (loginResult instanceof Authentication)
                parseLoginResult((Authentication) loginResult, sharedPrefManager);
            else if (loginResult instanceof TokenModel) {
                parseLoginResult((TokenModel) loginResult, sharedPrefManager);
            }

            // Both tokens must be stored after the login; otherwise the account is marked refused,
            // which also blocks later logins.
            if (sharedPrefManager.isEmptyAccessToken() || sharedPrefManager.isEmptyRefreshToken()) {
                logoutWithServerRefuse("Token Empty!");
                throw new AuthException("Token Empty!");
            }

            // The auth type is persisted so that login() and updateRefreshToken reuse the same
            // flow later.
            sharedPrefManager.saveAuthType(loginContext.getAuthType());
            //通知服务
            Intent intent = new Intent(CommonStatic.ACTION_UPDATE_TOKEN);
            intent.putExtra("accessToken", sharedPrefManager.getAccessToken().token);
            intent.putExtra("refreshToken", sharedPrefManager.getRefreshToken().token);
            CMBaseApplication.Instance.sendLocalBroadcast(intent);
        } catch (AuthenticationFailModeException ex) {
            // A fail-mode error from the SSO client marks the account refused, and the user sees
            // its message.
            ThrowableExtension.printStackTrace(ex);
            logoutWithServerRefuse(ex.getMessage());
            throw new AuthException(ex.getMessage());
        } catch (Throwable ex) {
            // Everything else, including AuthExceptions raised above, is rewrapped; the
            // AuthException(Throwable) constructor keeps the original message.
            ThrowableExtension.printStackTrace(ex);
            throw new AuthException(ex);
        }

        return true;
    }


    protected static TokenModel ssoLogin(String username, String password, Credentials.LoginMode loginMode) throws Throwable {
        if (!TextUtils.isEmpty(ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX) && !username.endsWith(ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX))
            username += ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX;

        return ModuleApiManager.getAuthApi().getTokenWithPassword(username, password, loginMode);
    }

    // 不传用户名和密码的SSO登录
    protected static Authentication ssoLogin2() throws Exception {

        // Any backslashes produced by the path join are turned into forward slashes before the
        // OpenID query parameters are appended to the SSO v2 URL.
        String serviceUrl = PathUtil.combine(ATCompileUtil.SSO_URL, "v2?").replace("\\", "/");
        serviceUrl += "credential_type=password";
        serviceUrl += "&openid.ex.client_id=" + "clientId";
        serviceUrl += "&openid.ex.get_spec_secret=y";
        serviceUrl += "&openid.ex.get_service_ticket=y";
        serviceUrl += "&openid.mode=checkid_setup";
        serviceUrl += "&openid.ex.client_secret=" + "clientSecret";
        serviceUrl += "&openid.ex.get_oauth_access_token=y";
        HttpRequest httpRequest = new HttpRequest(CMOkHttpClientFactory.getGlobalOkHttpClient());
        RequestContext requestContext = new RequestContext();
        requestContext.setType(HttpRequest.HttpType.GET);
        requestContext.setUrl(serviceUrl);
        requestContext.addHeader("X-Requested-With","XMLHttpRequest");
        // The X-Requested-With header marks this as an AJAX call. The OpenID key-value reply is
        // parsed into a map and turned into an Authentication by the SSO client's LoginHandler.
        ResponseContext responseContext = httpRequest.request(requestContext);

        Map paramsMap = OpenIdUtils.parseResult(responseContext.getData());

        return LoginHandler.staticParseAuthentication(LoginHandler.staticCreateAuthentication(), null
                , paramsMap);
    }


    /**
     * Tokens are stored only when the mode contains "ok" after trimming; a mode of exactly "fail"
     * logs the user out and throws; any other mode stores nothing.
     */
    public static void parseLoginResult(Authentication authentication, SharedPrefManager sharedPrefManager) throws AuthException {
        String mode = authentication.getMode();
        if (mode != null && mode.trim().contains("ok")) {
            Token token = authentication.getAccessToken();
            if (token != null) {
                sharedPrefManager.saveAccessToken(token.getId(), token.getExpires());
            }
            token = authentication.getRefreshToken();
            if (token != null) {
                sharedPrefManager.saveRefreshToken(token.getId(), token.getExpires());
                // The TGT id is stored only together with a refresh token, and it is read without
                // a null check on getToken().
                sharedPrefManager.saveTgtToken(authentication.getToken().getId());
            }
            // The cipher token is saved even when it is null, through the application-wide
            // SharedPrefManager instance rather than the parameter.
            String cipherToken = authentication.getCipherToken();
            SharedPrefManager.getInstance(CMBaseApplication.Instance).saveCipherToken(cipherToken);
        }
        if ("fail".equals(authentication.getMode())) {
            logoutWithServerRefuse(com.quaviro.sled.util.UITools.getLocaleTextResource(R.string.account_appear_exception));
            throw new AuthException(com.quaviro.sled.util.UITools.getLocaleTextResource(R.string.account_appear_exception));
        }
    }

    /**
     * Tokens from the auth module carry no expiry here, so -1 is stored as their expiry.
     */
    public static void parseLoginResult(TokenModel tokenModel,       SharedPrefManager sharedPrefManager){
        sharedPrefManager.saveAccessToken(tokenModel.getAccessToken(), -1);
        sharedPrefManager.saveRefreshToken(tokenModel.getRefreshToken(), -1);
    }


    static {
        // 创建证书库
        HttpUtils.createSchemeRegistryFunction = new DefaultCreateSchemeRegistryFunction();

        // Runs once when the class loads, before any SSO call: it installs the scheme-registry
        // factory, sets a network-error callback that ignores errors, and adds an Accept-Language
        // header with the current app language to every header list the SSO HTTP utilities build.
        HttpUtils.onNetworkErrorFunction = new HttpUtils.OnNetworkErrorFunction() {
            @Override
            public void onError(Throwable ex) {
            }
        };

        HttpClientUtils.onInitHeadersListener = new Method.Action1<java.util.List<Header>>() {
            @Override
            public void invoke(List<Header> headerList) {
                if (headerList != null) {
                    headerList.add(new BasicHeader("Accept-Language", ModuleApiManager.getSettingApi().getCurrentLanguage(BaseApplication.Instance)));
                }
            }
        };
    }

    /**
     * 远程注销
     */
    public static void logoutWithServerRefuse(final String errorMessage) {
        // Marks the account as refused by the server; auto-login is switched off so the next start
        // does not try the stored credentials again.
        LogPrint.debug(TAG, "logoutWithServerRefuse->errorMessage:" + errorMessage);

        serverRefuseErrorMessage = errorMessage;
        SharedPrefManager.getInstance(CMBaseApplication.Instance).setLoginAutoLogin("0");
        // An empty-login-info refusal ends here silently; every other message is shown to the
        // user.
        if (LOGIN_INFO_EMPTY.equals(errorMessage))
            return;

        // Posted to the UI thread because it builds an AlertDialog. The auth module shows the
        // dialog and then logs out; failures are only logged.
        CMBaseApplication.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ModuleApiManager.getAuthApi().showLoginAlertDialog(new Method.Func1<Context, AlertDialog>() {
                        @Override
                        public AlertDialog invoke(Context context) {
                            return new AlertDialog.Builder(context)
                                    .setPositiveButton(com.quaviro.sled.util.UITools.getLocaleTextResource(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setTitle(com.quaviro.sled.util.UITools.getLocaleTextResource(R.string.reminder))
                                    .setMessage(errorMessage)
                                    .create();
                        }
                    });
                    ModuleApiManager.getAuthApi().logout();
                } catch (Exception ex) {
                    ThrowableExtension.printStackTrace(ex);
                }
            }
        });
    }


    /**
     * 上传文件
     *
     * @param date 文件内容
     * @return 上传成功时返回文件路径，否则返回null
     * @throws Exception
     */
    public static String uploadFile(byte[] date) throws Exception {
        // Sends the bytes as a multipart form field named "file" to the upload URL with
        // usefileserver=1. It returns the server's filePath when success is true, otherwise null.
        List<FormItem> file = new ArrayList<FormItem>();
        file.add(new ByteArrayFormItem("file", date));
        LogPrint.debug("MyTest", TAG + "->" + getUploadFilePath());
        JSONObject result = doRequest(getUploadFilePath() + "?usefileserver=1", HttpRequest.HttpType.FORM, file, null);
        LogPrint.debug("MyTest", TAG + "->" + result.toString());
        if (result.getBoolean("success")) {
            return result.getString("filePath");
        }
        return null;
    }

    /**
     * Null or empty paths are returned unchanged.
     */
    public static String getDiskUrl(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        // 相对路径时补全网盘地址
        if (!path.startsWith("http://") && !path.startsWith("https://")) {
            // Relative paths are prefixed with DISK_URL as is, so "a/b.png" becomes DISK_URL +
            // "a/b.png" with no separator added.
            return ATCompileUtil.DISK_URL + path;
        }
        return path;
    }

    /**
     * Resolves a stored file reference to a download URL in three steps: first any storage-scheme
     * URL, then a JSON array describing the file, then a legacy "path||name" string.
     */
    public static String getFileUrl(String fileData) {
        // 根据存储引擎填充地址
        String path = getDownloadUrlByScheme(fileData);
        // For example, [{"filePath":"x/y","diskId":"7","name":"n"}] gives getDownloadFilePath() +
        // "x%2Fy&fileId=7&name=n". Text that is not a JSON array leaves path unchanged.
        try {// json 方式
            JSONArray array = new JSONArray(path);
            JSONObject obj = array.getJSONObject(0);
            String filePath = URLEncoder.encode(JsonUtil.getString(obj, "filePath", ""));
            String fileId = URLEncoder.encode(JsonUtil.getString(obj, "diskId", ""));
            String fileName = URLEncoder.encode(JsonUtil.getString(obj, "name", ""));
            path = getDownloadFilePath() + filePath + "&fileId=" + fileId + "&name=" + fileName;
        } catch (Exception ex) {
            // compatible old data
        }
        // Anything still without "://" is treated as a legacy value whose part before "||" is the
        // server path: "docs/a.pdf||a.pdf" becomes getDownloadFilePath() + "docs/a.pdf".
        if (!TextUtils.isEmpty(path) && path.indexOf("://") == -1) {
            path = getDownloadFilePath() + path.split("\\|\\|")[0];
        }
        return path;
    }


    /**
     * Only STORE URIs are rewritten: crop removes the scheme prefix, and FileStorageClient builds
     * a fetch URL for the remaining disk id. Every other URI is returned unchanged.
     */
    public static String getDownloadUrlByScheme(String url) {
        ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(url);
        switch (scheme) {
            case STORE: {
                String diskId = scheme.crop(url);
                return FileStorageClient.getInstance().makeGetFileUrl(diskId);
            }
            default:
                break;
        }
        return url;
    }

    /**
     * Resolves a path against UAM_URL, the root used by every OData call here.
     */
    public static String packUrl(String serverUrl) {
        return packUrl(ATCompileUtil.UAM_URL, serverUrl);
    }

    /**
     * Joining is delegated to RequestContext.packUrl.
     */
    public static String packUrl(String rootUrl, String serverUrl) {
        return RequestContext.packUrl(rootUrl, serverUrl);
    }

    public static boolean isStartWithHTTP(String strUrl) {
        return strUrl.toLowerCase().startsWith("http://") ||
                strUrl.toLowerCase().startsWith("https://") ? true : false;
    }

}

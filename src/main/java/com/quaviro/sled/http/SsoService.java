/*
 * Builds a Retrofit client for the SSO server's OAuth2 endpoints and wraps it in static helpers
 * that obtain, refresh and exchange tokens. Password grants read the saved login info, append the
 * configured login-name suffix, optionally SM2-encrypt the password, and synchronously take the
 * first TokenModel. A 401 from the token endpoint becomes an AuthException carrying the server's
 * error_description. Every request on this client passes SsoAuthInterceptor, which handles a 401
 * on a non-login request using the body's "referral" field: it resends the request, logs out, logs
 * in again, or refreshes the token and replays. Tokens are read from SharedPrefManager on each
 * call, so a replay sees the values present at that moment.
 */
package com.quaviro.sled.http;

import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;

import bingo.sso.client.android.Credentials;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.AuthManager;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.authentication.TokenModel;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.httpclient.OkHttpClientFactory;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.quaviro.sled.model.DLoginCookieModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.AppSharedPreferences;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.UITools;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.extension.GsonFactory;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.util.List;

import net.lanvevan.link.secure.crypto.sm2.LinkSM2;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import retrofit2.BGRxJavaCallAdapterFactory;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.extension.RxHelper;

public class SsoService {
    public static final String  GRANT_TYPE_TOKEN_CLIENT_CREDENTIALS = "token_client_credentials";

    public static final String GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";
    public static final String GRANT_TYPE_AUTHORIZATION_CODE    = "authorization_code";
    public static final String GRANT_TYPE_REFRESH_TOKEN         = "refresh_token";
    public static final String GRANT_TYPE_PASSWORD              = "password";
    public static final String GRANT_TYPE_PARENT_ACCESS_TOKEN   = "parent_access_token";
    public static final String[] LOGIN_GRANT_TYPE               = {GRANT_TYPE_PASSWORD};

    /**
     * 因refresh_token导致access_token失效，重新获取access_token
     */
    public static final String REFERRAL_TYPE_REFRESH_TOKEN      = "refresh_token";

    /**
     * 保存的密码无效，需要用户手动重新输入密码
     */
    public static final String REFERRAL_TYPE_RELOGIN_LOGOUT     = "relogin";

    /**
     * 重新登录或保存的登录账户无效，重新登录一次
     */
    public static final String REFERRAL_TYPE_RELOGIN_AUTO       = "password_grant";

    /**
     * Server asks for the identical request to be sent again; the interceptor resends it once
     * without touching tokens or headers.
     */
    public static final String REFERRAL_TYPE_RETRY              = "retry";

    /**
     * Assigned by the static initializer, so it is set before any static helper here runs; calling
     * init again replaces it with a new proxy.
     */
    public static ISsoService Instance;
    static {
        init();
    }

    /**
     * The base URL is the compiled SSO URL passed through adjustBaseUrl. The factory's
     * authenticator method is overridden to add SsoAuthInterceptor, so every call made through
     * Instance gets the 401 handling. Gson parses bodies, and calls come back as RxJava
     * Observables.
     */
    public static void init() {
        String ssoUrl = RetrofitRequestClient.adjustBaseUrl(ATCompileUtil.SSO_URL);
        OkHttpClient client = new CMOkHttpClientFactory() {
            @Override
            protected void authenticator(OkHttpClient.Builder builder) {
                builder.addInterceptor(new SsoAuthInterceptor());
            }
        }.createOkHttpClientBuilder().build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.getGson()))
                .addCallAdapterFactory(new BGRxJavaCallAdapterFactory())
                .baseUrl(ssoUrl)
                .build();
        Instance = retrofit.create(ISsoService.class);
    }

    /**
     * HTTP Basic credentials from the compiled client id and secret, Base64-encoded without line
     * breaks. For example, id "a" and secret "b" encode "a:b" and give "Basic YTpi".
     */
    public static String getClientInfoAuthorizationHeader(){
        String linkClientId = ATCompileUtil.ATLogin.SSO_CLIENT_ID;
        String linkClientSecret = ATCompileUtil.ATLogin.SSO_CLIENT_SECRET;
        return "Basic " + new String ( Base64.encode((linkClientId +
                ":" + linkClientSecret).getBytes(), Base64.NO_WRAP) );
    }

    /**
     * Deferred: nothing is read until subscription. The subscribing thread then loads the saved id
     * and password and runs the blocking password grant in auto login mode. An AuthException (a
     * 401 from the token endpoint) also triggers a server-refused logout before it reaches
     * onError; any other error goes straight to onError.
     */
    public static Observable<TokenModel> getTokenWithPassword(){
        return Observable.create(new ObservableOnSubscribe<TokenModel>() {
            @Override
            public void subscribe(ObservableEmitter<TokenModel> emitter) {
                try {
                    LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();

                    String loginId = loginInfo.getLoginId();
                    String pwd = loginInfo.getPassWord2();
                    // The suffix is added only when one is configured and the id does not already
                    // end with it. With suffix "@x", "user1" becomes "user1@x" while "user1@x" is
                    // left as is.
                    if(!TextUtils.isEmpty(ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX)
                            && !loginId.endsWith(ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX)) { // 补全登录名后缀
                        loginId = loginId + ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX;
                    }
                    TokenModel tokenModel = SsoService.getTokenWithPassword(loginId, pwd, Credentials.LoginMode.auto);
                    emitter.onNext(tokenModel);
                    emitter.onComplete();
                }catch (HttpRequestClient.AuthException e){
                    e.printStackTrace();
                    HttpRequestClient.logoutWithServerRefuse(e.getMessage());
                    emitter.onError(e);
                }catch (Throwable e){
                    e.printStackTrace();
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Before any network call, it checks three conditions: a user is logged in, saving passwords
     * is disabled, and the version count is above 3. When all hold, it logs out, shows the relogin
     * message and throws CustomException. Otherwise a 401 HttpException is turned into an
     * AuthException whose message is the body's error_description. It falls back to the default
     * text when the body is missing or is not that JSON; any other failure is rethrown unchanged.
     */
    public static TokenModel getTokenWithPassword(String loginId, String pwd, Credentials.LoginMode loginMode) throws Throwable {
        if(ModuleApiManager.getAuthApi().isLogin()
                && !ATCompileUtil.ATLogin.IS_ALLOW_SAVE_PWD
                && AppSharedPreferences.getCurVerCount() > 3) {
            String msg = UITools.getString(com.quaviro.sled.authentication.R.string.accesstoken_invalid_relogin_please);
            AuthManager.logoutAndshowErrorDialog(msg);
            throw new CustomException(msg);
        }
        try {
            // The enum constant's name is sent as the LoginMode header, e.g. "auto" for
            // LoginMode.auto.
            return _getToken(loginMode.name(), loginId, pwd);
        } catch (Throwable e){
            e.printStackTrace();
            if(e instanceof retrofit2.HttpException){
                retrofit2.HttpException httpE = (retrofit2.HttpException)e;
                if(httpE.code() == 401){
                    String err_desc = "获取token失败";
                    try {
                        String result = httpE.response().errorBody().string();
                        err_desc = new JsonParser().parse(result).getAsJsonObject().get("error_description").getAsString();
                    }catch (Throwable e1){
                        e1.printStackTrace();
                    }
                    throw new HttpRequestClient.AuthException(err_desc);
                }
            }
            throw e;
        }
    }

    /**
     * Uses the same 401-to-AuthException conversion as the three-argument overload, but reads the
     * saved credentials itself. It skips the logged-in and version-count check and passes a null
     * login mode, so Retrofit sends no LoginMode header.
     */
    public static TokenModel getTokenWithoutValidPassword() throws Throwable {
        try{
            LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
            String loginId = loginInfo.getLoginId();
            String pwd = loginInfo.getPassWord2();
            if(!TextUtils.isEmpty(ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX)
                    && !loginId.endsWith(ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX)) { // 补全登录名后缀
                loginId = loginId + ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX;
            }
            return SsoService._getToken(null, loginId, pwd);
        }catch (Throwable e){
            e.printStackTrace();
            if(e instanceof retrofit2.HttpException){
                retrofit2.HttpException httpE = (retrofit2.HttpException)e;
                if(httpE.code() == 401){
                    String err_desc = "获取token失败";
                    try {
                        String result = httpE.response().errorBody().string();
                        err_desc = new JsonParser().parse(result).getAsJsonObject().get("error_description").getAsString();
                    }catch (Throwable e1){
                        e1.printStackTrace();
                    }
                    throw new HttpRequestClient.AuthException(err_desc);
                }
            }
            throw e;
        }
    }

    /**
     * With SM2 configured, the password is encrypted before sending and encrypt_type "sm2" is
     * added. Otherwise encrypt_type is null and Retrofit leaves the field out of the form, as it
     * does for the null code, client_id, client_secret, refresh_token and access_token. The first
     * TokenModel is taken from the Observable synchronously.
     */
    public static TokenModel _getToken(String loginMode, String username, String pwd) throws Throwable{
        String encryptType;
        if(ATCompileUtil.ATLogin.LOGIN_ENCRYPT_TYPE == ATCompileUtil.LoginEncryptType.SM2){
            pwd = LinkSM2.encryptString(pwd);
            encryptType = "sm2";
        }else{
            encryptType = null;
        }
        Observable<TokenModel> observable = Instance.getToken(loginMode, GRANT_TYPE_PASSWORD, getClientInfoAuthorizationHeader(),
                null, null, null,
                username, pwd, null, null, encryptType
        );
        return RxHelper.getNextFirstResult(observable);
    }

    /**
     * Runs the refresh_token grant with the stored refresh token. On an HttpException it reads the
     * error body and looks up a SERVERID_SSO cookie that the WebView cookie store holds for the
     * token URL. It logs both and rethrows the original exception; other exceptions pass through
     * without the extra logging.
     */
    public static TokenModel refreshToken() throws Throwable {
        String refresh_token = getRefreshToken();
        try {
            LogPrint.debug("begin refresh token");
            Observable<TokenModel> observable = Instance.getToken(null, GRANT_TYPE_REFRESH_TOKEN,
                    getClientInfoAuthorizationHeader(),
                    null, null, null, null, null, refresh_token, null, null);
            TokenModel tokenModel =RxHelper.getNextFirstResult(observable);
            LogPrint.debug("end refresh token");
            return tokenModel;
        }catch (retrofit2.HttpException e){
            String reponseText = e.response().errorBody().string();
            String serverIdSso = null;
            try{
                String clearCookieUrl = HttpRequest.packUrl(ATCompileUtil.SSO_URL, "/oauth2/token");
                String setCookie = CookieManager.getInstance().getCookie(clearCookieUrl);
                if(!TextUtils.isEmpty(setCookie)){
                    // The cookie string has the form "k1=v1; k2=v2". Each pair is split on "=" and
                    // trimmed, and the loop stops at the first SERVERID_SSO key. A pair with no
                    // "=" throws, and the catch below then logs an exception message in place of
                    // the cookie value.
                    for(String scookie : setCookie.split(";")){
                        String[] kvs = scookie.split("=");
                        String key = kvs[0].trim();
                        String value = kvs[1].trim();
                        if("SERVERID_SSO".equals(key)){
                            serverIdSso = value;
                            break;
                        }
                    }
                }
            }catch (Throwable t){
                e.printStackTrace();
                serverIdSso = t.getMessage();
            }
            LogPrint.warning("refreshToken fail -> " + String.format("responseText:%s , serverIdSso:%s", reponseText, serverIdSso));
            throw e;
        }
    }

    /**
     * Requests an authorization code for clientId, authorized by the current access token as a
     * Bearer header. The mapped result is the "code" string; if that field is absent or not a
     * string, the whole JSON text is emitted instead of an error.
     */
    public static Observable<String> createAuthzcode(String clientId){
        return Instance.getAuthzcode("Bearer " + getAccessToken(), clientId)
                .map(new Function<JsonObject, String>() {
                    @Override
                    public String apply(JsonObject jsonObject) throws Exception {
                        String code = jsonObject.toString();
                        try {
                            code = jsonObject.get("code").getAsString();
                        }catch (Throwable e1){
                            e1.printStackTrace();
                        }
                        return code;
                    }
                });
    }

    /**
     * Fetches the login cookies bound to this client for the current access token and stored
     * cipher token. Each cookie's relative expiresIn, in seconds, is rewritten in place to an
     * absolute time in epoch milliseconds before Gson maps the array. For example, 3600 read at
     * time T becomes T + 3600000.
     */
    public static Observable<List<DLoginCookieModel>> getLoginCookies(){
        String cip = SharedPrefManager.getInstance(BaseApplication.Instance).getCipherToken();
        return Instance.getLoginCookies(getClientInfoAuthorizationHeader(),
                            ATCompileUtil.ATLogin.SSO_CLIENT_ID, getAccessToken(), cip)
                .map(new Function<JsonObject, List<DLoginCookieModel>>() {
                    @Override
                    public List<DLoginCookieModel> apply(JsonObject result){
                        JsonArray cookies = result.get("tokens").getAsJsonArray();
                        for(JsonElement cookie : cookies){
                            JsonObject ck = cookie.getAsJsonObject();
                            long expiresIn = ck.get("expiresIn").getAsLong();
                            ck.addProperty("expiresIn", System.currentTimeMillis() + expiresIn * 1000);
                        }
                        return GsonFactory.getGson().fromJson(cookies, new TypeToken<List<DLoginCookieModel>>(){}.getType());
                    }
                });
    }

    /**
     * Exchanges the current access token for a token of another client via the parent_access_token
     * grant. The target goes in the client_id form field, while the Authorization header still
     * carries this app's credentials. The Observable is returned unsubscribed.
     */
    public static Observable<TokenModel> authorizeClientToken(String clientId){
        return Instance.getToken(null, GRANT_TYPE_PARENT_ACCESS_TOKEN,
                getClientInfoAuthorizationHeader(),
                null, clientId, null, null, null, null, getAccessToken(), null);
    }

    /**
     * Synchronously fetches a login token for the current access token and returns its login_token
     * field. A response without that field fails with a NullPointerException.
     */
    public static String getLoginToken() throws Throwable{
        JsonObject ret = RxHelper.getNextFirstResult(Instance.getLoginToken(getClientInfoAuthorizationHeader(), getAccessToken()));
        return ret.get("login_token").getAsString();
    }

    /**
     * Read from preferences on every call rather than cached, so the next request uses whatever
     * token was last stored.
     */
    public static String getAccessToken(){
        return SharedPrefManager.getInstance(BaseApplication.Instance).getAccessToken().token;
    }

    public static String getRefreshToken(){
        return SharedPrefManager.getInstance(BaseApplication.Instance).getRefreshToken().token;
    }

    /**
     * OkHttp interceptor for the SSO client that recovers from 401 responses by following the
     * server's referral before the response reaches Retrofit.
     */
    public static class SsoAuthInterceptor implements Interceptor{

        @Override
        public Response intercept(Chain chain) throws IOException {
            try{
                Request request = chain.request();
                Response response = chain.proceed(request);
                // Login requests are excluded, so a rejected password reaches the caller as a 401
                // instead of starting another login or refresh.
                if(response.code() == 401 && !isLoginRequest(request)){
                    String reponseMessage = null;
                    // Refreshing is the fallback when the body cannot be read, is not JSON, or has
                    // no referral field.
                    String referral = REFERRAL_TYPE_REFRESH_TOKEN; //默认使用refresh_token刷新token
                    String err_desc = "未知错误";
                    try {
                        reponseMessage = response.body().string();
                        // Until error_description is found, the message is the default text plus
                        // the raw body, e.g. "未知错误:" followed by the body; it is kept when the
                        // JSON lacks error_description.
                        err_desc += (":" + reponseMessage);
                        JSONObject object = new JSONObject(reponseMessage);
                        referral = JsonUtil.getString(object, "referral", REFERRAL_TYPE_REFRESH_TOKEN);
                        err_desc = JsonUtil.getString(object, "error_description", err_desc);
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                    // "retry" resends the request unchanged. "relogin" logs out and returns the
                    // 401 response. "password_grant" logs in again and replays, unless the request
                    // is itself a refresh-token grant, which falls to the refresh branch. Any
                    // other or missing referral refreshes the token and replays.
                    if(REFERRAL_TYPE_RETRY.equals(referral)){
                        response = chain.proceed(request);
                    }else if(REFERRAL_TYPE_RELOGIN_LOGOUT.equals(referral)){
                        HttpRequestClient.logoutWithServerRefuse(err_desc);
                    }else if(REFERRAL_TYPE_RELOGIN_AUTO.equals(referral)
                            && !isRefreshTokenRequest(request)){
                        response = this.handleReferralTypeReloginAuto(chain, request);
                    }else {
                        response = this.handleReferralTypeRefreshToken(chain, request);
                    }
                }
                return response;
            }catch (Throwable e){
                e.printStackTrace();
                throw new IOException(e);
            }
        }

        /**
         * After logging in again, it copies the request and replaces any non-empty access_token
         * and refresh_token query or form values with the newly stored ones. Unlike the refresh
         * path, it never rewrites the Authorization header.
         */
        protected Response handleReferralTypeReloginAuto(Chain chain, Request request) throws Throwable{
            HttpRequestClient.login();
            Request.Builder rBuilder = request.newBuilder();
            replaceParams(request, rBuilder, "access_token", SsoService.getAccessToken());
            replaceParams(request, rBuilder, "refresh_token", SsoService.getRefreshToken());
            return chain.proceed(rBuilder.build());
        }

        /**
         * After the refresh, the new access token replaces an existing access_token parameter.
         * When the request has no such parameter, the Authorization header is replaced instead,
         * e.g. with "Bearer abc".
         */
        protected Response handleReferralTypeRefreshToken(Chain chain, Request request) throws Throwable{
            HttpRequestClient.updateToken();
            Request.Builder rBuilder = request.newBuilder();
            boolean isFind = this.replaceParams(request, rBuilder, "access_token", SsoService.getAccessToken());
            if(!isFind){
                rBuilder.removeHeader("Authorization")
                        .header("Authorization", "Bearer " + SsoService.getAccessToken());
            }
            return chain.proceed(rBuilder.build());
        }

        /**
         * Replaces a value only when the request already carries it non-empty, and returns whether
         * it did. For GET, every query occurrence is removed and one is appended at the end. For
         * POST with a form body, the form is rebuilt in its original order, replacing each
         * matching entry. Other methods and body types are left alone and return false.
         */
        protected boolean replaceParams(Request request, Request.Builder rBuilder,String key, String value){
            boolean isFind = false;
            if("GET".equals(request.method())){
                HttpUrl url = request.url();
                if(!TextUtils.isEmpty(url.queryParameter(key))){
                    HttpUrl.Builder urlBuilder = url.newBuilder()
                            .removeAllQueryParameters(key)
                            .addQueryParameter(key, value);
                    rBuilder.url(urlBuilder.build());
                    isFind = true;
                }
            }else if("POST".equals(request.method())
                    && request.body() instanceof FormBody){
                FormBody formBody = (FormBody) request.body();
                if(!TextUtils.isEmpty(OkHttpClientFactory.getFormBodyValue(formBody, key))){
                    FormBody.Builder formBodyBuilder = new FormBody.Builder();
                    int len = formBody.size();
                    for(int i=0; i < len ; i++){
                        String pkey = formBody.name(i);
                        String pvalue = formBody.value(i);
                        if(key.equals(pkey)){
                            pvalue = value;
                        }
                        formBodyBuilder.add(pkey, pvalue);
                    }
                    rBuilder.post(formBodyBuilder.build());
                    isFind = true;
                }
            }
            return isFind;
        }

        /** 是否是登录请求 */
        protected static boolean isLoginRequest(Request request){
            // True for a form POST to oauth2/token with no access_token field. That covers
            // password grants and also refresh-token grants, so a 401 on either passes straight to
            // the caller. Parent-access-token grants carry access_token and are not counted as
            // login requests.
            boolean result = false;
            if(request.url().toString().endsWith("oauth2/token")
                    && request.body() instanceof FormBody
                    && TextUtils.isEmpty(OkHttpClientFactory.getFormBodyValue((FormBody)request.body(), "access_token"))) {
                result = true;
            }
            return result;
        }

        /** 是否是刷新token请求 */
        protected static boolean isRefreshTokenRequest(Request request){
            boolean result = false;
            // Matches by URL suffix and a grant_type form value of refresh_token. This keeps a
            // password_grant referral on a refresh request from being answered with a fresh login.
            if(request.url().toString().endsWith("oauth2/token")
                    && request.body() instanceof FormBody
                    && GRANT_TYPE_REFRESH_TOKEN.equals(OkHttpClientFactory.getFormBodyValue((FormBody)request.body(), "grant_type"))) {
                result = true;
            }
            return result;
        }
    }

    public interface ISsoService{
        @FormUrlEncoded
        @POST("oauth2/token")
        Observable<TokenModel> getToken(@Header("LoginMode") String loginMode,              // 客户端登录模式:冲入模式(强制登录/自动登录)
                                        @Field("grant_type") String grant_type,
                                        @Header("Authorization") String authorization,
                                        @Field("code") String code,                            // 当grant_type为authorization_code时产生的授权码
                                        @Field("client_id") String client_id,                  // 客户端id,当没有Authorization和OpenID时使用
                                        @Field("client_secret") String client_secret,
                                        @Field("username") String username,
                                        @Field("password") String password,
                                        @Field("refresh_token") String refresh_token,
                                        @Field("access_token") String access_token,
                                        @Field("encrypt_type") String encrypt_type
        );

        /**
         * The header value is built by the caller; createAuthzcode passes "Bearer " plus the
         * current access token.
         */
        @GET("oauth2/authzcode")
        Observable<JsonObject> getAuthzcode(@Header("Authorization") String clientTokenAuth,
                                            @Query("client_id") String clientId);

        @GET("oauth2/logintoken")
        Observable<JsonObject> getLoginToken(@Header("Authorization") String clientTokenAuth,
                                             @Query("access_token") String token);

        /** access_token获取clientid关联的登录cookies */
        @GET("oauth2/authorize?response_type=create_session&redirect_uri=A&logout_uri=A&responseJson=true")
        Observable<JsonObject> getLoginCookies(@Header("Authorization") String clientTokenAuth, @Query("client_id") String clientId,
                                               @Query("access_token") String accessToken, @Query("cipher_token") String cipher_token);

        /**
         * Takes no Authorization argument; Retrofit URL-encodes clientId into the path segment.
         */
        @GET("clientinfo/{clientId}")
        Observable<SsoClientModel> getClientInfo(@Path("clientId") String clientId);
    }
}

/*
 * Drives QR-code login against the SSO server. LoginByQcode rejects a blank scanned key, then
 * shows a progress dialog and calls startLogin on a worker thread. startLogin posts the key and
 * the auth API's login token to the "create" endpoint. A reply with status "0" ends in a success
 * message and then the caller's action, receiving the full response map; any other outcome ends as
 * an error message in the dialog. doLogin separately posts the key, a nonce and the stored cipher
 * token to the endpoint of a given LoginActionType, and reports whether the server's status
 * matches that action's code.
 */
package com.quaviro.sled.authentication;

import android.content.Context;
import android.widget.Toast;

import bingo.sso.client.android.utils.HttpClientUtils;
import bingo.sso.client.android.utils.OpenIdUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.ProgressDialog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class LoginHelper {

    /**
     * Each constant pairs a status code, compared as a string with the server's "status", with a
     * path segment. For example, CONFIRM posts to SSO_URL + "/qrcode/confirm" and succeeds on
     * status "1".
     */
    public enum LoginActionType {
        /**
         * 创建
         */
        CREATE(0, "create"),
        /**
         * 确定
         */
        CONFIRM(1, "confirm"),
        /**
         * 取消
         */
        CANCEL(10, "cancel");

        int status;
        String url;

        LoginActionType(int status, String url) {
            this.status = status;
            this.url = url;
        }

        public String getStatus() {
            // Decimal text of the code: "0", "1", or "10" for CANCEL.
            return status + "";
        }

        public String getURL() {
            return ATCompileUtil.SSO_URL + "/qrcode/" + url;
        }
    }

    /**
     * A blank or whitespace key only shows a toast and returns, without opening the dialog. The
     * dialog is not cancelable, so it ends only through the success or error call made from the
     * worker thread.
     */
    public static void LoginByQcode(final Context context, final String key, final Method.Action1<Map<String, String>> action) {
        if (StringUtil.isNullOrWhiteSpace(key)) {
            BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.invalid_qr_code), Toast.LENGTH_SHORT);
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(UITools.getLocaleTextResource(R.string.check_login_msg));
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    IAuthApi authApi = ModuleApiManager.getAuthApi();
                    final Map<String, String> ret = startLogin(key, authApi.getLoginToken());
                    if (ret != null) {
                        // Only status "0" counts as success. The action runs after the success
                        // message, gets the whole response map and may be null.
                        if ("0".equals(ret.get("status"))) {
                            progressDialog.success(UITools.getLocaleTextResource(R.string.try_verify_id),
                                    new Method.Action() {
                                        @Override
                                        public void invoke() {
                                            if (action != null) {
                                                action.invoke(ret);
                                            }
                                        }
                                    });
                        } else {
                            // The server's "error" text is shown when present; otherwise the
                            // generic login-check failure text is used.
                            if (ret.containsKey("error")) {
                                progressDialog.error(ret.get("error"), null);
                            } else {
                                progressDialog.error(UITools.getLocaleTextResource(R.string.login_check_fail), null);
                            }
                        }
                    } else
                        progressDialog.error(UITools.getLocaleTextResource(R.string.login_check_fail), null);
                } catch (Throwable throwable) {
                    ThrowableExtension.printStackTrace(throwable);
                    // Network failures and the exceptions startLogin throws for 400 or 500
                    // responses end here, showing the exception message.
                    progressDialog.error(throwable.getMessage(), null);
                }
            }
        }.start();
    }

    /**
     * Code 200 returns the parsed response map; 400 or 500 throws with the server's "error" text.
     * Any other code returns null, which LoginByQcode shows as a generic failure.
     */
    protected static Map<String, String> startLogin(String key, String loginTicket) throws Exception {
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("key", key);
        dataMap.put("loginTicket", loginTicket);
        HttpResponse response = HttpClientUtils.post(LoginActionType.CREATE.getURL(), dataMap);
        int stateCode = response.getStatusLine().getStatusCode();
        Map responseData = OpenIdUtils.parseResponse(response.getEntity().getContent());
        if (stateCode == 200) {
            LogPrint.debug(responseData);
            return responseData;
        } else if (stateCode == 400 || stateCode == 500) {
            throw new Exception((String) responseData.get("error"));
        }
        return null;
    }

    /**
     * Even with code 200, an "error" key throws. Otherwise the result is true only when "status"
     * equals the action's code, e.g. "10" for CANCEL. A code other than 200, 400 or 500 gives
     * false.
     */
    public static boolean doLogin(LoginActionType actionType, String key, String nonce) throws Exception {
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("key", key);
        dataMap.put("nonce", nonce);
        dataMap.put("cipher_token", SharedPrefManager.getInstance(BaseApplication.Instance).getCipherToken());
        HttpResponse response = HttpClientUtils.post(actionType.getURL(), dataMap);
        int stateCode = response.getStatusLine().getStatusCode();
        Map responseData = OpenIdUtils.parseResponse(response.getEntity().getContent());
        if (stateCode == 200) {
            LogPrint.debug(responseData);
            if (responseData.containsKey("error")) {
                throw new Exception((String) responseData.get("error"));
            }
            return actionType.getStatus().equals(responseData.get("status"));
        } else if (stateCode == 400 || stateCode == 500) {
            throw new Exception((String) responseData.get("error"));
        }
        return false;
    }
}

/* Stand-in for the Cordova 2.x API (not served): hands a plugin's result back to the page's callback. */
package org.apache.cordova.api;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {
    public static final int STATUS_OK = 1;
    public static final int STATUS_ERROR = 9;

    private final String callbackId;
    private final CordovaWebView webView;
    private boolean finished;
    private Object lastResult;
    private boolean lastSuccess;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public boolean isFinished() {
        return finished;
    }

    /** The last value sent, for a host that reads results without a page (null before any). */
    public Object getLastResult() {
        return lastResult;
    }

    public boolean isLastSuccess() {
        return lastSuccess;
    }

    public void success() {
        send(true, null, false);
    }

    public void success(String message) {
        send(true, message, false);
    }

    public void success(JSONObject message) {
        send(true, message, false);
    }

    public void success(JSONArray message) {
        send(true, message, false);
    }

    public void success(int message) {
        send(true, message, false);
    }

    public void success(byte[] message) {
        send(true, android.util.Base64.encodeToString(message, android.util.Base64.NO_WRAP), false);
    }

    public void error(String message) {
        send(false, message, false);
    }

    public void error(JSONObject message) {
        send(false, message, false);
    }

    public void error(int message) {
        send(false, message, false);
    }

    /** Sends a result and keeps the page's callback for more results when keepCallback is true. */
    public void sendResult(boolean success, Object message, boolean keepCallback) {
        send(success, message, keepCallback);
    }

    private synchronized void send(boolean success, Object message, boolean keepCallback) {
        if (finished) {
            LOG.w("CallbackContext", "Attempted to send a second callback for ID: " + callbackId);
            return;
        }
        finished = !keepCallback;
        lastResult = message;
        lastSuccess = success;
        // With no web view or callback id, the result is only recorded and no script runs.
        if (webView == null || callbackId == null) {
            return;
        }
        String encoded;
        if (message == null) {
            encoded = "null";
        } else if (message instanceof String) {
            encoded = JSONObject.quote((String) message);
        } else {
            encoded = String.valueOf(message);
        }
        // This stub writes the cordova.callbackFromNative call itself through sendJavascript, with
        // status 1 or 9 only, whereas Cordova wraps the result in a PluginResult and hands that to
        // the web view.
        webView.sendJavascript("cordova.callbackFromNative(" + JSONObject.quote(callbackId) + "," + success + ","
                + (success ? STATUS_OK : STATUS_ERROR) + ",[" + encoded + "]," + keepCallback + ");");
    }
}

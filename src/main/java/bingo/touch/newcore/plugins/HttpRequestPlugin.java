/*
 * Bridges JavaScript HTTP and SOAP calls to native networking. The "ajax" action copies the header
 * object into a map and passes it to sendHttpRequest, either on Cordova's thread pool or on the
 * calling thread. sendHttpRequest builds the request, adds a bearer token for the app's own
 * servers, and refreshes the token and retries on 401. The "ajaxWSDL" action builds a ksoap2
 * envelope and calls the given endpoint. Every finished request, success or error, calls
 * stopProgress, reports through the callback, then runs WakeupMessage to touch a value in the web
 * view.
 */
package bingo.touch.newcore.plugins;

import android.util.Log;

import bingo.touch.newcore.ExCordovaPlugin;
import bingo.touch.newcore.utils.HttpRequest;

import com.quaviro.sled.httpclient.CMOkHttpClientFactory;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import okhttp3.HttpUrl;

public class HttpRequestPlugin extends ExCordovaPlugin {

    /**
     * Number of extra attempts after a 401. With 3, one call can send up to four requests before
     * it reports failure.
     */
    public static int RETRY_TIME = 3;
    private String TAG = HttpRequestPlugin.class.getSimpleName();

    @Override
    public boolean execute(String actions, JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
        if (actions.equals("ajax")) {

            // Argument order: 0 url, 1 data object, 2 method, 3 async flag, 4 content type, 5
            // header object, 6 timeout.
            final String url = args.getString(0);
            final JSONObject data = args.getJSONObject(1);
            final String method = args.getString(2);
            final boolean async = args.getBoolean(3);
            final String contentType = args.getString(4);
            JSONObject header = args.getJSONObject(5);
            final int timeout = args.getInt(6);

            final Iterator<?> headerKeys = header.keys();
            // The headers are copied into a plain map so the worker thread can use them and the
            // Authorization step can add to them.
            final Map<String,String> headers = new HashMap<String,String>();
            while (headerKeys.hasNext()) {
                String key = (String) headerKeys.next();
                String value = header.getString(key);
                headers.put(key, value);
            }
            final CallbackContext cc = callbackContext;
            // With async, the request runs on Cordova's thread pool and execute returns at once.
            // Otherwise it blocks the thread that called execute until the callback has been sent.
            if (async) {
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendHttpRequest(url, data, method, contentType, headers,
                                    timeout, cc,RETRY_TIME);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // JSON errors from reading the data are reported as a plain message,
                            // not as the {code, returnValue} object used elsewhere.
                            cc.error(e.getMessage());
                        }
                    }
                };
                cordova.getThreadPool().execute(run);
            } else {
                // 同步
                sendHttpRequest(url, data, method, contentType, headers, timeout, cc,RETRY_TIME);
            }

            return true;
        } else if (actions.equals("ajaxWSDL")) {

            CallWSDL(args, callbackContext);
            return true;

        } else {
            return false;
        }

    }

    private void CallWSDL(JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        // SOAP argument order: 0 method name, 1 parameters object, 2 namespace, 3 endpoint URL, 4
        // async flag, 5 timeout.
        final String methodName = args.getString(0);
        final String nameSpace = args.getString(2);
        final String endPoint = args.getString(3);
        // The SOAPAction is the namespace and the method name simply joined. For example,
        // namespace "urn:svc/" and method "GetUser" give "urn:svc/GetUser".
        final String soapAction =  nameSpace + methodName;
        final SoapObject rpc = new SoapObject(nameSpace, methodName);
        final JSONObject data = args.getJSONObject(1);
        if (!data.equals(null)) {
            Iterator<?> dataKeys = data.keys();
            while (dataKeys.hasNext()) {
                String key = (String) dataKeys.next();
                String value = data.getString(key);
                // Every parameter is sent as a string property, in the order the JSON key iterator
                // yields them.
                rpc.addProperty(key, value);
            }
        }
        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER10);
        envelope.bodyOut = rpc;// 设置是否调用的是.Net开发的WebService
        // An endpoint URL containing ".asmx" switches the envelope to .NET encoding; any other URL
        // keeps the default.
        if(endPoint.contains(".asmx"))envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);
        final int timeout = args.getInt(5);
        final HttpTransportSE transport = new HttpTransportSE(endPoint, timeout);
        final CallbackContext cc = callbackContext;
        boolean async=args.getBoolean(4);

        if (async) {
            ExecutorService threadPool = cordova.getThreadPool();
            final CallbackContext callbackCopy = cc;

            threadPool.execute(new Runnable() {
                public void run() {
                    try {
                        transport.call(soapAction, envelope);
                        // Only the first property of the response body is returned, converted with
                        // toString. A body that is not a SoapObject, or has no properties, throws
                        // and becomes an error callback.
                        String result = ((SoapObject) envelope.bodyIn)
                                .getProperty(0).toString();
                        Log.i(TAG, result);

                        stopProgress();
                        Log.i(TAG, "开始执行回调...");
                        callbackCopy.success(result);
                        WakeupMessage();
                        Log.i(TAG, "结束执行回调...");

                    } catch (Exception e) {
                        e.printStackTrace();
                        stopProgress();
                        callbackCopy.error(e.getMessage());
                        WakeupMessage();
                    }

                }
            });

        } else {
            final HttpTransportSE transportCopy = transport;
            try {
                transportCopy.call(soapAction, envelope);

                // Same extraction as the async path.
                String result = ((SoapObject) envelope.bodyIn).getProperty(0)
                        .toString();
                Log.i(TAG, result);
                Log.i(TAG, "开始执行回调。。。");
                stopProgress();
                cc.success(result);
                WakeupMessage();

            } catch (Exception e) {
                e.printStackTrace();
                stopProgress();
                cc.error(e.getMessage());
                WakeupMessage();
            }

        }

    }

    /**
     * Writes a debug line with a local timestamp; it marks the start, end and callback of each
     * request.
     */
    private void logReq(String murl, String msg){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        LOG.d(TAG, msg+" Request:"+murl+" at :"+df.format(new Date()));
    }

    private void sendHttpRequest(String murl,JSONObject data,String method,
                                 String contentType,Map<String,String> headers,
                                 int  timeout,CallbackContext cc,int retryTime) throws JSONException {

        // murl stays unchanged so that a retry resends to the original address.
        String url = murl;


        logReq(url, "Start");

        HttpRequest request = null;
        int code=0;
        JSONObject result = new JSONObject();
        // Body fields are flattened to strings. For GET they become query parameters, and for form
        // posts they become the encoded body; JSON posts send the original data object instead.
        Map<String, String> params = new HashMap<String, String>();
        Iterator<?> paramsKeys = data.keys();
        while (paramsKeys.hasNext()) {
            String key = (String) paramsKeys.next();
            String value = data.getString(key);
            params.put(key, value);
        }

        HttpUrl httpUrl = HttpUrl.parse(url);
        // The bearer token is added only when the URL parses and is recognised as the app's own
        // server. put replaces any Authorization header the caller gave, and each retry fetches
        // the token again.
        if (httpUrl != null && CMOkHttpClientFactory.isOwnServer(httpUrl)) {
            Object accessToken = exCordova.getAccessToken();
            headers.put("Authorization", "Bearer " + accessToken);//OAuth2
        }

        try{
            if (method.equalsIgnoreCase("GET")) {

                request = HttpRequest.get(url, params, true)
                        .connectTimeout(timeout).readTimeout(timeout)
                        .headers(headers);
            } else if (method.equalsIgnoreCase("POST")) {
                //保证支持stream的contentType的标识
                if(data.optString("orgin", "").equals("stream")){
                    // A data field "orgin" equal to "stream" forces the JSON branch, whatever
                    // content type was passed.
                    contentType = "application/json";
                }

                // Content types are matched ignoring case. Anything other than form or JSON falls
                // to the last branch, which still labels the body application/json.
                if (contentType.equalsIgnoreCase("application/x-www-form-urlencoded")) {
                    request = HttpRequest.post(url)
                            .connectTimeout(timeout).readTimeout(timeout)
                            .headers(headers)
                            .contentType("application/x-www-form-urlencoded",
                                    "UTF-8").form(params, "UTF-8");
                } else if (contentType.equalsIgnoreCase("application/json")) {
                    // getBytes uses the platform default charset, which is UTF-8 on Android,
                    // matching the declared charset.
                    request = HttpRequest.post(url)
                            .connectTimeout(timeout).readTimeout(timeout)
                            .headers(headers)
                            .contentType("application/json", "UTF-8")
                            .send(new ByteArrayInputStream(data.toString().getBytes()));
                } else {
                    request = HttpRequest.post(url)
                            .connectTimeout(timeout).readTimeout(timeout)
                            .headers(headers)
                            .contentType("application/json", "UTF-8")
                            .send(data.toString());

                }
            } else {
                // Methods other than GET and POST never reach the network and report code 0.
                result.put("code", code);
                result.put("returnValue", "Unsupported method: " + method);
                stopProgress();
                cc.error(result);
                WakeupMessage();
                return;
            }
            // Statuses 200–299 succeed. 401 triggers a token refresh and a retry. Any other
            // status, such as 404 or 500, goes to the error callback with the response body as
            // returnValue.
            code = request.code();
            String strBody = request.body();
            result.put("code", code);
            result.put("returnValue", strBody);
            if (code >= 200 && code < 300) {
                stopProgress();
                logReq(url, "End");

                cc.success(result);

                logReq(url, "Callback");
                WakeupMessage();

            } else if (code ==401){
                        // 授权过期
                exCordova.refreshSSOToken();

                // The count goes down on each recursion. Under repeated 401s it runs 3, 2, 1, 0,
                // and only the call holding 0 reports the error, so the callback fires once.
                if (retryTime > 0) {
                    sendHttpRequest(murl, data, method, contentType, headers,
                            timeout, cc, retryTime - 1);
                    // Returning here stops this frame from also calling the callback.
                    return;
                }
                stopProgress();
                cc.error(result);
                WakeupMessage();

            }else {

                stopProgress();
                cc.error(result);
                WakeupMessage();
            }
        } catch(HttpRequest.HttpRequestException ex){
            // If the exception comes before a status is read, code stays 0; returnValue holds the
            // full stack trace text.
            result.put("code", code);
            result.put("returnValue", getStackMessage(ex));
            ex.printStackTrace();
            stopProgress();
            cc.error(result);
            WakeupMessage();
        }
    }

    /**
     * Empty hook called before every callback; a subclass can override it.
     */
    protected void stopProgress() {

    }

    /**
     * Turns a throwable's full stack trace into a string.
     */
    protected String getStackMessage(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        return sw.toString();
    }

    protected void WakeupMessage() {

        // Assigns a new random number to window.callbackWakeUp after each callback, so the page
        // sees the value change each time. This needs exCordova's current web view wrapper to be
        // set.
        exCordova.getImplCordova().currWebViewWrapper.getWebView().sendJavascript("window.callbackWakeUp=" + Math.random());

    }

}

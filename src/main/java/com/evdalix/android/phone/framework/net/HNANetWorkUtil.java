/*
 * Builds XML parameter bodies for server operations, wraps each one in a POST request, runs it on
 * a background task, then parses the reply and reports to the caller's OnResultCallback. Each
 * public entry point first checks connectivity. Every entry point except initialize also checks
 * that an earlier initialize stored an InitializationInfo in FNConstantPool; if a check fails, the
 * callback gets an error and nothing is sent. doRequest starts a PostAsyncTask whose finished
 * request goes to getResult. getResult checks ReturnCode, extracts and decrypts the payload, and
 * after a successful init stores the info and may start a device-info query. So initialize has to
 * succeed before the other calls can run.
 */
package com.evdalix.android.phone.framework.net;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evdalix.android.phone.framework.net.async.PostAsyncTask;
import com.evdalix.android.phone.framework.net.constant.FNConstantPool;
import com.evdalix.android.phone.framework.net.javabean.InitializationInfo;
import com.evdalix.android.phone.framework.net.report.PostBody;
import com.evdalix.android.phone.framework.net.report.ReportBodyUtil;
import com.evdalix.android.phone.framework.net.request.AbstractRequest;
import com.evdalix.android.phone.framework.net.request.RequsetMessage;
import com.evdalix.android.phone.framework.net.util.FrameworkNetConfig;
import com.evdalix.android.phone.framework.net.util.FrameworkNetUtil;
import com.evdalix.android.phone.framework.net.util.HNAXmllParserUtil;
import com.evdalix.android.phone.framework.net.util.MyLog;

public class HNANetWorkUtil
{
    /**
     * The instance is created eagerly, but every operation here is static, so the instance holds
     * no state.
     */
    private static HNANetWorkUtil instance = new HNANetWorkUtil();

    public static HNANetWorkUtil getInstance()
    {
        return instance;
    }

    @SuppressWarnings("unused")
    private Object readResolve()
    {
        return instance;
    }

    /** 调用普通接口,invokeKey为0 */
    private static final int INVOKE_COMMON = 0;

    /** 调用initialize接口,invokeKey为1 */
    private static final int INVOKE_INIT = 1;

    /**
     * 初始化
     * 
     */
    public static void initialize(Context context, OnResultCallback onResultCallback)
    {
        // initialize skips the isInitialize check because its own reply is what produces the
        // InitializationInfo.
        if (!isNetWorkAvailable(context, onResultCallback))
        {
            return;
        }
        // postBody
        PostBody postBody = null;
        // Init is sent with empty parameters, and the reply is handled as INVOKE_INIT so getResult
        // parses and stores it.
        postBody = ReportBodyUtil.getPostBody(context, "Init", "XML", "");
        // request
        AbstractRequest request = new RequsetMessage(postBody);
        // doRequest
        doRequest(context, request, INVOKE_INIT, onResultCallback);
    }

    /**
     * 登录AD
     * 
     */
    public static void ADLoginUser(Context context, String userName, String userPsw, OnResultCallback onResultCallback)
    {
        // Checks run in a fixed order: connectivity first, then init; each failure calls the
        // callback once and stops.
        if (!isNetWorkAvailable(context, onResultCallback))
        {
            return;
        }
        // 判断是否初始化
        if (!isInitialize(context, onResultCallback))
        {
            return;
        }
        // postBody
        StringBuilder stringBuilder = null;
        PostBody postBody = null;
        stringBuilder = new StringBuilder();
        stringBuilder.append("<Parameters>");
        // 用户名
        stringBuilder.append("<UserName>");
        // The user name is HTML-encoded so characters such as < or & cannot break the XML; a null
        // name stays null and StringBuilder appends it as "null".
        stringBuilder.append(escapeXml(userName));
        stringBuilder.append("</UserName>");
        // 密码
        stringBuilder.append("<Password>");
        // The password is wrapped in CDATA so it is sent verbatim instead of being entity-encoded.
        stringBuilder.append(getCDATA(userPsw));
        stringBuilder.append("</Password>");
        // 是否获取用户信息,这里直接写死获取
        stringBuilder.append("<IsGetUserInfo>");
        stringBuilder.append("true");
        stringBuilder.append("</IsGetUserInfo>");
        stringBuilder.append("</Parameters>");
        // 账号用于统计日志使用
        FrameworkNetConfig.setUserAccount(userName);
        // This overload fixes the response type to "XML"; the other overload lets the caller
        // choose it.
        postBody = ReportBodyUtil.getPostBody(context, "ADLoginUser", "XML", stringBuilder.toString());
        // request
        AbstractRequest request = new RequsetMessage(postBody);
        // doRequest
        doRequest(context, request, INVOKE_COMMON, onResultCallback);
    }

    /**
     * 登录AD
     * 
     */
    public static void ADLoginUser(Context context, String reponseType, String userName, String userPsw,
            OnResultCallback onResultCallback)
    {
        if (!isNetWorkAvailable(context, onResultCallback))
        {
            return;
        }
        // 判断是否初始化
        if (!isInitialize(context, onResultCallback))
        {
            return;
        }
        // parameters
        StringBuilder stringBuilder = new StringBuilder();
        // Builds the same body as the overload above; only the response type passed to getPostBody
        // differs.
        stringBuilder.append("<Parameters>");
        // 用户名
        stringBuilder.append("<UserName>");
        stringBuilder.append(escapeXml(userName));
        stringBuilder.append("</UserName>");
        // 密码
        stringBuilder.append("<Password>");
        stringBuilder.append(getCDATA(userPsw));
        stringBuilder.append("</Password>");
        // 是否获取用户信息,这里直接写死获取
        stringBuilder.append("<IsGetUserInfo>");
        stringBuilder.append("true");
        stringBuilder.append("</IsGetUserInfo>");
        stringBuilder.append("</Parameters>");
        // 账号用于统计日志使用
        FrameworkNetConfig.setUserAccount(userName);
        // postBody
        PostBody postBody = ReportBodyUtil.getPostBody(context, "ADLoginUser", reponseType, stringBuilder.toString());
        // request
        AbstractRequest request = new RequsetMessage(postBody);
        // doRequest
        doRequest(context, request, INVOKE_COMMON, onResultCallback);
    }

    /**
     * 检查版本信息
     */
    public static void checkVersion(Context context, OnResultCallback onResultCallback)
    {
        if (!isNetWorkAvailable(context, onResultCallback))
        {
            return;
        }
        // 判断是否初始化
        if (!isInitialize(context, onResultCallback))
        {
            return;
        }
        // postBody
        StringBuilder stringBuilder = null;
        PostBody postBody = null;
        stringBuilder = new StringBuilder();
        // CheckAppVerInfo takes no arguments, so an empty Parameters element is sent.
        stringBuilder.append("<Parameters>");
        stringBuilder.append("</Parameters>");
        // postBody
        postBody = ReportBodyUtil.getPostBody(context, "CheckAppVerInfo", "XML", stringBuilder.toString());
        // request
        AbstractRequest request = new RequsetMessage(postBody);
        // doRequest
        doRequest(context, request, INVOKE_COMMON, onResultCallback);
    }

    /**
     * 检查版本信息
     */
    public static void checkVersion(Context context, String reponseType, OnResultCallback onResultCallback)
    {
        if (!isNetWorkAvailable(context, onResultCallback))
        {
            return;
        }
        // 判断是否初始化
        if (!isInitialize(context, onResultCallback))
        {
            return;
        }
        // postBody
        StringBuilder stringBuilder = null;
        PostBody postBody = null;
        stringBuilder = new StringBuilder();
        // Same empty body as the other checkVersion; only the response type comes from the caller.
        stringBuilder.append("<Parameters>");
        stringBuilder.append("</Parameters>");
        // postBody
        postBody = ReportBodyUtil.getPostBody(context, "CheckAppVerInfo", reponseType, stringBuilder.toString());
        // request
        AbstractRequest request = new RequsetMessage(postBody);
        // doRequest
        doRequest(context, request, INVOKE_COMMON, onResultCallback);
    }

    /**
     * 接口调用
     * 
     */
    public static void commonInvoke(Context context, String operationName, String parameters,
            OnResultCallback onResultCallback)
    {
        if (!isNetWorkAvailable(context, onResultCallback))
        {
            return;
        }
        // 判断是否初始化
        if (!isInitialize(context, onResultCallback))
        {
            return;
        }
        // postBody
        PostBody postBody = null;
        // The parameters string goes to getPostBody unchanged, without the escaping that
        // ADLoginUser applies, so the caller supplies the finished XML fragment.
        postBody = ReportBodyUtil.getPostBody(context, operationName, "XML", parameters);
        // request
        AbstractRequest request = new RequsetMessage(postBody);
        // doRequest
        doRequest(context, request, INVOKE_COMMON, onResultCallback);
    }

    /**
     * 接口调用
     * 
     */
    public static void commonInvoke(Context context, String operationName, String reponseType, String parameters,
            OnResultCallback onResultCallback)
    {
        // Same as the overload above, except that the response type comes from the caller.
        if (!isNetWorkAvailable(context, onResultCallback))
        {
            return;
        }
        // 判断是否初始化
        if (!isInitialize(context, onResultCallback))
        {
            return;
        }
        // postBody
        PostBody postBody = ReportBodyUtil.getPostBody(context, operationName, reponseType, parameters);
        // request
        AbstractRequest request = new RequsetMessage(postBody);
        // doRequest
        doRequest(context, request, INVOKE_COMMON, onResultCallback);
    }

    /**
     * 判断是否有网络
     * 
     */
    private static Boolean isNetWorkAvailable(Context context, OnResultCallback onResultCallback)
    {
        // The callback gets ERROR_NETWORK_NULL as both code and name plus a user-facing message;
        // onResultCallback must be non-null here.
        if (!FrameworkNetUtil.isNetWorkAvailable(context))
        {
            onResultCallback.resultCodeCallback("ERROR_NETWORK_NULL",
                    "ERROR_NETWORK_NULL", "网络不通,请设置网络后重试");
            return false;
        }
        return true;
    }

    /**
     * 判断初始化
     * 
     */
    private static Boolean isInitialize(Context context, OnResultCallback onResultCallback)
    {
        // A non-null initializationInfo is the only marker of initialization; getResult sets it
        // after a successful Init reply.
        if (FNConstantPool.getInstance().initializationInfo == null)
        {
            onResultCallback.resultCodeCallback("-10",
                    "ERROR_INIT", "初始化失败,请先完成初始化接口调用");
            return false;
        }
        return true;
    }

    /**
     * 请求
     * 
     */
    private static void doRequest(final Context context, AbstractRequest request, final int invokeKey,
            final OnResultCallback onResultCallback)
    {
        // async
        AsyncTask<AbstractRequest, Object, AbstractRequest> asyncTask = null;
        // A null request, or one whose type is not 3, starts no task and calls no callback.
        if (request != null)
        {
            // 3为POST请求
            if (request.type == 3)
            {
                // onGetResult is reached from onPostExecute on the UI thread. The cast holds
                // because every request built in this class is a RequsetMessage.
                asyncTask = new PostAsyncTask(context, new AbstractCallback.OnUICallback()
                {

                    public void onProgress(int percent, String message)
                    {
                    }

                    public void onGetResult(AbstractRequest positonKey)
                    {
                        RequsetMessage resquest = (RequsetMessage) positonKey;
                        // invokeKey is carried through the closure so getResult knows whether to
                        // parse and store init data.
                        getResult(context, resquest.result, onResultCallback, invokeKey);
                    }

                    public void onCancel()
                    {

                    }

                }).execute(request);
                // The task handle is stored in a static field shared by all OnCancelCallback
                // instances, so cancel() acts on the most recently stored task.
                if (onResultCallback instanceof OnCancelCallback)
                {
                    OnCancelCallback.setAsyncTask(asyncTask);
                }
            }
        }
    }

    /**
     * 获取返回结果
     */
    private static void getResult(Context context, String returnValue, OnResultCallback onResultCallback, int invokeKey)
    {
        // 检查结果是否为空
        if (TextUtils.isEmpty(returnValue))
        {
            // A null or empty reply is reported as ERROR_INVOKE_RESULT_NULL before any parsing.
            onResultCallback.resultCodeCallback("ERROR_INVOKE_RESULT_NULL",
                    "ERROR_INVOKE_RESULT_NULL", "返回值为空");
            return;
        }
        // 检测返回的xml中是否有returncode,有则直接判断,无则进入解析
        if (returnValue.contains("ReturnCode"))
        {
            // If ReturnCode appears anywhere in the raw text, a code other than "0" is reported at
            // once, with the whole reply as the first argument. For example, a reply holding
            // ReturnCode 1 gives callback(reply, "1", ReturnMsg). Code "0" falls through to the
            // normal parsing below.
            returnValue = FrameworkNetUtil.formatHtml2Xml(returnValue);
            String returnCode = FrameworkNetUtil.getXmlValueByLabel(returnValue, "ReturnCode");
            if (!returnCode.equals("0"))
            {
                String type = FrameworkNetUtil.getXmlValueByLabel(returnValue, "ReturnMsg");
                onResultCallback.resultCodeCallback(returnValue, returnCode, type);
                return;
            }
        }
        // Both transport failure markers map to the same ERROR_INVOKE_CONNECT code and
        // slow-network message.
        if (returnValue.equals("ERROR_INVOKE_CONNECT")
                || returnValue.equals("ERROR_INVOKE_SOCKET"))
        {
            onResultCallback.resultCodeCallback(returnValue,
                    "ERROR_INVOKE_CONNECT", "您的网速不太给力噢!");
            return;
        }
        // 接口异常
        else if (returnValue.startsWith("ERROR_INTERFACE"))
        {
            // An ERROR_INTERFACE reply carries its detail on the second line. For example,
            // "ERROR_INTERFACE\nTimeout" passes "Timeout" as the message, with empty code and
            // name.
            String resultCode = returnValue.split("\n")[1];
            onResultCallback.resultCodeCallback("", "", resultCode);
            return;
        }
        else
        {
            // 截取返回内容
            String result = FrameworkNetUtil.getXmlValueByLabel(returnValue,
                "string xmlns=\"http://tempuri.org/\"", "string");
            // The business payload is the inner text of the string element; when it is empty there
            // is no business data to decrypt.
            if (TextUtils.isEmpty(result))
            {
                onResultCallback.resultCodeCallback("ERROR_INTERFACE_RESULT_NULL",
                        "ERROR_INTERFACE_RESULT_NULL", "业务接口无返回数据");
                return;
            }
            // decrypt
            result = ReportBodyUtil.decryptParams(context, invokeKey, result);
            // returnCode
            String returnCode = FrameworkNetUtil.getXmlValueByLabel(result, "ReturnCode");
            // The code is read from the decrypted payload, which decryptParams produced using
            // invokeKey. "0" is success. "1", "-1" and any other code each call resultCodeCallback
            // with the code in both first slots and ReturnMsg as the message.
            if ("0".equals(returnCode))
            {
                if (!TextUtils.isEmpty(result))
                {
                    if (INVOKE_INIT == invokeKey)
                    {
                        InitializationInfo initializationInfo = HNAXmllParserUtil.parserInitializationInfo(result);
                        // A parse failure is reported with the same "-10" ERROR_INIT code that
                        // isInitialize uses, so the caller treats it as not initialized.
                        if (initializationInfo == null)
                        {
                            onResultCallback.resultCodeCallback("-10",
                                    "ERROR_INIT", "初始化失败,请先完成初始化接口调用");
                        }
                        else
                        {
                            // Storing the info here is what lets every other entry point pass
                            // isInitialize.
                            FNConstantPool.getInstance().initializationInfo = initializationInfo;
                            // Init callers receive "0" instead of the XML; the parsed data is read
                            // from FNConstantPool.
                            onResultCallback.resultCallback("0");
                            // 如需要设备信息,则查询设备信息
                            if (initializationInfo.getQueryDev().equals("true"))
                            {
                                // The device query starts after the success callback, and only
                                // when QueryDev is exactly "true".
                                getDeviceInfo(context);
                            }
                        }
                    }
                    else
                    {
                        // Non-init callers receive the whole decrypted XML payload.
                        onResultCallback.resultCallback(result);
                    }
                }
            }
            else if ("1".equals(returnCode))
            {
                // 业务失败
                String returnMessage = FrameworkNetUtil.getXmlValueByLabel(result,
                        "ReturnMsg");
                // Business failure: the code fills both code slots and ReturnMsg becomes the
                // message.
                onResultCallback.resultCodeCallback(returnCode, returnCode, returnMessage);
            }
            else if ("-1".equals(returnCode))
            {
                // 业务系统异常
                String returnMessage = FrameworkNetUtil.getXmlValueByLabel(result,
                        "ReturnMsg");
                onResultCallback.resultCodeCallback(returnCode, returnCode, returnMessage);
            }
            else
            {
                // 其他错误码
                String returnMessage = FrameworkNetUtil.getXmlValueByLabel(result,
                        "ReturnMsg");
                onResultCallback.resultCodeCallback(returnCode, returnCode, returnMessage);
            }
        }
    }

    /**
     * 获取设备信息
     */
    public static void getDeviceInfo(Context context)
    {
        // The query goes through commonInvoke, so it runs the same network and init checks; its
        // callback ignores both outcomes.
        MyLog.i("query device informations.");
        String operationName = "QueryDeviceInfo";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<Parameters>");
        stringBuilder.append(FrameworkNetUtil.getDeviceInfo(context));
        stringBuilder.append("</Parameters>");
        commonInvoke(context, operationName, stringBuilder.toString(), new OnResultCallback()
        {

            public void resultCallback(String result)
            {
                // DO NOTHING
            }

            public void resultCodeCallback(String returnCode, String othrePName, String OtherCodeMessage)
            {
                // DO NOTHING
            }
        });
    }

    public static void newThread(OnThreadCallback onThreadCallback)
    {
        // Runs the callback on a new plain thread, not the UI thread; no handle is returned, so it
        // cannot be joined or cancelled.
        new Thread(new Runnable()
        {

            public void run()
            {
                onThreadCallback.doInThread();
            }
        }).start();
    }

    /**
     * Each "]]>" is split across two CDATA sections. For example, "a]]>b" becomes
     * "<![CDATA[a]]]]><![CDATA[>b]]>", which a parser reads back as "a]]>b". String concatenation
     * turns a null input into "<![CDATA[null]]>".
     */
    private static String getCDATA(String str)
    {
        // 拆分内容中的"]]>",避免提前结束CDATA
        String content = str == null ? null : str.replace("]]>", "]]]]><![CDATA[>");
        return "<![CDATA[" + content + "]]>";
    }

    /**
     * 转义XML特殊字符
     */
    private static String escapeXml(String str)
    {
        // htmlEncode replaces <, >, &, and quote characters with entities.
        return str == null ? null : TextUtils.htmlEncode(str);
    }

    /**
     * resultCallback receives success data. resultCodeCallback receives (first slot, code,
     * message), where the first slot holds the raw reply, an error marker, an empty string, or the
     * code, depending on which path failed.
     */
    public interface OnResultCallback
    {
        public void resultCallback(String result);

        public void resultCodeCallback(String returnCode, String othrePName, String OtherCodeMessage);
    }

    public interface OnThreadCallback
    {
        public void doInThread();
    }

    /**
     * An abstract callback that also lets the caller cancel the request it started; doRequest
     * registers the task only for callbacks of this type.
     */
    public static abstract class OnCancelCallback implements OnResultCallback
    {
        private static AsyncTask<AbstractRequest, Object, AbstractRequest> asyncTask;

        public static void setAsyncTask(AsyncTask<AbstractRequest, Object, AbstractRequest> asyncTask)
        {
            OnCancelCallback.asyncTask = asyncTask;
        }

        /**
         * cancel() does nothing until a task has been stored. After cancel(true), BaseAsyncTask no
         * longer forwards the result.
         */
        public final void cancel()
        {
            if (asyncTask != null)
            {
                asyncTask.cancel(true);
            }
        }
    }
}

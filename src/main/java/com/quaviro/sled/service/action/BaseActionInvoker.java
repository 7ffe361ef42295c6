/*
 * Base for every invoker that ActionInvokerManager builds. init stores the section name,
 * parameters, extra and bound service; tryInvoke then asks a LockValidator to verify the user and
 * runs the subclass's invoke from the success callback. The cancel and fail callbacks report the
 * outcome to an ICallback extra or run a follow-up action.
 */
package com.quaviro.sled.service.action;

import android.content.Context;
import android.text.TextUtils;

import bingo.lightapp.ICallback;

import com.quaviro.sled.lockscreen.LockValidator;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActionInvoker {

    /**
     * Section values after defaults and nested param entries are merged; set by init, which must
     * run before tryInvoke.
     */
    protected Properties params;
    protected String actionName;
    protected Context context;
    protected Object extra;
    protected ServiceModel bindServiceModel;
    /**
     * Read by ActionInvokerManager right after tryInvoke; subclasses set it through
     * setInvokeResult.
     */
    public Object invokeResult;

    public BaseActionInvoker(Context context) {
        this.context = context;
    }

    public void init(String actionName, Properties params, Object extra, ServiceModel bindServiceModel) {
        this.actionName = actionName;
        this.params = params;
        this.extra = extra;
        this.bindServiceModel = bindServiceModel;
    }

    protected void setInvokeResult(Object result) {
        this.invokeResult = result;
    }

    public void tryInvoke() throws Exception {
        String verifyType = params.getProperty("verifyType");
        // needVerify=1 forces gesture verification over any verifyType; for example,
        // verifyType=face with needVerify=1 gives gesture.
        boolean needVerify = params.getProperty("needVerify", "0").equals("1");

        if (needVerify)
            verifyType = "gesture";

        boolean finishOnRespondWhenFace = "1".equals(params.getProperty("verifyType.finishOnRespond"));

        LockValidator lockValidator = new LockValidator(context, verifyType);
        lockValidator.setFinishOnRespondWhenFace(finishOnRespondWhenFace);
        lockValidator.setSuccessCallback(new Method.ActionE() {
            @Override
            public void invoke() throws Exception {
                BaseActionInvoker.this.invoke();
            }
        });

        lockValidator.setCancelCallback(new Method.ActionE() {
            @Override
            public void invoke() throws Exception {
                // On cancel, an ICallback extra receives {"verifyPassed":false} through success,
                // not error; error("") is used only if the JSON cannot be built.
                if (extra instanceof ICallback) {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("verifyPassed", false);
                        ((ICallback) extra).success(result);
                    }
                    catch (JSONException e) {
                        ((ICallback) extra).error("");
                        e.printStackTrace();
                    }
                }
            }
        });

        lockValidator.setFailOnRespondCallback(new Method.ActionE() {
            @Override
            public void invoke() throws Exception {
                String verifyFailAction = params.getProperty("verifyFailAction");

                if (!TextUtils.isEmpty(verifyFailAction)) {
                    try {
                        HashMap<String, String> defaultParams = new HashMap<>();
                        defaultParams.put("takeScreenShot", "0");
                        // Real tabs and the two characters backslash-t both become line breaks, so
                        // a one-line value can hold an INI block: "[OpenUrl]\turl=x" becomes
                        // "[OpenUrl]\nurl=x". The follow-up runs with takeScreenShot defaulting to
                        // 0, and its errors are only printed.
                        verifyFailAction = verifyFailAction.replace("\t", "\n").replace("\\t", "\n");
                        ModuleApiManager.getDiscoveryApi().invoke(context, verifyFailAction, defaultParams);
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        lockValidator.verify();
    }

    public abstract void invoke() throws Exception;
}

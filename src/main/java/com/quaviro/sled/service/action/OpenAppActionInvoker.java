/*
 * Starts an app through the app module. It copies every action parameter into the app's parameter
 * map and builds a StartAppParamsContext with flags read from those parameters. The app starts
 * once the VPN step's callback runs. A bound service model, when present, supplies the task
 * affinity id, title and icon, and turns on running in that task affinity unless
 * isRunOnTaskAffinity overrides it.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.download.DownloadListener;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.module.IAppApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OpenAppActionInvoker extends BaseActionInvoker{
    public OpenAppActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() {
        final String eCode = params.getProperty("eCode");
        String appCode = params.getProperty("appCode");
        String appUrl = params.getProperty("appUrl");

        HashMap<String, String> appParam = new HashMap<>();
        // All parameters pass through, including control ones such as withProgressDialog and
        // connectVPN, so the started app receives them too.
        for(Map.Entry<Object, Object> entry : params.entrySet()){
            appParam.put(entry.getKey().toString(), entry.getValue().toString());
        }

        // Both flags default to true; only the exact value "0" turns one off.
        boolean withProgressDialog = true;
        if("0".equals(params.getProperty("withProgressDialog"))){
            withProgressDialog = false;
        }
        boolean takeScreenShot = true;
        if("0".equals(params.getProperty("takeScreenShot"))){
            takeScreenShot = false;
        }
        DownloadListener listener = null;
        // A DownloadListener in extra is passed on; any other extra leaves the listener null.
        if(extra instanceof DownloadListener){
            listener = (DownloadListener)extra;
        }
        final IAppApi.StartAppParamsContext startAppParamsContext = new IAppApi.StartAppParamsContext();
        startAppParamsContext.seteCode(eCode);
        startAppParamsContext.setAppCode(appCode);
        startAppParamsContext.setAppUrl(appUrl);
        startAppParamsContext.setParam(appParam);
        startAppParamsContext.setTakeScreenShot(takeScreenShot);
        startAppParamsContext.setWithProgressDialog(withProgressDialog);
        startAppParamsContext.setListener(listener);
        if(bindServiceModel!=null) {
            startAppParamsContext.setTaskAffinityId(bindServiceModel.getId());
            startAppParamsContext.setAppTitle(bindServiceModel.getName());
            startAppParamsContext.setAppIconUri(HttpRequestClient.getFileUrl(bindServiceModel.getIcon()));
            startAppParamsContext.setRunOnTaskAffinity(true);
        }

        // Applied after the bound-service default so an explicit parameter wins. For example,
        // isRunOnTaskAffinity=0 disables it even when a service is bound.
        if(appParam.containsKey("isRunOnTaskAffinity")){
            startAppParamsContext.setRunOnTaskAffinity("1".equals(appParam.get("isRunOnTaskAffinity")));
        }

        //是否需要检查连接VPN
        boolean isCheckVPn = params.containsKey("connectVPN") && "1".equals(params.getProperty("connectVPN", "0"));

        // startApp is called only from this callback, after the VPN step; the JSON the callback
        // receives is not used.
        ModuleApiManager.getSafeClientApi().connectVpn(isCheckVPn, context, new Method.Action1<JSONObject>() {
            @Override
            public void invoke(JSONObject param1) {
                ModuleApiManager.getAppApi().startApp(context, startAppParamsContext);
            }
        });

    }

    @Override
    public void tryInvoke() throws Exception {
        invoke();
    }
}

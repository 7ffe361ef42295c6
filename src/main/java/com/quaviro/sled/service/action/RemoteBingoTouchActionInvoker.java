/*
 * Launches the "bingotouch" app through BTExecuteTask at the page given by the url param. Every
 * other param goes in as a string map, together with the HTTP cookie store.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import bingo.touch.link.BTExecuteTask;
import bingo.touch.link.TaskObject;

import com.quaviro.sled.http.HttpRequest;

import java.util.HashMap;
import java.util.Map;

public class RemoteBingoTouchActionInvoker extends BaseActionInvoker {
    public RemoteBingoTouchActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() {
        String url = params.getProperty("url");
        HashMap<String, String> appParam = new HashMap<>();
        // Properties holds neither null keys nor null values, so both toString calls always have
        // an object; only url is left out, e.g. {url, id=7} passes {id=7}.
        for (Map.Entry<Object, Object> entry : params.entrySet()) {
            if (entry.getKey().equals("url"))
                continue;
            appParam.put(entry.getKey().toString(), entry.getValue().toString());
        }
        TaskObject taskObject = new TaskObject();
        taskObject.setAppId("bingotouch");
        taskObject.setStartPage(url);

        taskObject.setOauthCookieObject(HttpRequest.getCookieStore());
        taskObject.setDebug(true);
        taskObject.setParam(appParam);

        new BTExecuteTask(context, taskObject, true).execute();
    }
}

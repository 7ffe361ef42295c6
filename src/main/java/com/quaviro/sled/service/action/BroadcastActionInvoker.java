/*
 * Sends a local broadcast whose action is the key parameter and whose extras are all other
 * parameters as strings.
 */
package com.quaviro.sled.service.action;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.CMBaseApplication;

import java.util.Map;

public class BroadcastActionInvoker extends BaseActionInvoker {

    public BroadcastActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        String key = params.getProperty("key");
        Intent intent = new Intent(key);
        for (Map.Entry<Object, Object> param : params.entrySet()) {
            // key is left out of the extras because it already names the intent action.
            if (param.getKey().equals("key"))
                continue;

            intent.putExtra(param.getKey().toString(), param.getValue().toString());
        }

        CMBaseApplication.Instance.sendLocalBroadcast(intent);
    }

}

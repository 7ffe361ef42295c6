/* Stand-in for the Weex engine (not served): plain Java, no JS engine; see WXSDKEngine. */
package com.taobao.weex.appfram.pickers;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine's picker module: pick shows the "items" of the options as a single-choice list, with "index"
 * selected, and answers {result: "success", data: index} or {result: "cancel"}.
 */
public class WXPickersModule extends WXModule {

    public void pick(Map<String, Object> options, final JSCallback callback) {
        Object items = options == null ? null : options.get("items");
        final String[] texts;
        if (items instanceof List) {
            List<?> list = (List<?>) items;
            texts = new String[list.size()];
            for (int i = 0; i < texts.length; i++)
                texts[i] = String.valueOf(list.get(i));
        } else {
            texts = new String[0];
        }
        Object index = options == null ? null : options.get("index");
        int checked = index instanceof Number ? ((Number) index).intValue() : -1;
        new AlertDialog.Builder(mWXSDKInstance.getContext())
                .setSingleChoiceItems(texts, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Map<String, Object> result = new HashMap<String, Object>();
                        result.put("result", "success");
                        result.put("data", which);
                        callback.invoke(result);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Map<String, Object> result = new HashMap<String, Object>();
                        result.put("result", "cancel");
                        callback.invoke(result);
                    }
                })
                .show();
    }
}

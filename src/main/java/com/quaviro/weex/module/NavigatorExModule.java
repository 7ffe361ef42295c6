/*
 * Lets Weex scripts open a URL in a new BingoWXPageActivity and ask open pages to close. Closing
 * works by a broadcast with action BingoContants.RECEIVER_WXPAGE and the extra "action" set to
 * EVENT_CLOSE.
 */
package com.quaviro.weex.module;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.quaviro.weex.core.BingoContants;
import com.quaviro.weex.core.BingoWXPageActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class NavigatorExModule extends WXModule {
    /**
     * An empty url is ignored without calling callback. Otherwise the parsed URL becomes the
     * intent data, and "WX_SUCCESS" is reported once startActivity returns, not when the page has
     * loaded.
     */
    @JSMethod(uiThread = true)
    public void push(String url, JSCallback callback) {
            if(TextUtils.isEmpty(url))
            {
                return;
            }

            Uri rawUri = Uri.parse(url);
            Intent intent = getIntent();
            intent.setData(rawUri);

            mWXSDKInstance.getContext().startActivity(intent);

            if(callback != null)
            {
                callback.invoke("WX_SUCCESS");
            }
    }

    /**
     * Sends a broadcast rather than finishing an activity directly, so receivers registered for
     * RECEIVER_WXPAGE decide what closes.
     */
    @JSMethod(uiThread = true)
    public void close() {
        Intent intent = new Intent();
        intent.setAction(BingoContants.RECEIVER_WXPAGE);
        intent.putExtra("action", BingoContants.EVENT_CLOSE);
        mWXSDKInstance.getContext().sendBroadcast(intent);
    }

    /**
     * Builds a fresh explicit intent for each push, aimed at BingoWXPageActivity from the
     * instance's context.
     */
    public Intent getIntent()
    {
        return new Intent(mWXSDKInstance.getContext(), BingoWXPageActivity.class);
    }
}

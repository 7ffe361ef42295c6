package com.quaviro.weex.module.file_transfer;

import com.taobao.weex.bridge.JSCallback;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

/**
 * A running transfer: its request (kept to resume a download with a Range header), the page's
 * progress, success and error callbacks, the call, where the file is saved and the response handler.
 */
public class TaskInfo {
    public Request.Builder requestBuilder;
    public JSCallback pCallback;
    public JSCallback sCallback;
    public JSCallback eCallback;
    public Call call;
    public String savePath;
    public Callback callback;
    public boolean isResumed;

    public TaskInfo(Request.Builder requestBuilder, JSCallback pCallback, JSCallback sCallback, JSCallback eCallback,
                    Call call, String savePath, Callback callback) {
        this.requestBuilder = requestBuilder;
        this.pCallback = pCallback;
        this.sCallback = sCallback;
        this.eCallback = eCallback;
        this.call = call;
        this.savePath = savePath;
        this.callback = callback;
    }

    public TaskInfo(JSCallback pCallback, Call call) {
        this.pCallback = pCallback;
        this.call = call;
    }
}

package com.quaviro.weex.module;

import android.support.annotation.Nullable;

import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.Map;

public class ScannerModule extends WXModule {
    public void scanQRCode(Map<String, Object> config, JSCallback success, @Nullable JSCallback error) {
    }
}

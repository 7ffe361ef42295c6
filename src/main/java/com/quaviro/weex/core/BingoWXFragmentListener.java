/*
 * Callbacks a host receives from the fragment around rendering: start, exception, view creation
 * and success, each with the Weex instance.
 */
package com.quaviro.weex.core;

import android.view.View;

import com.taobao.weex.WXSDKInstance;

public interface BingoWXFragmentListener {
  void onWXRenderStart(WXSDKInstance wxInstance);

  void onWXRenderException(WXSDKInstance wxInstance, String errCode, String msg);

  void onWXViewCreated(WXSDKInstance wxSDKInstance, View view);

  void onWXRenderSuccess(WXSDKInstance instance, int width, int height);
}

/*
 * Subclasses WXSDKInstance with only a context constructor, adding no behavior.
 */
package com.quaviro.weex.core;

import android.content.Context;

import com.taobao.weex.WXSDKInstance;

public class BingoWXSDKInstance extends WXSDKInstance {
  public BingoWXSDKInstance(Context context) {
    super(context);
  }
}

/*
 * Shows short toasts. toastByBoolean builds the text from a method name and a result flag, for
 * example "share is fail" when the flag is false.
 */
package com.quaviro.sdk.share.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Description : [简单的吐司工具类]
 */
public class ToastMaker {
	public static void makeToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 
	 * Description : 分享的Toast封装
	 * @param context
	 * @param method
	 * @param flag
	 *
	 */
	public static void toastByBoolean(Context context, String method, boolean flag) {
		if (flag == true) {
			makeToast(context, method + " is success");
		} else {
			makeToast(context, method + " is fail");
		}
	}
}

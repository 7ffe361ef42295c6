package com.quaviro.sled.util;

import android.os.Handler;
import android.os.Looper;

import com.quaviro.sled.activity.TabActivity;

/** Marks on the main tabs. */
public class NotifyUtil {
	public static final String DC_TAB_KEY = "com.quaviro.sled.fragment.DcMainFragment";
	public static final String BLOG_TAB_KEY = "com.quaviro.sled.fragment.BlogMainFragment";

	/**
	 * The blog-activity mark on the discovery and blog tabs: "." shows a dot, "" clears it (from any
	 * thread).
	 */
	public static void refreshDcDynamicText(final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				TabActivity.setMenuNotifyStatic(DC_TAB_KEY, text);
				TabActivity.setMenuNotifyStatic(BLOG_TAB_KEY, text);
			}
		});
	}
}

package com.quaviro.sled.util;

import android.util.Log;

import com.quaviro.sled.atcompile.ATCompileUtil;

import java.util.Map;

/** App log: debug and mark lines only when ATCompileUtil.LOG_PRINT_ENABLED; warnings and errors always. */
public class LogPrint {
	public static final String TAG = "quaviro";
	private static long markTime;

	public static void debug(String msg) {
		debug(TAG, msg);
	}

	public static void debug(String tag, String msg) {
		if (ATCompileUtil.LOG_PRINT_ENABLED)
			Log.d(tag == null ? TAG : tag, String.valueOf(msg));
	}

	public static void debug(Map<?, ?> map) {
		debug(TAG, String.valueOf(map));
	}

	public static void info(String msg) {
		if (ATCompileUtil.LOG_PRINT_ENABLED)
			Log.i(TAG, String.valueOf(msg));
	}

	public static void warning(String msg) {
		warning(TAG, msg);
	}

	public static void warning(String tag, String msg) {
		Log.w(tag == null ? TAG : tag, String.valueOf(msg));
	}

	public static void error(String msg) {
		error(TAG, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag == null ? TAG : tag, String.valueOf(msg));
	}

	public static void error(Throwable e) {
		Log.e(TAG, String.valueOf(e), e);
	}

	/** Logs the caller and the milliseconds since the previous mark. */
	public static void mark() {
		if (!ATCompileUtil.LOG_PRINT_ENABLED)
			return;
		long now = System.currentTimeMillis();
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		String where = st.length > 3 ? st[3].toString() : "";
		Log.d(TAG, "mark " + where + (markTime == 0 ? "" : " +" + (now - markTime) + "ms"));
		markTime = now;
	}
}

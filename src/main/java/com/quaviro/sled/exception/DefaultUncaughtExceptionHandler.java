/*
 * Crash handler that first hands the throwable to whichever default handler was set when it was
 * built, then exits the app through BaseApplication. It also offers a helper that turns a stack
 * trace into text.
 */
package com.quaviro.sled.exception;

import android.content.Context;

import com.quaviro.sled.BaseApplication;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	protected static final boolean SHOW_CUSTOM_DIALOG = false;

	protected Context context;

	protected Thread.UncaughtExceptionHandler originalExceptionHandler;

	public DefaultUncaughtExceptionHandler(Context context) {
		this.context = context;
		// Whatever default handler is installed at construction time is the one chained to; a
		// handler set later is not seen.
		this.originalExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, final Throwable ex) {
		if (originalExceptionHandler != null)
			originalExceptionHandler.uncaughtException(thread, ex);
		BaseApplication.Instance.exit();
	}

	/**
	 * Prints the full trace, causes included, into an in-memory buffer and returns it as one
	 * string.
	 */
	public static String getStackMessage(Throwable ex){
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    ex.printStackTrace(pw);
	    
	    return sw.toString();
	}
}

package com.quaviro.sled.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.quaviro.sled.BaseApplication;

/** Soft keyboard helpers working on the application's input method service and the current activity. */
public class InputMethodManager {

	public static android.view.inputmethod.InputMethodManager getInputMethodManager() {
		return (android.view.inputmethod.InputMethodManager) BaseApplication.Instance.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/** Focuses the view and shows the keyboard for it. */
	public static void showSoftInput(View view) {
		if (view == null)
			return;
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		getInputMethodManager().showSoftInput(view, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
	}

	/** Hides the keyboard of the current activity's focused window. */
	public static void hideSoftInputFromWindow() {
		Activity activity = BaseApplication.currentActivity;
		if (activity == null)
			return;
		View focus = activity.getCurrentFocus();
		if (focus == null)
			focus = activity.getWindow().getDecorView();
		hideSoftInputFromWindow(focus);
	}

	public static void hideSoftInputFromWindow(View view) {
		if (view == null)
			return;
		getInputMethodManager().hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}

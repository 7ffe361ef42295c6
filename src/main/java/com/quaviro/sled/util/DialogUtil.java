package com.quaviro.sled.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class DialogUtil {

	/** A message dialog with one button that closes it; nothing when the screen is gone. */
	public static AlertDialog showDialog(Context context, String title, String message, String buttonText) {
		if (context == null || (context instanceof Activity && ((Activity) context).isFinishing()))
			return null;
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(buttonText, null).show();
	}
}

/*
 * Sends a link to whatever app the user picks in a chooser, adding a scheme to bare addresses
 * first.
 */
package com.quaviro.sled.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

public class BingoUtil {

	/** Opens the link in another app (browser); "http://" is added when the link has no scheme. */
	public static boolean openUrlWithOtherApp(Context context, String url) {
		if (context == null || TextUtils.isEmpty(url))
			return false;
		String link = url.trim();
		if (!link.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")
				|| link.matches("^(localhost|[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+):\\d+([/?#].*)?$"))
			link = "http://" + link;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// NEW_TASK is set on both intents because the context may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		} catch (ActivityNotFoundException e) {
			// With no handler, the link is shown in a toast instead.
			Toast.makeText(context, link, Toast.LENGTH_SHORT).show();
			return false;
		}
	}
}

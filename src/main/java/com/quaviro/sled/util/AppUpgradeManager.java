/*
 * getRemoteUpgradeInfo downloads the update document on the calling thread and hands the text to
 * parse, which fills an UpgradeInfo from JSON or XML and falls back to ATCompileUtil.APP_UPGRADE
 * for the link. tryShowAlert posts showAlert to the UI handler only when the remote version code
 * is above the running AppGlobal.versionCode. showAlert builds the dialog on
 * BaseApplication.currentActivity, and its button opens the link in another app through
 * startDownload. Failures are logged or caught and end as null or as no dialog.
 */
package com.quaviro.sled.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.R;
import com.quaviro.sled.atcompile.ATCompileUtil;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;

import java.io.StringReader;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks the app's update address (ATCompileUtil.UPDATE_XML) for a newer Android version and offers
 * it. The answer may be XML (root element with children) or JSON with: versionCode (or version),
 * versionName, url (or downloadUrl; default ATCompileUtil.APP_UPGRADE), description, force.
 */
public class AppUpgradeManager {

	public static class UpgradeInfo {
		public int versionCode;
		public String versionName;
		public String downloadUrl;
		public String description;
		public boolean force;

		/**
		 * Strictly greater: an equal code offers no upgrade.
		 */
		public boolean isNeedUpgrade() {
			return versionCode > AppGlobal.versionCode;
		}

		public int getVersionCode() {
			return versionCode;
		}

		public String getVersionName() {
			return versionName;
		}

		public String getDownloadUrl() {
			return downloadUrl;
		}

		public String getDescription() {
			return description;
		}

		public boolean isForce() {
			return force;
		}
	}

	/** Fetches the update information (blocking; not on the main thread). null when it cannot be had. */
	public static UpgradeInfo getRemoteUpgradeInfo() {
		if (TextUtils.isEmpty(ATCompileUtil.UPDATE_XML))
			return null;
		try {
			// A new client with 15-second connect and read timeouts is built for each check.
			OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
			Response response = client.newCall(new Request.Builder().url(ATCompileUtil.UPDATE_XML).build()).execute();
			try {
				// A non-success status or a missing body counts as no information; the finally
				// block closes the response on every path, including a parse exception.
				if (!response.isSuccessful() || response.body() == null)
					return null;
				return parse(response.body().string());
			} finally {
				response.close();
			}
		} catch (Exception e) {
			LogPrint.warning("AppUpgradeManager", "check failed: " + e);
			return null;
		}
	}

	protected static UpgradeInfo parse(String body) throws Exception {
		if (body == null)
			return null;
		body = body.trim();
		UpgradeInfo info = new UpgradeInfo();
		// A leading "{" after trimming selects JSON; anything else goes to the XML reader, which
		// throws on text that is not XML.
		if (body.startsWith("{")) {
			JSONObject json = new JSONObject(body);
			// A server that wraps the fields in a "data" object is unwrapped one level.
			if (json.optJSONObject("data") != null)
				json = json.getJSONObject("data");
			// has() is checked so "versionCode" wins over "version" even when its value is 0.
			info.versionCode = json.has("versionCode") ? json.optInt("versionCode") : json.optInt("version");
			info.versionName = json.optString("versionName", null);
			info.downloadUrl = json.has("url") ? json.optString("url") : json.optString("downloadUrl", null);
			info.description = json.optString("description", "");
			info.force = json.optBoolean("force", false);
		} else {
			SAXReader reader = new SAXReader();
			Document doc = reader.read(new StringReader(body));
			Element root = doc.getRootElement();
			// versionCode is tried first, then version, then "0"; non-numeric text throws
			// NumberFormatException.
			String code = text(root, "versionCode", text(root, "version", "0"));
			info.versionCode = Integer.parseInt(code.trim());
			info.versionName = text(root, "versionName", text(root, "name", null));
			info.downloadUrl = text(root, "url", text(root, "downloadUrl", null));
			info.description = text(root, "description", "");
			// Only the text "true", in any case, sets force.
			info.force = "true".equalsIgnoreCase(text(root, "force", "false"));
		}
		// An empty or missing link from either format falls back to the built-in address.
		if (TextUtils.isEmpty(info.downloadUrl))
			info.downloadUrl = ATCompileUtil.APP_UPGRADE;
		return info;
	}

	/**
	 * A child element's trimmed text wins over a root attribute of the same name, and def is used
	 * only when neither exists; an empty child element gives "" rather than def.
	 */
	protected static String text(Element root, String name, String def) {
		Element e = root.element(name);
		if (e != null)
			return e.getTextTrim();
		String attr = root.attributeValue(name);
		return attr != null ? attr : def;
	}

	/** Offers the update on the current screen when the version is newer (any thread). */
	public static void tryShowAlert(final UpgradeInfo info) {
		if (info == null || !info.isNeedUpgrade())
			return;
		// Posting lets the caller run this from the background thread that fetched the info.
		BaseApplication.uiHandler.post(new Runnable() {
			@Override
			public void run() {
				showAlert(info);
			}
		});
	}

	/** The update dialog on the current activity (main thread); a forced update cannot be put off. */
	public static void showAlert(final UpgradeInfo info) {
		final Activity activity = BaseApplication.currentActivity;
		// With no activity, or one that is finishing, the offer is dropped.
		if (info == null || activity == null || activity.isFinishing())
			return;
		String title = UITools.getLocaleTextResource(R.string.check_new_version,
				TextUtils.isEmpty(info.versionName) ? "" : info.versionName);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(info.description)
				.setCancelable(!info.force)
				.setPositiveButton(UITools.getLocaleTextResource(R.string.update_now), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startDownload(activity, info);
					}
				});
		// Only an update that is not forced gets a cancel button; with setCancelable(false) a
		// forced dialog cannot be dismissed by back either.
		if (!info.force)
			builder.setNegativeButton(UITools.getLocaleTextResource(R.string.cancel), null);
		AlertDialog dialog = builder.show();
		// The dialog's own positive listener dismisses it after the click; replacing the button's
		// click listener keeps a forced dialog open while the link is opened. This must follow
		// show(), since the button exists only once the dialog is shown.
		if (info.force)
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startDownload(activity, info);
				}
			});
	}

	protected static void startDownload(Activity activity, UpgradeInfo info) {
		if (TextUtils.isEmpty(info.downloadUrl))
			return;
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl)));
		} catch (Exception e) {
			LogPrint.warning("AppUpgradeManager", "cannot open " + info.downloadUrl);
		}
	}
}

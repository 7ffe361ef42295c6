package com.quaviro.sled.util;

import android.text.TextUtils;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.io.InputStreamUtil;

import org.dom4j.Document;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The launcher (splash) picture of the enterprise: its address is the enterprise setting
 * Launcher/ImageUrl. syncLauncherImage keeps launcherImagePath in step with it: downloaded when
 * missing (or always when forced), deleted when the enterprise has no picture. The welcome screen
 * shows the splash only when the file exists.
 */
public class LauncherSync {
	public static final String launcherImagePath = DirectoryUtil.getGlobalDirectory() + "/launcher_image.jpg";

	public static void syncLauncherImage(boolean force) throws IOException {
		Document doc = XmlConfig.loadDocument();
		String url = ATCompileUtil.getConfigString(doc, "Launcher", "ImageUrl", null);
		File image = new File(launcherImagePath);
		if (TextUtils.isEmpty(url)) {
			if (image.exists())
				image.delete();
			return;
		}
		String lastUrl = ACache.get(new File(DirectoryUtil.getGlobalDirectory(), "launcher")).getAsString("url");
		if (image.exists() && !force && url.equals(lastUrl))
			return;
		Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
		try {
			if (!response.isSuccessful() || response.body() == null)
				throw new IOException("launcher image download failed: " + response.code());
			File tmp = new File(launcherImagePath + ".tmp");
			InputStreamUtil.saveToFile(response.body().byteStream(), tmp.getAbsolutePath());
			if (image.exists())
				image.delete();
			if (!tmp.renameTo(image))
				throw new IOException("cannot save launcher image");
			ACache.get(new File(DirectoryUtil.getGlobalDirectory(), "launcher")).put("url", url);
		} finally {
			response.close();
		}
	}
}

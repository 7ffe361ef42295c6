/*
 * Holds static values for the whole process: package and version info, two directory paths, and
 * shared date and number formats. initGlobal must run before the package, version and path fields
 * are read; until then they are null or 0. Exceptions inside initGlobal are only printed, which
 * can leave those fields partly filled.
 */
package com.quaviro.sled;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.quaviro.sled.atcompile.ATCompileUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppGlobal {
	public static String packageName;
	public static int versionCode;
	public static String versionName;
	public static String sdcardDir;
	public static String dataDir;
	public static Boolean isDebug = false;

	public static SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
	public static SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	public static SimpleDateFormat sdfGMT = new SimpleDateFormat("EEE MMM dd hh:mm:ss z yyyy", Locale.ENGLISH);

	/**
	 * Pads to at least two digits, so 5 becomes "05" and 12 stays "12".
	 */
	public static DecimalFormat df_time = new DecimalFormat("00");

	public static void initGlobal(Application context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			packageName = packageInfo.packageName;
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
			// Built from the system data directory plus "/data/" and the package name, ending with
			// a slash.
			dataDir = Environment.getDataDirectory().getPath() + "/data/" + packageName + "/";
			// Lies under the external storage root, in the compile-time root directory, and ends
			// with "/GLOBAL/". It is created right away if missing.
			sdcardDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ATCompileUtil.ATGlobal.FILE_ROOT_DIRECTORY + "/GLOBAL/";
			File dir = new File(sdcardDir);
			if (!dir.exists())
				dir.mkdirs();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

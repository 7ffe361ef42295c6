package com.quaviro.sled.util;

import android.os.Environment;
import android.text.TextUtils;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.module.ModuleApiManager;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;

/**
 * The app's folders on external storage: &lt;storage&gt;/&lt;ATGlobal.FILE_ROOT_DIRECTORY&gt;, with a
 * GLOBAL part shared by all users and one folder per logged-in user id. Each getter creates its
 * folder when missing.
 */
public class DirectoryUtil {
	public static final String IMAGE_DIR_PATH = ensure(getRootDirectoryCore() + "/GLOBAL/imageCache");
	/** Image loaders keep downloaded images this long (7 days). */
	public static final long IMAGE_CACHE_MAX_AGE_SECONDS = 7 * 24 * 60 * 60;
	/**
	 * Image loader disk cache: no size limit, images expire after IMAGE_CACHE_MAX_AGE_SECONDS, file
	 * names are MD5 of the image URL.
	 */
	public static final DiskCache UNLIMITED_DISC_CACHE = new LimitedAgeDiskCache(new File(IMAGE_DIR_PATH), null, new Md5FileNameGenerator(), IMAGE_CACHE_MAX_AGE_SECONDS);

	protected static String getRootDirectoryCore() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ATCompileUtil.ATGlobal.FILE_ROOT_DIRECTORY;
	}

	protected static String ensure(String path) {
		File dir = new File(path);
		if (!dir.isDirectory())
			dir.mkdirs();
		return path;
	}

	public static String getRootDirectory() {
		return ensure(getRootDirectoryCore());
	}

	public static String getGlobalDirectory() {
		return ensure(getRootDirectoryCore() + "/GLOBAL");
	}

	public static String getTempDirectory() {
		return ensure(getRootDirectoryCore() + "/GLOBAL/temp");
	}

	public static String getImageDirectory() {
		return ensure(getRootDirectoryCore() + "/GLOBAL/image");
	}

	/** The system camera folder (DCIM/Camera). */
	public static String getDCIMDirectory() {
		return ensure(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera");
	}

	protected static String currentUserId() {
		String userId = null;
		try {
			if (ModuleApiManager.getAuthApi().isLogin())
				userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
		} catch (Throwable ignored) {
		}
		return TextUtils.isEmpty(userId) ? "anonymous" : userId;
	}

	/** The logged-in user's folder. */
	public static String getUserRootDir() {
		return ensure(getRootDirectoryCore() + "/" + currentUserId());
	}

	public static String getUserDirectory() {
		return getUserRootDir();
	}

	public static String getUserFileDirectory() {
		return ensure(getUserRootDir() + "/file");
	}

	public static String getUserImageDirectory() {
		return ensure(getUserRootDir() + "/image");
	}

	public static String getUserVoiceDirectory() {
		return ensure(getUserRootDir() + "/voice");
	}

	public static String getUserVideoDir() {
		return ensure(getUserRootDir() + "/video");
	}

	/** Files received in chats, by message type (2 image, 3 file, 5 video, 6 voice...). */
	public static String getMsgFileDir(int msgType) {
		return ensure(getUserRootDir() + "/msg/" + msgType);
	}

	public static String getDiskDir() {
		return ensure(getUserRootDir() + "/disk");
	}

	public static String getDiskPreviewDir() {
		return ensure(getUserRootDir() + "/disk/preview");
	}
}
